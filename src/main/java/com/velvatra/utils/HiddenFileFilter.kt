package com.velvatra.utils

/** A path is hidden when any of its parts starts with a dot. */
class HiddenFileFilter private constructor() {
    fun isHidden(path: String): Boolean = path.split('/').any { it.startsWith(".") && it != "." && it != ".." }

    companion object {
        private val instance = HiddenFileFilter()

        @JvmStatic
        fun getInstance() = instance
    }
}
