package com.velvatra.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorvobex.videoplayer.utils.ConfigManager
import com.dorvobex.videoplayer.utils.MyApplication
import com.velvatra.R

/** The launcher: fetches the remote config, then sets analytics up. */
class FileManagerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_manager)
        if (savedInstanceState == null) {
            ConfigManager.getInstance().fetchRemoteConfig(this) {
                (application as MyApplication).countlySdkInitialize()
            }
        }
    }
}
