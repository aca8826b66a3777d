/*
 * Builds an about screen with a chained AboutPage builder, appends a group of the developer's
 * other apps when any exist, sets an inflated toolbar as the action bar, and makes the toolbar's
 * home button act as back.
 */
package io.github.pritavio.sendapp.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.umeng.analytics.MobclickAgent
import io.github.pritavio.aboutpage.AboutPage
import io.github.pritavio.aboutpage.MyAppInfos
import io.github.pritavio.sendapp.R

class AboutActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val page = AboutPage(this)
                .addGroup("关于")
                .addDeveloper("开发者")
                .addRate("给我评分")
                .addEmail("反馈", "feedback@mail.example")
                .addShare("分享给其他人", null)
                .addQQGroup("100000000")

        // add my other apps
        val infos = MyAppInfos.getInstance(this)
        val apps = infos.apps
        // The heading is added only for a non-empty list, so no empty group appears; items then
        // follow in list order.
        if (apps.size > 0) {
            page.addGroup("我的其他应用")
        }
        apps.forEach {
            page.addItem(it)
        }
        val toolbar = LayoutInflater.from(this).inflate(R.layout.toolbar, null, false) as Toolbar
        page.setToolbar(toolbar)
        // setSupportActionBar must run before the supportActionBar!! calls below, or they would
        // throw on null.
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setContentView(page.build())
        // umeng analytics event
        MobclickAgent.onEvent(this, "AboutActivity")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate is consumed here and returns true; other items go to
        // the default handling.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
