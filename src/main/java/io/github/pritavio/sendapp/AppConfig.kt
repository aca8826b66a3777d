/*
 * Typed getters and setters over the default shared preferences, for the list sort order and for
 * which app details are shown. init must run first, and App.onCreate does this. Each property
 * reads the stored value on every access and writes it back with apply().
 */
package io.github.pritavio.sendapp

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object AppConfig {
  enum class SortType(var value: Int) {
    NAME(0),
    SIZE(1),
    PACKAGE_NAME(2),
    INSTALL_TIME(3),
    UPDATE_TIME(4),
    ;

    companion object {
      /**
       * Linear search by stored int; returns null when no constant has that value.
       */
      fun find(value: Int): SortType? {
        for(type in SortType.values()) {
          if(type.value == value)
            return type
        }
        return null
      }
    }
  }

  lateinit var sharedPreferences: SharedPreferences

  fun init(context: Context)  {
      sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
  }

  var sortType:SortType
    get() {
      // A stored int with no matching constant falls back to NAME: for example, a stored 7 gives
      // find(7) == null and so NAME.
      return SortType.find(sharedPreferences.getInt("sort_type", 0)) ?: SortType.NAME
    }
    set(value) {
      sharedPreferences.edit().putInt("sort_type", value.value).apply()
    }

  var showVersionCode:Boolean
    get() {
      return sharedPreferences.getBoolean(App.PREF_SHOW_VERSION_CODE, false)
    }
    set(value) {
      sharedPreferences.edit().putBoolean(App.PREF_SHOW_VERSION_CODE, value).apply()
    }


  var showApiLevel:Boolean
    get() {
      return sharedPreferences.getBoolean(App.PREF_SHOW_TARGET_SDK_VERSION, false)
    }
    set(value) {
      sharedPreferences.edit().putBoolean(App.PREF_SHOW_TARGET_SDK_VERSION, value).apply()
    }

  var showPackageName:Boolean
    get() {
      return sharedPreferences.getBoolean(App.PREF_SHOW_PACKAGE_NAME, false)
    }
    set(value) {
      sharedPreferences.edit().putBoolean(App.PREF_SHOW_PACKAGE_NAME, value).apply()
    }

}
