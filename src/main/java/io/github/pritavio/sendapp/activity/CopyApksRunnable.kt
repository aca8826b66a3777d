/*
 * Each destination name is built the same way as for a single app, in the folder at path, which
 * this runnable does not create. Packages are handled one at a time, and a package whose file
 * already exists is reused without copying. Progress after each package and the final file list
 * are posted with runOnUiThread.
 */
package io.github.pritavio.sendapp.activity

import android.content.pm.PackageInfo
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Copies each package's APK into path in list order, reports progress after each one, then hands
 * over the destination files. A failed copy is deleted and left out.
 */
internal class CopyApksRunnable(private val activity: AppListActivity, private val path: String,
                                private val list: List<PackageInfo>, private val listener: AppListActivity.MultiCompletionListener?) : Runnable {

    override fun run() {
        val packageManager = activity.packageManager
        val targetFolder = File(path)
        val destList = ArrayList<File>()
        list.forEachIndexed { index, info ->
            // 目标文件
            val destApkFile = File(targetFolder, packageManager.getApplicationLabel(info.applicationInfo)
                    .toString()
                    .replace("/".toRegex(), "")
                    .replace(":".toRegex(), "")
                    .replace("\\?".toRegex(), "")
                    .replace("<".toRegex(), "")
                    .replace(">".toRegex(), "")
                    .replace("\\*".toRegex(), "") + "-" + info.versionName + (if (activity.mAddPackageName) "-" + info.packageName else "") + ".apk")
            Log.d(AppListActivity.TAG, "destFile " + destApkFile.absolutePath)
            // A same-named file already in the folder is taken as the copy and not overwritten.
            if (!destApkFile.exists()) {
                // 源文件
                val sourceApkFile = File(info.applicationInfo.sourceDir)
                Log.d(AppListActivity.TAG, "sourceApkDir " + sourceApkFile.absolutePath)
                try {
                    FileInputStream(sourceApkFile).use { inputStream ->
                        FileOutputStream(destApkFile).use { outputStream ->
                            val inputChannel = inputStream.channel
                            val outputChannel = outputStream.channel
                            // Whole-file channel copy; both streams close through use even on
                            // failure.
                            inputChannel.transferTo(0, inputChannel.size(), outputChannel)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    destApkFile.delete()
                    // Skips only this package: it gets no progress report and no entry in
                    // destList, and the loop moves on.
                    return@forEachIndexed
                }

            }
            // Each copied or existing file adds an entry, so destList keeps the order of list.
            destList.add(destApkFile)
            listener?.let {
                // The fraction uses the zero-based index, so four packages report 0, 0.25, 0.5 and
                // 0.75; onCopied below is the finishing signal.
                activity.runOnUiThread { listener.onProgress(index.toFloat() / list.size) }
            }
        }
        // For an empty list no progress is reported and onCopied receives an empty list.
        listener?.let {
            activity.runOnUiThread { listener.onCopied(destList) }
        }
    }
}
