/*
 * Checks SponsorActivity, opened from the main screen's sponsor menu item, whose ViewPager shows
 * three payment cards made by CardViewAdapter. The pager's position drives what the tests read
 * back: which indicator uses indicator_selected, whether the copy-account button shows, and each
 * card's elevation and scale. Saving the current card's QR code asks for storage permission first
 * and then writes a PNG named after the card into App's temp directory.
 */
package io.github.pritavio.sendapp.activity

import android.Manifest
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import io.github.pritavio.sendapp.App
import io.github.pritavio.sendapp.R
import io.github.pritavio.sendapp.component.viewpager.adapter.CardViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SponsorActivityTest {
    // Opened from the main screen's menu.
    private fun start(): SponsorActivity {
        val main = TestApps.start()
        TestApps.select(main, R.id.sponsor)
        // The screen is built from the Intent the main activity started.
        return Robolectric.buildActivity(SponsorActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun pager(activity: SponsorActivity) = activity.findViewById<ViewPager>(R.id.view_pager)

    /**
     * getCardViewAt returns the card the adapter holds for that page, and the non-null assertion
     * fails when there is none.
     */
    private fun card(activity: SponsorActivity, position: Int) = (pager(activity).adapter as CardViewAdapter).getCardViewAt(position)!!

    private fun marked(activity: SponsorActivity) = listOf(R.id.intro_indicator_0, R.id.intro_indicator_1, R.id.intro_indicator_2)
            .map { shadowOf(activity.findViewById<View>(it).background).createdFromResId == R.drawable.indicator_selected }

    @Test
    fun showsThreeCardsWithColoursImagesAndIndicators() {
        val activity = start()
        val cards = listOf(Triple("支付宝", R.color.colorAlipay, R.drawable.qr_alipay),
                Triple("微信", R.color.colorWechat, R.drawable.qr_wechat), Triple("QQ", R.color.colorQQPay, R.drawable.qr_qq))
        cards.forEachIndexed { position, (title, color, image) ->
            val card = card(activity, position)
            assertEquals(title, card.findViewById<TextView>(R.id.pay_type).text)
            // Each card's title container is filled with its payment colour.
            assertEquals(activity.getColor(color), (card.findViewById<View>(R.id.pay_type_container).background as ColorDrawable).color)
            assertEquals(image, shadowOf(card.findViewById<ImageView>(R.id.image_view).drawable).createdFromResId)
        }
        // The first page shows at start, so only its indicator is marked.
        assertEquals(listOf(true, false, false), marked(activity))
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun swipingMovesTheIndicatorAndRaisesTheCentreCard() {
        val activity = start()
        val copy = activity.findViewById<View>(R.id.copy_account)
        // Without smooth scrolling the page changes at once, with no animation to wait for.
        pager(activity).setCurrentItem(1, false)
        assertEquals(listOf(false, true, false), marked(activity))
        // The copy-account button shows on the first card only.
        assertEquals(View.GONE, copy.visibility)
        val (left, centre) = card(activity, 0) to card(activity, 1)
        // The centre card is raised by MAX_ELEVATION_FACTOR over the side card, within 0.01, and
        // scaled above 1 while the side card stays at 1.
        assertEquals(left.cardElevation * CardViewAdapter.MAX_ELEVATION_FACTOR, centre.cardElevation, 0.01f)
        assertEquals(1f, left.scaleX, 0.01f)
        assertTrue(centre.scaleX > 1f)
        pager(activity).setCurrentItem(0, false)
        assertEquals(View.VISIBLE, copy.visibility)
        assertTrue(card(activity, 0).cardElevation > card(activity, 1).cardElevation)

        // Keeping fewer pages, the pager destroys those that go offscreen and later makes them again.
        pager(activity).offscreenPageLimit = 1
        pager(activity).setCurrentItem(2, false)
        pager(activity).setCurrentItem(0, false)
        // The remade middle card still carries its title.
        assertEquals("微信", card(activity, 1).findViewById<TextView>(R.id.pay_type).text)
    }

    @Test
    fun copyAccountPutsItOnTheClipboard() {
        val activity = start()
        activity.findViewById<View>(R.id.copy_account).performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The account text is the clipboard's first item, and a toast confirms the copy.
        assertEquals("payee@mail.example", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("已复制支付宝账号", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun saveAsksForStorageAndWritesTheCurrentCard() {
        val activity = start()
        val permission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val file = File(App.instance!!.getTempDirectory(), "wechat.png")
        pager(activity).setCurrentItem(1, false)
        // Without permission, save only requests WRITE_EXTERNAL_STORAGE.
        activity.findViewById<View>(R.id.save_qr_code).performClick()
        assertEquals(permission.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // The answer is fed back by hand under request code 1000; a denial shows a toast and
        // writes nothing.
        activity.onRequestPermissionsResult(1000, permission, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("没有存储权限，请手动截屏保存", ShadowToast.getTextOfLatestToast())
        assertFalse(file.exists())

        activity.onRequestPermissionsResult(1000, permission, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("保存到: " + file.absolutePath, ShadowToast.getTextOfLatestToast())
        val bytes = file.readBytes()
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(card(activity, 1).width, image.width)
        // The image is the card's full width, and a pixel 4 px down its middle lies in the title
        // container, coloured colorWechat.
        assertEquals(activity.getColor(R.color.colorWechat), image.getPixel(image.width / 2, 4))

        // With permission already held, save writes the third card's qq.png at once, without a
        // request.
        shadowOf(activity.application).grantPermissions(*permission)
        pager(activity).setCurrentItem(2, false)
        activity.findViewById<View>(R.id.save_qr_code).performClick()
        assertTrue(File(App.instance!!.getTempDirectory(), "qq.png").exists())
    }
}
