package com.velvatra.fileoperations.filesystem.usb

import android.net.Uri

/** The document tree that the user granted for the USB drive, if any. */
class SingletonUsbOtg private constructor() {
    private var usbOtgRoot: Uri? = null

    fun getUsbOtgRoot(): Uri? = usbOtgRoot

    fun setUsbOtgRoot(root: Uri?) {
        usbOtgRoot = root
    }

    companion object {
        private val instance = SingletonUsbOtg()

        @JvmStatic
        fun getInstance() = instance
    }
}
