/*
 * Application subclass that prepares AppConfig at startup, exposes itself through instance, and
 * names the preference keys that AppConfig reads.
 */
package io.github.pritavio.sendapp

import android.app.Application
import android.os.Environment
import android.util.Log
import java.io.File

class App: Application() {
  companion object {
    var instance: App? = null
      private set
    val PREF_SAVE_LOCATION = "pref_save_location"
    val PREF_ASK_EACH_TIME = "pref_ask_each_time"
    val PREF_SHOW_SYS_APP = "pref_show_sys_app"
    val PREF_ADD_PACKAGE_NAME = "pref_add_package_name"
    val PREF_SHOW_PACKAGE_NAME = "pref_show_package_name"
    val PREF_SHOW_VERSION_CODE = "pref_show_version_code"
    val PREF_SHOW_TARGET_SDK_VERSION = "pref_show_target_sdk_version"
  }

  fun getTempDirectory(): File {
    val root = Environment.getExternalStorageDirectory()
    val folder = File(root, "SendApp")
    if(!folder.isDirectory) {
      // A failed mkdir is only logged; the folder is returned either way, so the path may not
      // exist.
      if(!folder.mkdir())
        Log.e("App", "创建App Folder失败")
    }
    return folder
  }

  override fun onCreate() {
    super.onCreate()
    // This runs before anything reads AppConfig, whose properties fail until init has set its
    // preferences.
    AppConfig.init(this)
    Log.d("eleven", "sort type=${AppConfig.sortType}")
    instance = this
  }

}
