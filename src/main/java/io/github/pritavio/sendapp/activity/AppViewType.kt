/*
 * Binds one installed package to a list row, reading and writing icon and selection state held by
 * AppListActivity. A long press switches the activity into multi-select mode, redraws every row so
 * checkboxes show, adds this package to mSelectedInfoList and starts action mode with the activity
 * as callback. From then on, taps and checkbox changes edit that list and retitle the action mode.
 * The other row fields come from PackageInfo, the APK file on disk and the display switches in
 * AppConfig.
 */
package io.github.pritavio.sendapp.activity

import android.content.Context
import android.content.pm.PackageInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import io.github.pritavio.recyclerview.ViewType
import io.github.pritavio.sendapp.AppConfig
import io.github.pritavio.sendapp.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class AppViewType(private val activity: AppListActivity) : ViewType<PackageInfo>() {

    /**
     * One formatter is reused by every bind; HH gives 24-hour time, so 3:05 PM shows as 15:05:00.
     */
    val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    override fun onCreateViewHolder(context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false)
        return createViewHolder(view)
    }

    override fun onBindViewHolder(context: Context, holder: RecyclerView.ViewHolder, model: PackageInfo, position: Int) {
        val view = holder.itemView
        // Animates the layout changes this bind makes, such as the checkbox or text fields
        // switching visibility when a row is rebound.
        TransitionManager.beginDelayedTransition(view as ViewGroup)
        val imageView = view.findViewById<ImageView>(R.id.app_icon)
        val appName = view.findViewById<TextView>(R.id.app_name)
        val packageName = view.findViewById<TextView>(R.id.app_package_name)
        val version = view.findViewById<TextView>(R.id.app_version)
        val size = view.findViewById<TextView>(R.id.size)
        val checkbox = view.findViewById<CheckBox>(R.id.checkbox)
        val time = view.findViewById<TextView>(R.id.time)
        val apiLevel = view.findViewById<TextView>(R.id.api_level)

        // Icons are cached per PackageInfo. Uncached ones load on a background thread, and the
        // result is cached on the UI thread only, and shown only while the row still holds model.
        imageView.tag = model
        if (activity.mInfoDrawableMap[model] != null) {
            imageView.setImageDrawable(activity.mInfoDrawableMap[model])
        } else {
            imageView.setImageDrawable(null)
            val thread = Thread {

                val drawable = model.applicationInfo.loadIcon(activity.packageManager)
                activity.runOnUiThread {
                    // Identity check on the tag: if the row was recycled for another package while
                    // the icon loaded, the icon is not shown, though it is still cached for its
                    // own package.
                    if (imageView.tag === model) imageView.setImageDrawable(drawable)
                    activity.mInfoDrawableMap[model] = drawable
                }
            }
            thread.start()
        }

        val label = activity.packageManager.getApplicationLabel(model.applicationInfo)
        if (label != null) {
            appName.text = label
        }
        // With showVersionCode on, versionName 1.2 and versionCode 12 give "1.2(12)"; otherwise
        // just "1.2".
        version.text = if (AppConfig.showVersionCode) model.versionName + "(" + model.versionCode + ")" else model.versionName
        packageName.text = model.packageName
        if (AppConfig.showPackageName) {
            packageName.visibility = View.VISIBLE
        } else {
            packageName.visibility = View.GONE
        }

        // In multi-select mode a tap only flips the checkbox, and the checkbox listener set below
        // updates the list and the title.
        view.setOnClickListener {
            if (!activity.mMultiSelectMode) {
                activity.onItemClick(model)
                activity.mSearchView!!.hideInput()
            } else {
                checkbox.isChecked = !checkbox.isChecked
            }
        }
        // Returns false when already in multi-select mode, so the long press is not consumed.
        view.setOnLongClickListener {
            if (!activity.mMultiSelectMode) {
                activity.mMultiSelectMode = true
                // Rebinds every row so each one picks up the now visible checkbox.
                activity.mRecyclerView!!.adapter!!.notifyDataSetChanged()
                if (!activity.mSelectedInfoList.contains(model)) {
                    activity.mSelectedInfoList.add(model)
                }
                activity.startSupportActionMode(activity)
                return@setOnLongClickListener true
            }
            return@setOnLongClickListener false
        }

        // Detach the old listener first: this holder may be recycled from another package, and
        // setting isChecked would otherwise run that package's listener and change the selection
        // list.
        checkbox.setOnCheckedChangeListener(null)
        // INVISIBLE rather than GONE keeps the checkbox's space, so row layout stays the same in
        // both modes.
        checkbox.visibility = if (activity.mMultiSelectMode) View.VISIBLE else View.INVISIBLE
        checkbox.isChecked = activity.mSelectedInfoList.contains(model)
        checkbox.setOnCheckedChangeListener { _, isChecked: Boolean ->
            if (isChecked) {
                if (!activity.mSelectedInfoList.contains(model)) {
                    activity.mSelectedInfoList.add(model)
                }
            } else {
                activity.mSelectedInfoList.remove(model)
            }
            // The title shows the current selection count and is only updated while action mode
            // exists.
            if (activity.mActionMode != null) {
                activity.mActionMode!!.title = "已选择" + activity.mSelectedInfoList.size + "项"
            }
        }

        val apkSize = File(model.applicationInfo.sourceDir).length()
        // Integer division floors at each step, 1024 per unit: 5,500,000 bytes gives 5371 KB, then
        // 5 MB, shown as "5MB"; 1023 bytes stays "1023B".
        val sizeStr = if (apkSize / 1024 > 0) {
            val kb = apkSize / 1024
            if (kb / 1024 > 0) {
                val mb = kb / 1024
                if (mb / 1024 > 0) {
                    val gb = mb / 1024
                    "${gb}GB"
                } else {
                    "${mb}MB"
                }
            } else {
                "${kb}KB"
            }
        } else {
            "${apkSize}B"
        }
        size.text = sizeStr

        // The time column appears only when the list is sorted by install or update time, and
        // shows the time that matches the sort.
        if (AppConfig.sortType == AppConfig.SortType.INSTALL_TIME) {
            time.visibility = View.VISIBLE
            time.text = dateFormatter.format(Date(model.firstInstallTime))
        } else if (AppConfig.sortType == AppConfig.SortType.UPDATE_TIME) {
            time.visibility = View.VISIBLE
            time.text = dateFormatter.format(Date(model.lastUpdateTime))
        } else {
            time.visibility = View.GONE
        }

        if (AppConfig.showApiLevel) {
            // The label reads API Level, but the number is the app's targetSdkVersion.
            apiLevel.text = "API Level ${model.applicationInfo.targetSdkVersion}"
            apiLevel.visibility = View.VISIBLE
        } else {
            apiLevel.visibility = View.GONE
        }
    }
}
