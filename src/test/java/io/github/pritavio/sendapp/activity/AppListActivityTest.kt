/*
 * Drives AppListActivity under Robolectric, using apps faked by TestApps.install, through the
 * first-start consent dialog, the listing with its section headers, sorting, display options,
 * search and icon loading. Every test installs its apps before calling start, which also stores
 * the consent answer. The screen is read back through rows and labels, which lay out the
 * RecyclerView and collect its visible texts. Menu choices go through select, which passes the
 * toolbar item to onOptionsItemSelected. Sort and display choices are stored, so some tests start
 * a second activity to see them kept.
 */
package io.github.pritavio.sendapp.activity

import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.github.pritavio.privacy.PrivacyAndTermsOfUserActivity
import io.github.pritavio.sendapp.AppConfig
import io.github.pritavio.sendapp.R
import io.github.pritavio.sendapp.activity.TestApps.app
import io.github.pritavio.sendapp.activity.TestApps.await
import io.github.pritavio.sendapp.activity.TestApps.install
import io.github.pritavio.sendapp.activity.TestApps.menu
import io.github.pritavio.sendapp.activity.TestApps.row
import io.github.pritavio.sendapp.activity.TestApps.rows
import io.github.pritavio.sendapp.activity.TestApps.select
import io.github.pritavio.sendapp.activity.TestApps.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppListActivityTest {
    /**
     * Keeps only each row's first text, a label or a section header, so the order of apps can be
     * compared without the other columns.
     */
    private fun labels(activity: AppListActivity) = rows(activity).map { it[0] }

    /**
     * The consent dialog is taken to be the latest one shown, so nothing else may open a dialog
     * before this is read.
     */
    private fun consentDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun answer(button: Int) {
        consentDialog().getButton(button).performClick()
        // Idling runs what the button's handler posted to the main looper, such as loading the
        // list, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstStartAsksForConsentAndRemembersIt() {
        install("a.alpha", "Alpha")
        // With consent stored as false the activity asks instead of listing, and declining must
        // finish it.
        val declined = start(consent = false)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(declined.isFinishing)

        val activity = start(consent = false)
        val message = consentDialog().findViewById<TextView>(android.R.id.message)!!
        // The message carries two clickable spans, expected in the order of the titles zipped with
        // them; each click starts the page read from the next started Intent.
        val links = (message.text as Spanned).getSpans(0, message.text.length, ClickableSpan::class.java)
        for ((link, title) in links.zip(listOf("用户协议", "隐私政策"))) {
            link.onClick(message)
            val page = Robolectric.buildActivity(PrivacyAndTermsOfUserActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            assertEquals(title, page.supportActionBar!!.title)
            assertTrue(page.findViewById<TextView>(R.id.content_view).text.contains(title))
            page.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
            assertTrue(page.isFinishing)
        }
        // Until consent is given nothing is listed, not even a section header.
        assertEquals(emptyList<String>(), labels(activity))
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("用户应用", "Alpha"), labels(activity))

        val dialogs = ShadowDialog.getShownDialogs().size
        // Built directly rather than through start, which would overwrite the stored answer, so
        // the consent saved by the positive button decides and no further dialog may appear.
        Robolectric.buildActivity(AppListActivity::class.java).setup()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun listsUserAppsAndSystemAppsWhenAsked() {
        // Sizes cover each unit: 500 bytes shows as 500B, 2048 as 2KB, 1572864 (1.5 MiB) as 1MB
        // with the fraction dropped, and 1 shl 30 as 1GB.
        install("a.small", "Small", size = 500)
        install("b.kb", "Kilo", size = 2048)
        install("c.mb", "Mega", size = 1572864)
        install("d.gb", "Giga", size = 1L shl 30)
        install("e.system", "System", system = true)
        val activity = start()
        // Under the default name sort the user apps follow their header alphabetically as label,
        // version name and size; the system app is not shown.
        assertEquals(listOf(listOf("用户应用"), listOf("Giga", "1.0", "1GB"), listOf("Kilo", "1.0", "2KB"),
                listOf("Mega", "1.0", "1MB"), listOf("Small", "1.0", "500B")), rows(activity))
        select(activity, R.id.show_sys_app)
        // The system section follows the user apps; only its header's place and the System app's
        // presence are checked, not the whole section.
        assertEquals(listOf("用户应用", "Giga", "Kilo", "Mega", "Small", "系统应用"), labels(activity).take(6))
        assertTrue(labels(activity).contains("System"))
    }

    @Test
    fun sortsByEachTypeAndKeepsTheChoice() {
        // Each app ranks differently under every key: sizes 300, 200, 100 put Gamma first,
        // packages a.beta, b.gamma, c.alpha put Beta first, install times make Gamma (1000) first
        // and update times make Alpha (1000) first.
        install("c.alpha", "Alpha", size = 300, installed = 2000, updated = 1000)
        install("a.beta", "Beta", size = 200, installed = 3000, updated = 3000)
        install("b.gamma", "Gamma", size = 100, installed = 1000, updated = 2000)
        val expected = mapOf(
                R.id.sort_by_size to listOf("Gamma", "Beta", "Alpha"),
                R.id.sort_by_package_name to listOf("Beta", "Gamma", "Alpha"),
                R.id.sort_by_install_time to listOf("Gamma", "Alpha", "Beta"),
                R.id.sort_by_update_time to listOf("Alpha", "Gamma", "Beta"),
                R.id.sort_by_name to listOf("Alpha", "Beta", "Gamma"))
        val activity = start()
        // mapOf keeps insertion order, so the name sort is chosen last, and after each choice its
        // menu item must be the checked one.
        for ((item, order) in expected) {
            select(activity, item)
            // drop(1) removes the section header.
            assertEquals(order, labels(activity).drop(1))
            assertTrue(menu(activity).findItem(item).isChecked)
        }
        select(activity, R.id.sort_by_install_time)
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // A time sort adds that time as a column: Gamma's install time of 1000 ms, formatted in
        // the default time zone on both sides.
        assertEquals(listOf("Gamma", "1.0", "100B", format.format(Date(1000))), rows(activity)[1])
        select(activity, R.id.sort_by_update_time)
        // The stored update-time choice must come back in a new activity as the sort type, the
        // checked menu item and Alpha first with its update time, also 1000.
        val restarted = start()
        // Lets work the new activity posted to the main looper run before its menu and rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppConfig.SortType.UPDATE_TIME, AppConfig.sortType)
        assertTrue(menu(restarted).findItem(R.id.sort_by_update_time).isChecked)
        assertEquals(listOf("Alpha", "1.0", "300B", format.format(Date(1000))), rows(restarted)[1])
    }

    @Test
    fun displayOptionsChangeRowsAtOnceAndAreKept() {
        install("a.alpha", "Alpha")
        val activity = start()
        // The APK of a.alpha holds only those 7 bytes, hence 7B.
        assertEquals(listOf("Alpha", "1.0", "7B"), rows(activity)[1])
        select(activity, R.id.show_version_code)
        select(activity, R.id.show_package_name)
        select(activity, R.id.show_api_level)
        // The package name follows the label, the version code joins the version name in brackets,
        // and the API level comes from targetSdkVersion 30.
        val shown = listOf("Alpha", "a.alpha", "1.0(1)", "7B", "API Level 30")
        assertEquals(shown, rows(activity)[1])
        val restarted = start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, rows(restarted)[1])
        assertTrue(menu(restarted).findItem(R.id.show_api_level).isChecked)
        // Choosing an option again turns it off, and the row changes at once.
        select(restarted, R.id.show_package_name)
        assertEquals(listOf("Alpha", "1.0(1)", "7B", "API Level 30"), rows(restarted)[1])
    }

    @Test
    fun searchFiltersByLabelOrPackageAndClosingBringsRowsBack() {
        install("c.alpha", "Alpha")
        install("a.beta", "Beta")
        val activity = start()
        val searchView = activity.mSearchView!!
        val field = activity.findViewById<EditText>(R.id.edit_text_search)
        select(activity, R.id.search)
        assertTrue(searchView.isShown)
        // Filtering follows each text change without idling and ignores case, so BET finds Beta.
        field.setText("BET")
        assertEquals(listOf("用户应用", "Beta"), labels(activity))
        // Package names match too: c.al finds c.alpha, labelled Alpha.
        field.setText("c.al")
        assertEquals(listOf("用户应用", "Alpha"), labels(activity))
        activity.findViewById<android.view.View>(R.id.clear_search).performClick()
        assertEquals("", field.text.toString())
        field.setText("beta")
        // Back while searching closes the search without finishing, and every row returns though
        // the field still held text.
        activity.onBackPressed()
        assertFalse(searchView.isShown)
        assertFalse(activity.isFinishing)
        assertEquals(listOf("用户应用", "Alpha", "Beta"), labels(activity))
        select(activity, R.id.search)
        field.setText("beta")
        activity.findViewById<android.view.View>(R.id.image_search_back).performClick()
        assertFalse(searchView.isShown)
        assertEquals(listOf("用户应用", "Alpha", "Beta"), labels(activity))
    }

    @Test
    fun aRecycledRowShowsOnlyItsOwnAppsIcon() {
        install("a.alpha", "Alpha")
        install("b.beta", "Beta")
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val holder = list.getChildViewHolder(row(activity, "Alpha"))
        val (alpha, beta) = listOf("Alpha", "Beta").map { list.getChildAdapterPosition(row(activity, it)) }
        val icons = activity.mInfoDrawableMap
        fun icon(pkg: String) = icons.entries.firstOrNull { it.key.packageName == pkg }?.value
        // Waiting for both icons puts Beta's in the map and keeps Alpha's first load from landing
        // during the check.
        val betaIcon = await { icon("b.beta") }
        await { icon("a.alpha") }
        // Without Alpha's entry the next bind must load its icon again, leaving the row briefly
        // without one.
        icons.keys.removeIf { it.packageName == "a.alpha" }
        // Bound to Alpha while its icon loads, the row is then recycled for Beta.
        val image = holder.itemView.findViewById<ImageView>(R.id.app_icon)
        list.adapter!!.onBindViewHolder(holder, alpha)
        assertNull(image.drawable)
        list.adapter!!.onBindViewHolder(holder, beta)
        // Alpha's late icon arrives after the row was rebound to Beta and must not replace Beta's.
        await { icon("a.alpha") }
        assertSame(betaIcon, image.drawable)
    }

    @Test
    fun unknownStoredSortTypeFallsBackToName() {
        assertEquals(null, AppConfig.SortType.find(7))
        // commit writes at once, so sortType reads 7 back; with no type matching 7 the name sort
        // is used.
        AppConfig.sharedPreferences.edit().putInt("sort_type", 7).commit()
        assertEquals(AppConfig.SortType.NAME, AppConfig.sortType)
    }
}
