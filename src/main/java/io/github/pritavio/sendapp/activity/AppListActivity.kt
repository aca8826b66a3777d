/*
 * loadApps reads the installed packages and splits them into user and system apps. It sorts each
 * group by AppConfig.sortType and wraps the apps as view models behind a header, keeping the full
 * list in mAllViewModels. filter derives the adapter's list from that full list and runs again
 * after every load, so a search survives a reload. Menu choices change AppConfig or the
 * preferences, then either reload or just redraw the rows. Copies run on worker threads, and their
 * results are shared through content URIs or saved to a chosen folder.
 */
package io.github.pritavio.sendapp.activity

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.pritavio.privacy.PrivacyManager
import io.github.pritavio.recyclerview.ViewAdapter
import io.github.pritavio.recyclerview.ViewModel
import io.github.pritavio.sendapp.App
import io.github.pritavio.sendapp.AppConfig
import io.github.pritavio.sendapp.R
import io.github.pritavio.sendapp.component.SearchView
import io.github.pritavio.sendapp.util.getFilePath
import java.io.File

/**
 * The main screen: lists the installed apps, sends a tapped app's APK, and sends or saves the
 * apps selected in multi-select mode.
 */
class AppListActivity : BaseActivity(), ActionMode.Callback {
    companion object {
        val TAG = "AppListActivity"
        /**
         * Request code matched in onActivityResult for the folder picker that the save action
         * starts.
         */
        private val REQUEST_SAVE_LOCATION = 1
        private val APK_TYPE = "application/vnd.android.package-archive"
        // Menu item of each SortType, indexed by SortType.value.
        private val SORT_ITEMS = intArrayOf(R.id.sort_by_name, R.id.sort_by_size, R.id.sort_by_package_name,
                R.id.sort_by_install_time, R.id.sort_by_update_time)
    }

    interface CompletionListener {
        fun onCopied(file: File)
    }

    interface MultiCompletionListener {
        fun onProgress(progress: Float)
        fun onCopied(files: List<File>)
    }

    /**
     * Keyed by PackageInfo instance and emptied on every load, so it never holds icons for
     * packages from an earlier load.
     */
    val mInfoDrawableMap = HashMap<PackageInfo, Drawable>()
    var mSearchView: SearchView? = null
    var mRecyclerView: RecyclerView? = null
    var mMultiSelectMode = false
    /**
     * Emptied when the action mode ends; copies take their own snapshot of it first.
     */
    val mSelectedInfoList = ArrayList<PackageInfo>()
    var mActionMode: ActionMode? = null
    /**
     * Mirrors the add package name preference: read in onCreate and updated together with the
     * preference from the menu.
     */
    var mAddPackageName = false

    private lateinit var mPreferences: SharedPreferences
    private lateinit var mProgressBar: ProgressBar
    private val mAdapter = ViewAdapter(this)
    private val mAppViewType = AppViewType(this)
    private val mGroupViewType = GroupViewType()
    /**
     * Every header and row from the last load; the adapter only ever shows a filtered copy of it.
     */
    private var mAllViewModels: List<ViewModel<*>> = ArrayList()
    /**
     * The last search text, kept so that loadApps can apply it again after a reload.
     */
    private var mFilter = ""
    private val mLabels = HashMap<PackageInfo, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_list)
        setSupportActionBar(findViewById(R.id.toolbar))
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        mAddPackageName = mPreferences.getBoolean(App.PREF_ADD_PACKAGE_NAME, false)
        mProgressBar = findViewById(R.id.progress_bar)
        mRecyclerView = findViewById(R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(this)
        mRecyclerView!!.adapter = mAdapter
        mSearchView = findViewById(R.id.search_view)
        mSearchView!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Closing the search view empties the field, which brings every row back here.
            override fun afterTextChanged(s: Editable) {
                filter(s.toString())
            }
        })
        // Nothing is listed until the privacy callback answers, and a refusal closes the screen.
        PrivacyManager.checkPrivacyPermission(this) { granted ->
            if (granted) loadApps() else finish()
        }
    }

    // Read once per load: sorting by name and each filter keystroke reuse it.
    private fun label(info: PackageInfo) = mLabels.getOrPut(info) { packageManager.getApplicationLabel(info.applicationInfo).toString() }

    // Each load brings new PackageInfo objects, so the labels and icons kept for the last ones go.
    private fun loadApps() {
        mLabels.clear()
        mInfoDrawableMap.clear()
        // partition puts the apps whose flags have the FLAG_SYSTEM bit set into the first list, so
        // that list holds the system apps.
        val (systemApps, userApps) = packageManager.getInstalledPackages(0)
                .partition { it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
        val viewModels = ArrayList<ViewModel<*>>()
        // Each header goes in before its rows, and filter keeps that order.
        viewModels.add(ViewModel(mGroupViewType, "用户应用"))
        ViewModel.wrapAll(viewModels, sort(userApps), mAppViewType)
        // With this option off, the system apps are dropped here and never reach the list.
        if (mPreferences.getBoolean(App.PREF_SHOW_SYS_APP, false)) {
            viewModels.add(ViewModel(mGroupViewType, "系统应用"))
            ViewModel.wrapAll(viewModels, sort(systemApps), mAppViewType)
        }
        mAllViewModels = viewModels
        filter(mFilter)
    }

    /**
     * Every order is ascending, and sortedBy is stable, so ties keep the package manager's order.
     * Names compare by char code, so "Zoo" comes before "apple". An APK file that can't be found
     * counts as size 0 and sorts first.
     */
    private fun sort(infos: List<PackageInfo>): List<PackageInfo> = when (AppConfig.sortType) {
        AppConfig.SortType.NAME -> infos.sortedBy { label(it) }
        AppConfig.SortType.SIZE -> infos.sortedBy { File(it.applicationInfo.sourceDir).length() }
        AppConfig.SortType.PACKAGE_NAME -> infos.sortedBy { it.packageName }
        AppConfig.SortType.INSTALL_TIME -> infos.sortedBy { it.firstInstallTime }
        AppConfig.SortType.UPDATE_TIME -> infos.sortedBy { it.lastUpdateTime }
    }

    // Keeps the headers and the rows whose label or package name holds the text.
    private fun filter(text: String) {
        mFilter = text
        // Headers carry no PackageInfo and always stay, so a group whose rows all drop out still
        // shows its header. Matching ignores case: "SEND" keeps io.github.pritavio.sendapp, and an
        // empty text keeps everything.
        mAdapter.viewModels = mAllViewModels.filter {
            val info = it.model as? PackageInfo
            info == null || label(info).contains(text, true) || info.packageName.contains(text, true)
        }
        mAdapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.app_list, menu)
        // SORT_ITEMS is indexed by the type's value; for example, value 1 checks sort_by_size.
        menu.findItem(SORT_ITEMS[AppConfig.sortType.value]).isChecked = true
        menu.findItem(R.id.show_version_code).isChecked = AppConfig.showVersionCode
        menu.findItem(R.id.show_package_name).isChecked = AppConfig.showPackageName
        menu.findItem(R.id.show_api_level).isChecked = AppConfig.showApiLevel
        // Unlike the display options, this one is read from the preferences, the same place
        // loadApps reads it from.
        menu.findItem(R.id.show_sys_app).isChecked = mPreferences.getBoolean(App.PREF_SHOW_SYS_APP, false)
        menu.findItem(R.id.add_package_name).isChecked = mAddPackageName
        menu.findItem(R.id.ask_each_time).isChecked = mPreferences.getBoolean(App.PREF_ASK_EACH_TIME, false)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // indexOf gives -1 for every item outside SORT_ITEMS, and only a SortType found for the
        // index counts as a sort choice.
        val sortType = AppConfig.SortType.find(SORT_ITEMS.indexOf(item.itemId))
        if (sortType != null) {
            AppConfig.sortType = sortType
            item.isChecked = true
            // The order is fixed when the apps load, so a new sort type needs a reload.
            loadApps()
            return true
        }
        // Checkable items don't toggle themselves. The new state is the opposite of the shown one,
        // and it is applied only to items that fall through the when.
        val checked = !item.isChecked
        when (item.itemId) {
            R.id.search -> {
                mSearchView!!.showSearchView(true)
                return true
            }
            R.id.about -> {
                startActivity(Intent(this, AboutActivity::class.java))
                return true
            }
            R.id.sponsor -> {
                startActivity(Intent(this, SponsorActivity::class.java))
                return true
            }
            R.id.show_version_code -> AppConfig.showVersionCode = checked
            R.id.show_package_name -> AppConfig.showPackageName = checked
            R.id.show_api_level -> AppConfig.showApiLevel = checked
            R.id.show_sys_app -> mPreferences.edit().putBoolean(App.PREF_SHOW_SYS_APP, checked).apply()
            R.id.add_package_name -> {
                mAddPackageName = checked
                mPreferences.edit().putBoolean(App.PREF_ADD_PACKAGE_NAME, checked).apply()
            }
            R.id.ask_each_time -> mPreferences.edit().putBoolean(App.PREF_ASK_EACH_TIME, checked).apply()
            else -> return super.onOptionsItemSelected(item)
        }
        item.isChecked = checked
        // Only the system apps option changes which apps are listed; the others change how rows show.
        if (item.itemId == R.id.show_sys_app) loadApps() else mAdapter.notifyDataSetChanged()
        return true
    }

    override fun onBackPressed() {
        // While the search is open, back closes the search instead of leaving the screen.
        if (mSearchView!!.isShown) {
            mSearchView!!.hideSearchView(true)
        } else {
            super.onBackPressed()
        }
    }

    fun onItemClick(info: PackageInfo) {
        // The APK is copied off the main thread into the app's temporary directory, and the copy
        // is then shared.
        Thread(CopyApkRunnable(this, App.instance!!.getTempDirectory().absolutePath, info, object : CompletionListener {
            override fun onCopied(file: File) {
                share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uriOf(file)))
            }
        })).start()
    }

    /**
     * The authority must match a FileProvider declared for this package, for example
     * io.github.pritavio.sendapp.fileprovider, and the file must lie under that provider's paths.
     */
    private fun uriOf(file: File) = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)

    private fun share(intent: Intent) {
        // Single and multiple sends both use the APK type, and the read grant lets the chosen app
        // open the content URIs.
        intent.type = APK_TYPE
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "发送"))
    }

    // Copies the selected APKs into path on a worker thread, showing the progress meanwhile.
    private fun copySelected(path: String, onCopied: (List<File>) -> Unit) {
        // Reset before showing, so the bar doesn't start at the last run's value.
        mProgressBar.progress = 0
        mProgressBar.visibility = View.VISIBLE
        // The worker gets a copy of the selection, so emptying the selection when the action mode
        // ends doesn't change a running copy.
        Thread(CopyApksRunnable(this, path, ArrayList(mSelectedInfoList), object : MultiCompletionListener {
            override fun onProgress(progress: Float) {
                // progress is a fraction from 0 to 1; 0.425 becomes 42 on a bar with the default
                // maximum of 100.
                mProgressBar.progress = (progress * 100).toInt()
            }

            override fun onCopied(files: List<File>) {
                // The bar is hidden before the caller's follow-up runs.
                mProgressBar.visibility = View.GONE
                onCopied(files)
            }
        })).start()
    }

    private fun saveTo(location: String) {
        copySelected(location) {
            Toast.makeText(this, "已保存到: $location", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker returns no data, and then nothing is saved.
        if (requestCode == REQUEST_SAVE_LOCATION && resultCode == RESULT_OK && uri != null) {
            val location = uri.getFilePath()
            // The chosen folder becomes the default, so later saves skip the picker unless ask
            // each time is on.
            mPreferences.edit().putString(App.PREF_SAVE_LOCATION, location).apply()
            saveTo(location)
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mActionMode = mode
        mode.menuInflater.inflate(R.menu.action_mode, menu)
        // The count is written once, when the mode starts.
        mode.title = "已选择" + mSelectedInfoList.size + "项"
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Returning false tells the framework the menu needs no update.
        return false
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            // Send copies the apps into the temporary directory, then shares all the files in one
            // ACTION_SEND_MULTIPLE.
            R.id.send -> copySelected(App.instance!!.getTempDirectory().absolutePath) { files ->
                share(Intent(Intent.ACTION_SEND_MULTIPLE)
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files.mapTo(ArrayList()) { uriOf(it) }))
            }
            R.id.save -> {
                val location = mPreferences.getString(App.PREF_SAVE_LOCATION, null)
                // With no saved folder, or with ask each time on, the picker opens and the save
                // continues in onActivityResult.
                if (location == null || mPreferences.getBoolean(App.PREF_ASK_EACH_TIME, false)) {
                    startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_SAVE_LOCATION)
                } else {
                    saveTo(location)
                }
            }
            else -> return false
        }
        // The action mode stays open after a send or a save.
        return true
    }

    /**
     * Leaving the mode ends multi-select and empties the selection; the redraw lets every row
     * reflect the empty selection.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        mActionMode = null
        mMultiSelectMode = false
        mSelectedInfoList.clear()
        mAdapter.notifyDataSetChanged()
    }
}
