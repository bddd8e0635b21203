/*
 * Hosts the file manager's fragments in content_frame. On a fresh start the home fragment is added
 * under HOME_TAG, and later MainFragment or SettingFragment replaces it with a back-stack entry.
 * The picker flags come from the start intent's action. Fragments call back here for prefs,
 * storage roots and list reloads; refreshLists reloads the current MainFragment's path, or else
 * the home list. A granted storage permission refreshes home. A USB document tree returned for
 * REQUEST_USB_TREE is kept with persisted access in SingletonUsbOtg.
 */
package com.velvatra.ui.activities

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.dorvobex.videoplayer.utils.ConfigManager
import com.dorvobex.videoplayer.utils.MyApplication
import com.velvatra.R
import com.velvatra.fileoperations.filesystem.usb.SingletonUsbOtg
import com.velvatra.ui.fragments.FileManagerHomeFragment
import com.velvatra.ui.fragments.MainFragment
import com.velvatra.ui.fragments.SettingFragment
import com.velvatra.utils.FileOperationHelper
import models.RecentFile

/**
 * The launcher: fetches the remote config, then sets analytics up, and shows the home screen.
 * Started for GET_CONTENT or the ringtone picker, it hands the picked file back to its caller.
 * Its app bar's action view opens the settings screen.
 */
class FileManagerActivity : AppCompatActivity() {
    /**
     * AppBar only finds views when its methods are called, so it can be created here and used
     * after setContentView.
     */
    private val appBar = AppBar(this)
    val fileOperationHelper = FileOperationHelper(this)
    var filePickerMode = false
    var ringtonePickerMode = false

    fun getAppbar(): AppBar = appBar

    fun getPrefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_manager)
        ringtonePickerMode = intent.action == RingtoneManager.ACTION_RINGTONE_PICKER
        // Ringtone picking counts as file picking too, so ringtonePickerMode true implies
        // filePickerMode true.
        filePickerMode = ringtonePickerMode || intent.action == Intent.ACTION_GET_CONTENT
        appBar.getActionView().setOnClickListener { openSettings() }
        // The settings action is shown again once the back stack is empty, that is, back on the
        // home screen.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) appBar.getActionView().visibility = View.VISIBLE
        }
        // Only on a fresh start: after recreation the fragment manager restores home, and the
        // config fetch and permission request are not repeated.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.content_frame, FileManagerHomeFragment(), HOME_TAG)
                .commit()
            ConfigManager.getInstance().fetchRemoteConfig(this) {
                (application as MyApplication).countlySdkInitialize()
            }
            // The answer arrives in onRequestPermissionsResult.
            if (!isStoragePermissionGranted()) {
                ActivityCompat.requestPermissions(this, arrayOf(STORAGE_PERMISSION), REQUEST_STORAGE)
            }
        }
    }

    /**
     * Null when no fragment has the tag or it is of another type.
     */
    fun getHome(): FileManagerHomeFragment? = supportFragmentManager.findFragmentByTag(HOME_TAG) as? FileManagerHomeFragment

    fun openSettings() = show(SettingFragment.newInstance())

    fun isStoragePermissionGranted(): Boolean =
        ContextCompat.checkSelfPermission(this, STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED

    /** The device's own storage first, then each removable volume's root. */
    fun getStorageDirectories(): ArrayList<RecentFile> {
        // Index 0 is always the primary external storage.
        val roots = arrayListOf(RecentFile(Environment.getExternalStorageDirectory().path, getString(R.string.internal_storage)))
        // getExternalFilesDirs lists the primary volume first, so it is dropped, and it holds null
        // for unavailable volumes; e.g. /storage/card/Android/data/p/files is cut to
        // /storage/card.
        getExternalFilesDirs(null).drop(1).filterNotNull().forEach {
            roots.add(RecentFile(it.path.substringBefore("/Android/"), getString(R.string.sd_card)))
        }
        return roots
    }

    /**
     * Null while content_frame shows home or settings.
     */
    fun getCurrentMainFragment(): MainFragment? = supportFragmentManager.findFragmentById(R.id.content_frame) as? MainFragment

    fun goToMain(path: String) = show(MainFragment.newInstance(path))

    /** Lists again what is shown, after a file changed. */
    fun refreshLists() {
        val main = getCurrentMainFragment()
        val path = main?.currentPath
        // loadList works out the mode from the path itself; forceReload is true here.
        if (main != null && path != null) main.loadList(path, false, com.velvatra.fileoperations.filesystem.OpenMode.UNKNOWN, true)
        else getHome()?.refreshList()
    }

    /**
     * Each navigation adds a back-stack entry, so Back returns to the previous screen.
     */
    private fun show(fragment: androidx.fragment.app.Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Refreshes only when the permission was actually granted.
        if (requestCode == REQUEST_STORAGE && isStoragePermissionGranted()) getHome()?.refreshList()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val tree = data?.data
        if (requestCode == REQUEST_USB_TREE && resultCode == RESULT_OK && tree != null) {
            // Persisting keeps read and write access to the tree across restarts.
            contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            SingletonUsbOtg.getInstance().setUsbOtgRoot(tree)
        }
    }

    companion object {
        const val HOME_TAG = "home"
        private const val REQUEST_STORAGE = 1
        const val REQUEST_USB_TREE = 223
        private const val STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE
    }
}
