/*
 * Runs under native graphics so that drawing produces real pixels. After setup, idling the main
 * looper runs the work the activity posted, such as showing a dialog, before the texts are read
 * and the window is drawn. A dialog that is showing is drawn onto the same bitmap, centred over
 * the screen.
 */
package io.github.pritavio.sendapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import io.github.pritavio.sendapp.activity.TestApps
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app under Robolectric, its host here: opens the manifest's launcher activity, prints
 * its title, the texts on the screen and a dialog when one shows, and saves the screen as
 * target/screen.png. Run it with `mvn -B test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails unless the manifest declares a launcher activity for this package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        println("Activity: " + type.simpleName + ", title: " + activity.title)
        texts(screen).forEach { println("  " + it) }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val dialogView = dialog.window!!.decorView
            println("Dialog:")
            texts(dialogView).forEach { println("  " + it) }
            // Centres the dialog: a 320px-wide screen and a 280px-wide dialog give a 20px shift.
            canvas.translate((screen.width - dialogView.width) / 2f, (screen.height - dialogView.height) / 2f)
            dialogView.draw(canvas)
        }
        // The path is relative to the working directory, so the target folder must already exist.
        val file = File("target/screen.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved " + file.absolutePath)
    }

    /**
     * Empty texts are left out of the printout.
     */
    private fun texts(view: View) = TestApps.texts(view).filter { it.isNotEmpty() }
}
