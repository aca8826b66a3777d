/*
 * Shows a swipeable pager of three QR-code cards with a dot indicator per card, and lets the user
 * save the visible card as an image or copy an account string to the clipboard. onCreate builds
 * the adapter and transformer, then attaches a page listener that keeps the indicators and the
 * copy button in step with the current page. Saving first needs storage permission. If it is
 * already granted, saveQRCode runs at once; otherwise the permission is requested, and
 * onRequestPermissionsResult calls saveQRCode when it is granted. Card order in the adapter, the
 * indicator array and the file-name mapping in saveQRCode must all agree by page index.
 */
package io.github.pritavio.sendapp.activity

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager

import io.github.pritavio.pay.PayUtils
import io.github.pritavio.sendapp.App
import io.github.pritavio.sendapp.R
import io.github.pritavio.sendapp.component.viewpager.adapter.CardViewAdapter
import io.github.pritavio.sendapp.component.viewpager.models.ViewModel
import io.github.pritavio.sendapp.component.viewpager.transformers.CardViewTransformer
import io.github.pritavio.utils.Utils

import java.io.File

class SponsorActivity : BaseActivity() {
    private lateinit var mIndicators: Array<ImageView>
    private lateinit var mViewPager: ViewPager
    private lateinit var mCardViewAdapter: CardViewAdapter
    private lateinit var mCardViewTransformer: CardViewTransformer
    private lateinit var mCopyAccountBtn: Button
    private lateinit var mSaveBtn: Button
    private lateinit var mToolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sponsor)
        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        // Both calls use !! because setSupportActionBar has just installed the toolbar, so the
        // action bar is expected to be present here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        mViewPager = findViewById(R.id.view_pager)
        mCardViewAdapter = CardViewAdapter()
        mCardViewAdapter.addViewModel(ViewModel(R.drawable.qr_alipay, R.color.colorAlipay, "支付宝"))
        mCardViewAdapter.addViewModel(ViewModel(R.drawable.qr_wechat, R.color.colorWechat, "微信"))
        mCardViewAdapter.addViewModel(ViewModel(R.drawable.qr_qq, R.color.colorQQPay, "QQ"))

        // The transformer is given both the pager and the adapter, and is then installed as the
        // pager's page transformer below.
        mCardViewTransformer = CardViewTransformer(mViewPager, mCardViewAdapter)
        mCardViewTransformer.setScalingEnabled(true)

        mViewPager.adapter = mCardViewAdapter
        mViewPager.setPageTransformer(false, mCardViewTransformer)
        // With three pages, a limit of 3 keeps every card page alive instead of letting the pager
        // destroy off-screen pages.
        mViewPager.offscreenPageLimit = 3
        // Converts 15dp to pixels and truncates the result, so at a density of 2.0 the gap between
        // pages is 30px.
        mViewPager.pageMargin = Utils.dp2px(this, 15f).toInt()

        // One indicator per card, in page order. updateIndicatorSelection indexes this array by
        // page position, so adding a card needs a matching indicator.
        mIndicators = arrayOf(
                findViewById(R.id.intro_indicator_0),
                findViewById(R.id.intro_indicator_1),
                findViewById(R.id.intro_indicator_2)
        )
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                updateIndicatorSelection(position)
                // The copy button only applies to the first card. mCopyAccountBtn is assigned
                // further down in onCreate, but this callback fires only on later page changes, so
                // the lateinit field is set by then.
                mCopyAccountBtn.visibility = if (position == 0) View.VISIBLE else View.GONE
            }

        })
        // onPageSelected is not called for the initial page, so the first indicator is highlighted
        // by hand.
        updateIndicatorSelection(0)

        mSaveBtn = findViewById(R.id.save_qr_code)
        mSaveBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (ActivityCompat.checkSelfPermission(this@SponsorActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    saveQRCode()
                } else {
                    // Request code 1000 is the value onRequestPermissionsResult checks before
                    // retrying the save.
                    ActivityCompat.requestPermissions(this@SponsorActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),1000)
                }
            }

        })

        mCopyAccountBtn = findViewById(R.id.copy_account)
        mCopyAccountBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText("支付宝账号", "payee@mail.example")
                clipboard.setPrimaryClip(clipData)
                Toast.makeText(this@SponsorActivity, "已复制支付宝账号", Toast.LENGTH_LONG).show()
            }

        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }

    /**
     * Marks exactly one indicator as selected when pos is a valid page index, and resets every
     * other indicator.
     */
    private fun updateIndicatorSelection(pos: Int) {
        for (i in 0 until mIndicators.size) {
            if (i == pos) {
                mIndicators[i].setBackgroundResource(R.drawable.indicator_selected)
            } else {
                mIndicators[i].setBackgroundResource(R.drawable.indicator_unselected)
            }
        }
    }

    // Saves the card on the current page as an image in the app's temp directory
    private fun saveQRCode() {
        // The file name follows the card order used in onCreate. For example, currentItem 2 gives
        // "qq.png", and page 0 or any other value falls back to "alipay.png".
        val filename = when {
            mViewPager.currentItem == 1 -> "wechat.png"
            mViewPager.currentItem == 2 -> "qq.png"
            else -> "alipay.png"
        }

        val file = File(App.instance!!.getTempDirectory(), filename)
        // The image comes from the card view at the current page, so the name chosen above matches
        // the card that is captured.
        PayUtils.takeScreenshot(this, mCardViewAdapter.getCardViewAt(mViewPager.currentItem), file)
        Toast.makeText(this, "保存到: " + file.absolutePath, Toast.LENGTH_SHORT).show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 1000) {
            // An empty results array, which the platform can return when the request is
            // interrupted, is treated the same as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveQRCode()
            } else {
                Toast.makeText(this, "没有存储权限，请手动截屏保存", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Request codes other than 1000 are passed on to the base class unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
