/*
 * Robolectric tests that reach the about screen through the main screen's menu and find views by
 * their text. They click the row around each text and check the intent it starts, the clipboard,
 * the toast and the log. The second test supplies its own "my_apps" parameter to check which other
 * apps get rows and where their links go.
 */
package io.github.pritavio.aboutpage

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import io.github.pritavio.sendapp.R
import io.github.pritavio.sendapp.activity.AboutActivity
import io.github.pritavio.sendapp.activity.TestApps
import io.github.pritavio.updater.OnlineParams
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutPageTest {
    @After
    fun reset() = OnlineParams.setParams(null)

    // Opened from the main screen's menu.
    private fun start(): AboutActivity {
        val main = TestApps.start()
        TestApps.select(main, R.id.about)
        // The intent that the menu tried to start is taken from the main activity's shadow and
        // used to build the about activity.
        return Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(a: AboutActivity) = views(a.window.decorView).filterIsInstance<TextView>()

    private fun titles(a: AboutActivity) = texts(a).map { it.text.toString() }

    private fun click(a: AboutActivity, text: String): Intent? {
        (texts(a).first { it.text.toString() == text }.parent.parent as View).performClick()
        // Returns the next started activity's intent, or null when the click started none.
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun pageShowsRowsAndRunsTheirActions() {
        val a = start()
        val bar = a.supportActionBar!!
        // single fails unless the screen holds exactly one Toolbar.
        val toolbar = views(a.window.decorView).filterIsInstance<Toolbar>().single()
        bar.title = "T"
        assertEquals("T", toolbar.title)
        assertTrue(bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertNotNull(toolbar.navigationIcon)
        assertTrue(titles(a).containsAll(listOf("关于", "开发者", "给我评分", "反馈", "分享给其他人")))

        // The account is the third part of io.github.pritavio.sendapp.
        assertEquals("https://github.com/pritavio", click(a, "开发者")!!.dataString)
        assertEquals("market://details?id=io.github.pritavio.sendapp", click(a, "给我评分")!!.dataString)
        val mail = click(a, "反馈")!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:feedback@mail.example", mail.dataString)
        assertEquals(Intent.ACTION_CHOOSER, click(a, "分享给其他人")!!.action)
        // The QQ row only copies its number, so no activity starts.
        assertNull(click(a, "100000000"))
        val clip = a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("100000000", clip.getItemAt(0).text.toString())
        assertEquals("已复制QQ群号", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").any { it.msg == "onEvent AboutActivity" })

        // Home as up closes the screen.
        a.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(a.isFinishing)
    }

    @Test
    fun otherAppsGroupListsOnlyOtherApps() {
        OnlineParams.setParams(JSONObject("""{"my_apps":[
            {"title":"App A","subtitle":"a","packageName":"io.github.pritavio.a","url":"https://a.example/"},
            {"title":"App B","packageName":"io.github.pritavio.b"},
            {"title":"Self","packageName":"io.github.pritavio.sendapp"}]}"""))
        val a = start()
        val shown = titles(a)
        assertTrue(shown.containsAll(listOf("我的其他应用", "App A", "App B")))
        // The app's own package is left out of its other apps.
        assertFalse("Self" in shown)
        assertEquals("https://a.example/", click(a, "App A")!!.dataString)
        // App B has no url, so its store link is used instead.
        assertEquals("market://details?id=io.github.pritavio.b", click(a, "App B")!!.dataString)

        OnlineParams.setParams(null)
        // Without parameters, neither the other apps nor their header appear.
        assertFalse("我的其他应用" in titles(start()))
    }
}
