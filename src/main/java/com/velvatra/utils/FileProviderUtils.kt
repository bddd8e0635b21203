package com.velvatra.utils

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import filesystem.BaseFile
import java.io.File

object FileProviderUtils {
    /** A content URI for the file, through the app's FileProvider (see the manifest). */
    @JvmStatic
    fun getUriForBaseFile(context: Context, file: BaseFile): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(file.getPath()))
}
