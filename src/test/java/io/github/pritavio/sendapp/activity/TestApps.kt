/*
 * Shared helpers for the activity tests. install fakes an app whose PackageInfo points at a small
 * file in the cache directory, and start builds AppListActivity with a chosen consent answer.
 * rows, row and texts read what the list shows after a manual layout pass. await and awaitStarted
 * poll for results of background work, running main looper tasks between tries.
 */
package io.github.pritavio.sendapp.activity

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import io.github.pritavio.sendapp.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile

// Installs apps into Robolectric's package manager and reads AppListActivity's screen.
object TestApps {
    /**
     * Read on each use, as Robolectric gives every test its own application.
     */
    val app get() = RuntimeEnvironment.getApplication()

    // The APK holds the package name's bytes, grown to size where size is larger.
    fun install(pkg: String, label: String, size: Long = 0, installed: Long = 0, updated: Long = 0, system: Boolean = false) {
        val apk = File(app.cacheDir, "$pkg.apk")
        apk.writeBytes(pkg.toByteArray())
        // setLength makes the file exactly size bytes; with size 0 only the package name's bytes
        // remain, so a.alpha's APK is 7 bytes.
        if (size > 0) RandomAccessFile(apk, "rw").use { it.setLength(size) }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            versionCode = 1
            firstInstallTime = installed
            lastUpdateTime = updated
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                // The activity copies this file when it sends or saves the app.
                sourceDir = apk.path
                // FLAG_SYSTEM puts the app in the system section, shown only after show_sys_app.
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
                targetSdkVersion = 30
            }
        })
    }

    fun start(consent: Boolean = true): AppListActivity {
        // FileProvider keeps its roots across tests, and each test has its own external storage.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The consent answer is stored before the activity is built so that creation reads it.
        app.getSharedPreferences("PrivacyManager", 0).edit().putBoolean("KEY_HAS_PERMISSION", consent).commit()
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(AppListActivity::class.java).setup().get()
    }

    fun select(activity: AppListActivity, id: Int) {
        activity.onOptionsItemSelected(menu(activity).findItem(id))
    }

    fun menu(activity: AppListActivity) = activity.findViewById<Toolbar>(R.id.toolbar).menu

    // The rows on the screen, each as its shown texts; the app's own row is left out.
    fun rows(activity: AppListActivity): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // A manual measure and layout lets the RecyclerView make its rows without a window; 5000
        // px of height leaves room for every row these tests install.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }.filter { it.firstOrNull() != "SendApp" }
    }

    fun row(activity: AppListActivity, label: String): View {
        // Called for its layout pass so the rows exist; first throws if no row has the label.
        rows(activity)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).firstOrNull() == label }
    }

    fun texts(view: View): List<String> = when {
        // A view that is not VISIBLE adds nothing, nor do its children.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    // Runs the main looper until what() gives a value, while a worker thread copies.
    fun <T> await(what: () -> T?): T {
        // Up to 250 tries 20 ms apart, about five seconds plus idling.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing came")
    }

    /**
     * nextStartedActivity hands each started Intent out once and gives null until one is started.
     */
    fun awaitStarted(): Intent = await { shadowOf(app).nextStartedActivity }
}
