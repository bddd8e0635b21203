package com.velvatra.ui.activities

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.velvatra.R

/** FileManagerActivity's top bar (title and the settings action view) and its bottom bar. */
class AppBar(private val activity: Activity) {
    fun setTitle(@StringRes id: Int) = activity.findViewById<TextView>(R.id.appbar_title)!!.setText(id)

    fun getActionView(): View = activity.findViewById(R.id.action_settings)!!

    fun getBottomBar(): View = activity.findViewById(R.id.bottom_bar)!!
}
