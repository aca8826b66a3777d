/*
 * Checks how AppListActivity copies installed APKs into its temp directory and hands them to the
 * share chooser or a save folder. A tap copies one app and opens the chooser; a long click enters
 * multi-select, where the action mode's send and save items act on every checked row. Copies run
 * off the main thread, so results are awaited with awaitStarted and awaitToast, which idle the
 * main looper between polls. Shared files are checked by turning the chooser's content Uris back
 * into paths, and saved ones through the folder stored under App.PREF_SAVE_LOCATION.
 */
package io.github.pritavio.sendapp.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.view.View
import android.widget.CheckBox
import io.github.pritavio.sendapp.App
import io.github.pritavio.sendapp.R
import io.github.pritavio.sendapp.activity.TestApps.app
import io.github.pritavio.sendapp.activity.TestApps.await
import io.github.pritavio.sendapp.activity.TestApps.awaitStarted
import io.github.pritavio.sendapp.activity.TestApps.install
import io.github.pritavio.sendapp.activity.TestApps.row
import io.github.pritavio.sendapp.activity.TestApps.select
import io.github.pritavio.sendapp.activity.TestApps.start
import io.github.pritavio.sendapp.util.getFilePath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SendApkTest {
    private val external get() = Environment.getExternalStorageDirectory()

    private fun temp(name: String) = File(App.instance!!.getTempDirectory(), name)

    // The chooser's Intent with the files that its content Uris stand for.
    private fun chooser(): Pair<Intent, List<File>> {
        val chooser = awaitStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val intent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/vnd.android.package-archive", intent.type)
        // One file comes as a single EXTRA_STREAM Uri under ACTION_SEND, several as a list under
        // ACTION_SEND_MULTIPLE.
        val uris = if (intent.action == Intent.ACTION_SEND) listOf(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)
        else intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)!!.map { it as Uri }
        return intent to uris.map {
            assertEquals("io.github.pritavio.sendapp.fileprovider", it.authority)
            // A Uri path /external/<rel> stands for <rel> under external storage; comparing with
            // temp files shows the temp directory lies there too.
            File(external, it.path!!.substringAfter("/external/"))
        }
    }

    /**
     * The save finishes on a worker thread, so its toast is polled for.
     */
    private fun awaitToast(): String = await { ShadowToast.getTextOfLatestToast() }

    private fun selectAll(activity: AppListActivity, vararg labels: String) {
        // The long click starts multi-select with that row checked; the rest are added through
        // their checkboxes.
        row(activity, labels[0]).performLongClick()
        labels.drop(1).forEach { row(activity, it).findViewById<CheckBox>(R.id.checkbox).performClick() }
    }

    private fun action(activity: AppListActivity, id: Int) {
        // Calls the action mode callback directly with the item from the action mode's own menu.
        activity.onActionItemClicked(activity.mActionMode!!, activity.mActionMode!!.menu.findItem(id))
    }

    @Test
    fun tapSendsTheCopiedApk() {
        install("a.alpha", "Alpha")
        row(start(), "Alpha").performClick()
        val (intent, files) = chooser()
        assertEquals(Intent.ACTION_SEND, intent.action)
        // The copy is named label-versionName.apk and holds the installed APK's bytes, which
        // install set to the package name.
        assertEquals(listOf(temp("Alpha-1.0.apk")), files)
        assertEquals("a.alpha", files[0].readText())
    }

    @Test
    fun multiSelectSendsAndSavesTheSelection() {
        install("a.alpha", "Alpha")
        install("b.beta", "Beta")
        install("c.gamma", "Gamma")
        val activity = start()
        selectAll(activity, "Alpha", "Beta", "Gamma")
        assertTrue(activity.mMultiSelectMode)
        // The title counts checked rows: unchecking Gamma takes it from 3 to 2.
        assertEquals("已选择3项", activity.mActionMode!!.title)
        assertEquals(View.VISIBLE, row(activity, "Gamma").findViewById<View>(R.id.checkbox).visibility)
        row(activity, "Gamma").findViewById<CheckBox>(R.id.checkbox).performClick()
        assertEquals("已选择2项", activity.mActionMode!!.title)

        action(activity, R.id.send)
        val (intent, files) = chooser()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
        assertEquals(listOf(temp("Alpha-1.0.apk"), temp("Beta-1.0.apk")), files)
        assertEquals(listOf("a.alpha", "b.beta"), files.map { it.readText() })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)

        val folder = File(external, "Saved").apply { mkdirs() }
        // Storing a folder first lets save write there without opening the picker.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString(App.PREF_SAVE_LOCATION, folder.path).commit()
        action(activity, R.id.save)
        assertEquals("已保存到: " + folder.path, awaitToast())
        assertEquals(listOf("Alpha-1.0.apk", "Beta-1.0.apk"), folder.list()!!.sorted())

        activity.mActionMode!!.finish()
        assertFalse(activity.mMultiSelectMode)
        assertTrue(activity.mSelectedInfoList.isEmpty())
        // Ending the action mode clears the selection and makes checkboxes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(activity, "Alpha").findViewById<View>(R.id.checkbox).visibility)
    }

    @Test
    fun saveAsksForTheFolderWhileUnsetOrAskedEachTime() {
        install("a.alpha", "Alpha")
        val activity = start()
        selectAll(activity, "Alpha")
        action(activity, R.id.save)
        // No folder is stored yet, so save opens the document-tree picker.
        val ask = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.action)
        val folder = File(external, "Backup").apply { mkdirs() }
        // The tree Uri's primary:Backup maps to Backup under external storage, which is stored and
        // written to.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK,
                Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary:Backup")))
        awaitToast()
        assertEquals(folder.path, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString(App.PREF_SAVE_LOCATION, null))
        assertEquals(listOf("Alpha-1.0.apk"), folder.list()!!.toList())

        action(activity, R.id.save)
        // A second save, with a folder stored, starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        select(activity, R.id.ask_each_time)
        action(activity, R.id.save)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aFailedCopyIsNeitherSentNorKept() {
        install("a.alpha", "Alpha")
        install("b.beta", "Beta")
        val activity = start()
        // Without Alpha's source APK its copy fails.
        File(app.cacheDir, "a.alpha.apk").delete()
        var copied: File? = null
        // Run on the test thread so the outcome is known at once: the listener is never called and
        // no partial file stays behind.
        CopyApkRunnable(activity, App.instance!!.getTempDirectory().path, activity.packageManager.getPackageInfo("a.alpha", 0),
                object : AppListActivity.CompletionListener {
                    override fun onCopied(file: File) {
                        copied = file
                    }
                }).run()
        assertNull(copied)
        assertFalse(temp("Alpha-1.0.apk").exists())
        selectAll(activity, "Alpha", "Beta")
        action(activity, R.id.send)
        // The chooser still opens, with only Beta's copy.
        assertEquals(listOf(temp("Beta-1.0.apk")), chooser().second)
    }

    @Test
    fun fileNamesCarryThePackageNameWhenAskedAndDropReservedCharacters() {
        // The file name drops the label's / : ? < > *, leaving Alpha.
        install("a.alpha", "A/l:p?h<a>*")
        install("b.beta", "Beta")
        val activity = start()
        select(activity, R.id.add_package_name)
        row(activity, "A/l:p?h<a>*").performClick()
        assertEquals(listOf(temp("Alpha-1.0-a.alpha.apk")), chooser().second)

        // A file already under Beta's name is sent as it stands rather than copied over.
        temp("Beta-1.0-b.beta.apk").writeText("kept")
        row(activity, "Beta").performClick()
        assertEquals("kept", chooser().second[0].readText())
    }

    @Test
    fun filePathOfAFolderUriIsUnderExternalStorage() {
        // A tree Uri ending in primary:Download maps to Download under external storage.
        assertEquals(external.path + "/Download", Uri.parse("content://docs/tree/primary:Download").getFilePath())
        assertEquals(external.path + "//tree/Download", Uri.parse("content://docs/tree/Download").getFilePath())
    }
}
