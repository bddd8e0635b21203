package com.velvatra.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorvobex.videoplayer.utils.ConfigManager
import com.dorvobex.videoplayer.utils.MyApplication
import com.velvatra.R
import com.velvatra.ui.fragments.SettingFragment

/**
 * The launcher: fetches the remote config, then sets analytics up. Its app bar's action view
 * opens the settings screen.
 */
class FileManagerActivity : AppCompatActivity() {
    private val appBar = AppBar(this)

    fun getAppbar(): AppBar = appBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_manager)
        appBar.getActionView().setOnClickListener { openSettings() }
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) appBar.getActionView().visibility = android.view.View.VISIBLE
        }
        if (savedInstanceState == null) {
            ConfigManager.getInstance().fetchRemoteConfig(this) {
                (application as MyApplication).countlySdkInitialize()
            }
        }
    }

    fun openSettings() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, SettingFragment.newInstance())
            .addToBackStack(null)
            .commit()
    }
}
