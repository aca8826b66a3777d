/*
 * The copy is named from the app label with / : ? < > and * stripped, then the version name and,
 * if mAddPackageName is set, the package name. An existing file with that name is reused as is and
 * still reported, so a repeated share copies nothing. The callback is posted with runOnUiThread,
 * so run can execute on any thread.
 */
package io.github.pritavio.sendapp.activity

import android.content.pm.PackageInfo
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Copies one installed app's APK into path, then reports the destination file to the listener on
 * the UI thread. A failed copy is deleted and not reported.
 */
internal class CopyApkRunnable(private val activity: AppListActivity, private val path: String,
                               private val info: PackageInfo, private val listener: AppListActivity.CompletionListener?) : Runnable {

    override fun run() {
        val packageManager = activity.packageManager
        val targetFolder = File(path)
        // Creates the folder along with any missing parents.
        if (!targetFolder.exists()) {
            targetFolder.mkdirs()
        }

        // 目标文件
        val destApkFile = File(targetFolder, packageManager.getApplicationLabel(info.applicationInfo)
                .toString()
                .replace("/".toRegex(), "")
                .replace(":".toRegex(), "")
                .replace("\\?".toRegex(), "")
                .replace("<".toRegex(), "")
                .replace(">".toRegex(), "")
                .replace("\\*".toRegex(), "") + "-" + info.versionName + (if (activity.mAddPackageName) "-" + info.packageName else "") + ".apk")
        // Example: label "A/B: C?", version 1.0 and package com.x with mAddPackageName on give "AB
        // C-1.0-com.x.apk".
        Log.d(AppListActivity.TAG, "destFile " + destApkFile.absolutePath)
        if (!destApkFile.exists()) {
            // 源文件
            val sourceApkFile = File(info.applicationInfo.sourceDir)
            Log.d(AppListActivity.TAG, "sourceApkDir " + sourceApkFile.absolutePath)
            try {
                FileInputStream(sourceApkFile).use { inputStream ->
                    FileOutputStream(destApkFile).use { outputStream ->
                        val inputChannel = inputStream.channel
                        val outputChannel = outputStream.channel
                        // transferTo copies the source channel from offset 0 for its full size;
                        // use closes both streams even when this throws.
                        inputChannel.transferTo(0, inputChannel.size(), outputChannel)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // Removing the partial file keeps a later run from treating it as an existing copy
                // and reusing it.
                destApkFile.delete()
                return
            }

        }
        // With a null listener the copy still happens, but nothing is reported.
        listener?.let {
            activity.runOnUiThread { listener.onCopied(destApkFile) }
        }
    }
}
