/*
 * Lists one folder or one media category in a RecyclerView. loadList reads the files on the IO
 * dispatcher, drops hidden paths, sorts folders first and then by lowercase name, and turns each
 * file into a LayoutElementParcelable. Back on the main thread it records the path and mode in the
 * activity-scoped FileManagerViewModel. It then sets the title, installs a new FileListAdapter and
 * shows the empty view for no items. Category files come from a media store query, filtered by
 * MimeTypes.category.
 */
package com.velvatra.ui.fragments

import adapters.FileListAdapter
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.R
import com.velvatra.fileoperations.filesystem.OpenMode
import com.velvatra.ui.activities.FileManagerActivity
import com.velvatra.ui.fragments.data.FileManagerViewModel
import com.velvatra.utils.HiddenFileFilter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mime.MimeTypes
import models.LayoutElementParcelable

/**
 * The file list of one folder, or of one category ("0" to "4", see MimeTypes.category) taken from
 * the media store. Folders open in place; files open as on the home screen.
 */
class MainFragment : Fragment() {
    private lateinit var list: RecyclerView
    private lateinit var title: TextView
    private lateinit var empty: View
    /**
     * Valid only while attached, since requireActivity throws otherwise.
     */
    private val fileManagerActivity get() = requireActivity() as FileManagerActivity
    /**
     * Set before loading finishes, so refreshLists reloads the requested path even while a load is
     * in progress.
     */
    var currentPath: String? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.main_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list = view.findViewById(R.id.file_list)
        title = view.findViewById(R.id.list_title)
        empty = view.findViewById(R.id.list_empty)
        list.layoutManager = LinearLayoutManager(requireContext())
        // The !! throws when the fragment was created without newInstance's path argument.
        loadList(requireArguments().getString(ARG_PATH)!!, false, OpenMode.UNKNOWN, false)
    }

    fun loadList(path: String, back: Boolean, openMode: OpenMode, forceReload: Boolean) {
        // e.g. "3" is a category, while "30" or "/3" are folder paths.
        val category = path.takeIf { it.length == 1 && it[0] in '0'..'4' }
        currentPath = path
        // The coroutine belongs to the view lifecycle, so it is cancelled when the view is
        // destroyed and never touches a destroyed view.
        viewLifecycleOwner.lifecycleScope.launch {
            val items = withContext(Dispatchers.IO) {
                // listFiles returns null for a missing or unreadable folder, and that becomes an
                // empty list.
                val files = if (category != null) categoryFiles(category) else File(path).listFiles()?.toList().orEmpty()
                // compareBy orders false before true, so folders come before files.
                files.filter { !HiddenFileFilter.getInstance().isHidden(it.absolutePath) }
                    .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
                    .map { element(it) }
            }
            ViewModelProvider(fileManagerActivity)[FileManagerViewModel::class.java]
                .setCurrent(path, if (category != null) OpenMode.CUSTOM else OpenMode.FILE)
            // The digit indexes the categories array, e.g. "2" takes its third entry.
            title.text = category?.let { resources.getStringArray(R.array.categories)[it.toInt()] } ?: path
            list.adapter = FileListAdapter(fileManagerActivity, this@MainFragment, fileManagerActivity.getPrefs(), list, items)
            empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    fun onItemClick(element: LayoutElementParcelable) {
        // A folder's path is in desc, which element() sets to the absolute path.
        if (element.isDirectory) loadList(element.desc, false, element.mode, false)
        else fileManagerActivity.getHome()?.onItemClick(element)
    }

    private fun categoryFiles(category: String): List<File> {
        val files = ArrayList<File>()
        // Only the _data column is read; folders and files that no longer exist are skipped.
        requireContext().contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf("_data"), null, null, null)?.use {
            while (it.moveToNext()) {
                val file = File(it.getString(0))
                if (file.isFile && MimeTypes.category(file.path) == category) files.add(file)
            }
        }
        return files
    }

    /**
     * Every item gets mode FILE, category listings included; folders get empty size text and size
     * 0.
     */
    private fun element(file: File) = LayoutElementParcelable(
        requireContext(), file.name, file.absolutePath, "", "",
        if (file.isDirectory) "" else Formatter.formatFileSize(requireContext(), file.length()),
        if (file.isDirectory) 0L else file.length(), false, file.lastModified().toString(), file.isDirectory, true, OpenMode.FILE
    )

    companion object {
        private const val ARG_PATH = "path"

        @JvmStatic
        fun newInstance(path: String) = MainFragment().apply { arguments = Bundle().apply { putString(ARG_PATH, path) } }
    }
}
