/*
 * Shows the file manager's home screen: category cards, up to two storage cards with usage
 * figures, and a list of recently modified files. When the view is created, a coroutine on the IO
 * dispatcher reads the activity's storage directories and fills the storage cards on the main
 * thread. If storage permission is granted, it then queries MediaStore for recent files and hands
 * them to a FileListAdapter. Card clicks go through openPath, which either asks for USB
 * document-tree access, opens a single file, or loads a folder in the main fragment. The fragment
 * must be hosted in a FileManagerActivity, and onCreate must run before any list load because
 * preferences is read with a non-null assertion.
 */
package com.velvatra.ui.fragments

import adapters.FileListAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.media.RingtoneManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.R
import com.velvatra.fileoperations.filesystem.OpenMode
import com.velvatra.fileoperations.filesystem.usb.SingletonUsbOtg
import com.velvatra.ui.activities.FileManagerActivity
import com.velvatra.ui.dialogs.CommonDialog
import com.velvatra.ui.dialogs.DialogFactory
import com.velvatra.ui.fragments.data.FileManagerViewModel
import com.velvatra.utils.FileOperationHelper
import com.velvatra.utils.FileProviderUtils
import com.velvatra.utils.HiddenFileFilter
import databinding.HomeFragmentBinding
import extensions.ActivityUtils
import filesystem.BaseFile
import filesystem.BaseFileFactory
import filesystem.FileNameValidator
import filesystem.FileSizeCalculator
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import mime.MimeTypes
import models.LayoutElementParcelable
import models.RecentFile
import opener.FileOpenHelper
import model.AppSettings
import validation.TextValidator

class FileManagerHomeFragment : Fragment() {

    private val logger: Logger = LoggerFactory.getLogger(FileManagerHomeFragment::class.java)

    private lateinit var binding: HomeFragmentBinding

    /**
     * The first access caches whatever requireContext returns, so appContext keeps that same
     * context for the fragment's lifetime and throws if first read while the fragment is detached.
     */
    private val lazyContext: Lazy<Context> = lazy { requireContext() }

    val appContext: Context
        get() = lazyContext.value

    private var preferences: SharedPreferences? = null
    /**
     * Set twice: first scoped to this fragment in onCreate, then replaced in onViewCreated by the
     * instance scoped to the host activity, which is the one the click and rename paths use
     * afterwards.
     */
    private var viewModel: FileManagerViewModel? = null
    private val fragmentTag: String = "FileManagerHomeFragment"
    var adapter: FileListAdapter? = null

    /**
     * Replaced wholesale by the storage coroutine; until then it is empty, so a storage card
     * tapped early gets a null path from getOrNull and openPath returns without doing anything.
     */
    private var storageEntries = arrayListOf<RecentFile>()
    private var appSettings: AppSettings? = null

    fun isMultiSelect(): Boolean = false
    fun isSearchMode(): Boolean = false
    fun onSearchClosed() = Unit
    fun resetSelection() = Unit

    /**
     * Returns null for paths the HiddenFileFilter reports as hidden, so callers must drop null
     * results rather than add them to the list.
     */
    private fun createLayoutElement(file: BaseFile): LayoutElementParcelable? {
        if (HiddenFileFilter.getInstance().isHidden(file.getPath())) {
            return null
        }

        // Stays 0 for directories and for files whose length is -1, and the display size is then
        // an empty string; a 2048-byte file gets longSize 2048 and a human-readable string from
        // Formatter.
        var longSize = 0L
        val size = if (!file.isDirectory() && file.length() != -1L) {
            try {
                longSize = file.length()
                Formatter.formatFileSize(appContext, longSize)
            } catch (_: NumberFormatException) {
                ""
            }
        } else {
            ""
        }

        return LayoutElementParcelable(
            appContext,
            file.getName(appContext),
            file.getPath(),
            file.getPermission(),
            file.getLink(),
            size,
            longSize,
            false,
            file.getDate().toString(),
            file.isDirectory(),
            true,
            file.getMode(),
        )
    }

    private fun openImages(v: View) = openPath("0")

    private fun openAudio(v: View) = openPath("3")

    private fun openVideos(v: View) = openPath("2")

    private fun openArchives(v: View) = openPath("4")

    /**
     * Builds the Downloads folder under the external storage root instead of passing a fixed code,
     * so it goes through the same openPath checks as a real path.
     */
    private fun openDownloads(v: View) {
        val path =
            File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).absolutePath
        openPath(path)
    }

    private fun openDocuments(v: View) = openPath("1")

    /**
     * getOrNull yields null when fewer storage entries exist than the card index, which openPath
     * treats as a no-op.
     */
    private fun openFirstStorage(v: View) = openPath(storageEntries.getOrNull(0)?.path)

    private fun openSecondStorage(v: View) = openPath(storageEntries.getOrNull(1)?.path)

    private fun renameFromDialog(
        file: BaseFile,
        dialog: Dialog,
        which: Int,
    ) {
        val editTextName = dialog.findViewById<EditText>(R.id.singleedittext_input)
        // The trim drops every leading and trailing character at or below the space code point, so
        // control characters go as well as spaces; the rename uses the view model's current open
        // mode and path as the parent location.
        val newName = editTextName!!.text.toString().trim { it <= ' ' }
        fileManagerActivity.fileOperationHelper.rename(
            viewModel!!.getOpenMode(),
            file.getPath(),
            viewModel!!.getCurrentPath(),
            newName,
            file.isDirectory(),
            activity,
            false,
        )
    }

    /**
     * Checks run in order and the first match wins: invalid characters, then any space, then
     * emptiness. An empty name reaches the empty-name message only if FileNameValidator accepts
     * it. The no-argument result is returned when no check matches.
     */
    private fun validateNewName(newName: String): TextValidator.ValidationResult = when {
        !FileNameValidator.isValidFileName(newName) -> TextValidator.ValidationResult(-1, R.string.invalid_characters)
        newName.contains(" ") -> TextValidator.ValidationResult(-1, R.string.invalid_characters)
        newName.isEmpty() -> TextValidator.ValidationResult(-1, R.string.name_error_empty)
        else -> TextValidator.ValidationResult()
    }

    /**
     * Places the cursor at the end of the base name so that typing replaces text before the
     * extension; for "report.pdf" the selection index is 6. Directories keep the dialog's default
     * cursor.
     */
    private fun selectBaseName(file: BaseFile, editText: EditText) {
        if (!file.isDirectory()) {
            val extensionSize = file.getNameWithoutExtension(appContext).length
            editText.setSelection(extensionSize)
        }
    }

    fun showRenameDialog(f: BaseFile) {
        val fileName = f.getName(fileManagerActivity)
        val editText = DialogFactory.showNameDialog(fileManagerActivity, "", fileName, getResources().getString(R.string.rename),
            getResources().getString(R.string.enter_name), null,
            getResources().getString(R.string.ok), { dialog, which -> renameFromDialog(f, dialog, which) }, this::validateNewName)
            .findViewById<EditText>(R.id.singleedittext_input)!!
        // Posting defers the selection until the EditText's queued work runs, after the dialog has
        // set its initial text.
        editText.post { selectBaseName(f, editText) }
    }

    /**
     * The tree-picker launch is handed as a block to ActivityUtils.runIfResolvable, and its result
     * comes back to the activity under REQUEST_USB_TREE; the dialog is dismissed whether or not
     * the launch happens.
     */
    private fun requestStorageAccess(dialogFragment: DialogFragment) {
        val saf_create_intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        ActivityUtils.runIfResolvable(saf_create_intent, fileManagerActivity) {
            fileManagerActivity.startActivityForResult(
                saf_create_intent,
                FileManagerActivity.REQUEST_USB_TREE
            )
        }
        dialogFragment.dismiss()
    }

    /**
     * Runs its query on the IO dispatcher and returns at most 20 layout elements for regular files
     * modified since the cutoff; an empty list comes back when the query gives no cursor or no
     * rows.
     */
    @SuppressLint("Range")
    private suspend fun listRecentFiles(): List<LayoutElementParcelable> = withContext(Dispatchers.IO) {
        val context = fileManagerActivity
        val items = ArrayList<LayoutElementParcelable>(20)
        val projection = arrayOf("_data", "date_modified")
        // only files modified within the last two days are listed
        val calendar = Calendar.getInstance()
        // Calendar.getInstance() is lenient by default, so subtracting 2 from day 1 of the year
        // rolls back into the previous year rather than failing.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 2)
        val cutoff = calendar.time
        // API 29 and later pass limit and sort through a query-args Bundle; older versions put the
        // limit inside the sort-order string.
        val cursor: Cursor? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val queryArgs = Bundle()
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 20)
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf("date_modified"))
                // Both branches return the 20 most recently modified rows first.
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                context.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    projection,
                    queryArgs,
                    null,
                )
            } else {
                context.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    projection,
                    null,
                    null,
                    "date_modified DESC LIMIT 20",
                )
            }

        if (cursor == null) {
            return@withContext items
        }
        // The cursor is closed on this early return as well as after the loop, so every path that
        // obtains a cursor releases it.
        if (cursor.count <= 0 || !cursor.moveToFirst()) {
            cursor.close()
            return@withContext items
        }

        do {
            // A row without a path is skipped, so the loop still reaches the cursor's close.
            val path = cursor.getString(cursor.getColumnIndex("_data")) ?: continue
            val file = File(path)
            // Date.compareTo returns 1 only when the cutoff is later than the file's time, so this
            // keeps files modified at or after the cutoff and skips directories.
            if (cutoff.compareTo(Date(file.lastModified())) != 1 && !file.isDirectory) {
                val baseFile = BaseFileFactory.fromFile(File(path), false)
                if (baseFile != null) {
                    val element = createLayoutElement(baseFile)
                    if (element != null) {
                        items.add(element)
                    }
                }
            }
        } while (cursor.moveToNext())

        cursor.close()
        items
    }

    /**
     * Loads off the main thread, then switches to Main for all view changes; it reads binding and
     * preferences, so it needs the view created and onCreate already run.
     */
    private suspend fun loadData() {
        withContext(Dispatchers.IO) {
            val items = listRecentFiles()
            withContext(Dispatchers.Main) {
                if (items.isNotEmpty()) {
                    // A new adapter is built on every load, replacing the field that other code
                    // may read.
                    adapter = FileListAdapter(fileManagerActivity, this@FileManagerHomeFragment, preferences!!, binding.listRecentFiles, items)
                    binding.noFilesRelative.visibility = View.GONE
                    binding.listRecentFiles.visibility = View.VISIBLE
                    binding.listRecentFiles.layoutManager = LinearLayoutManager(fileManagerActivity, RecyclerView.VERTICAL, false)
                    binding.listRecentFiles.adapter = adapter
                } else {
                    binding.noFilesRelative.visibility = View.VISIBLE
                    binding.listRecentFiles.isFocusable = false
                    binding.listRecentFiles.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * First clears search state, then either returns the file to the calling app in picker mode or
     * opens it in place.
     */
    fun onItemClick(layoutElementParcelable: LayoutElementParcelable) {
        // When search results are showing, a running search task held by the "async_helper"
        // fragment is cancelled and that fragment removed; the view model is told to retain the
        // search task and to stop showing results.
        if (viewModel!!.isShowingSearchResults()) {
            // Kill the search task
            val helper = requireActivity().supportFragmentManager.findFragmentByTag("async_helper") as SearchWorkerFragment?
            if (helper != null) {
                if (helper.searchAsyncTask.getStatus() === AsyncTask.Status.RUNNING) helper.searchAsyncTask.cancel(true)
                requireActivity().supportFragmentManager.beginTransaction().remove(helper).commit()
            }
            viewModel!!.setRetainSearchTask(true)
            viewModel!!.setShowingSearchResults(false)
        }else{
            viewModel!!.setRetainSearchTask(false)
            FileOperationHelper.searchText = null
        }

        if (fileManagerActivity.filePickerMode) {
            // file picker intent
            shareFile(layoutElementParcelable.generateBaseFile())
        } else {
            layoutElementParcelable.generateBaseFile().openFile(fileManagerActivity, false)
        }
    }

    /**
     * Answers a pick request: the picker flag is cleared first, then an ACTION_SEND intent
     * carrying a content URI with read permission is set as RESULT_OK and the host activity is
     * finished.
     */
    fun shareFile(baseFile: BaseFile) {
        fileManagerActivity.filePickerMode = false
        val uri = FileProviderUtils.getUriForBaseFile(requireActivity(), baseFile)
        logger.debug(uri.toString() + "\t" + MimeTypes.getMimeType(baseFile.getPath(), baseFile.isDirectory()))
        val intent = Intent()
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.action = Intent.ACTION_SEND

        // A ringtone pick uses getMimeType and also puts the URI under RingtoneManager's
        // picked-URI extra; a plain file pick uses getTypeForPath only.
        if (fileManagerActivity.ringtonePickerMode) {
            // ringtone picker
            intent.setDataAndType(uri, MimeTypes.getMimeType(baseFile.getPath(), baseFile.isDirectory()))
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri)
        } else {
            logger.debug("pickup file")
            intent.setDataAndType(uri, MimeTypes.getTypeForPath(baseFile.getPath()))
        }
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    /**
     * A null path does nothing. OTG paths without a granted USB root show the storage-access
     * dialog and stop there; otherwise the path is classified and either opened as a file or
     * listed.
     */
    fun openPath(path: String?) {
        if (path == null) return
        // OTG paths without a granted USB root need document tree access first
        if ((path.startsWith("otg:/") || path.contains("/mnt/media_rw")) &&
            SingletonUsbOtg.getInstance().getUsbOtgRoot() == null
        ) {
            val dialog: CommonDialog = DialogFactory.showOtgSafDialog(fileManagerActivity) { dialogFragment -> requestStorageAccess(dialogFragment) }
            val ft = fileManagerActivity.supportFragmentManager
            dialog.showDialog(ft)
            return
        }
        // OpenMode.UNKNOWN is passed both to the calculator and to loadList, leaving generateMode
        // to work out how the path is accessed.
        val openMode = OpenMode.UNKNOWN
        val folderPermission = FileSizeCalculator(openMode, path)
        folderPermission.generateMode(fileManagerActivity)
        if (folderPermission.isSimpleFile()) {
            FileOpenHelper.openFile(File(path), fileManagerActivity, fileManagerActivity.getPrefs())
            return
        }
        // Without a current main fragment the activity is asked to navigate to the path; otherwise
        // the existing fragment reloads its list in place.
        val mainFragment = fileManagerActivity.getCurrentMainFragment()
        if (mainFragment == null) {
            fileManagerActivity.goToMain(path)
        } else {
            mainFragment.loadList(path, false, openMode, false)
        }
    }

    /**
     * Must run before loadData, which asserts that preferences is non-null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(FileManagerViewModel::class.java)
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = HomeFragmentBinding.inflate(inflater, container, false)
        val context = requireActivity()
        val largeDevice = ActivityUtils.isLargeScreen(context)
        // Smaller screens cap the category grid's wrapping at 3 elements; large screens keep the
        // grid's own setting.
        if (!largeDevice) {
            binding.categoryGrid.setMaxElementsWrap(3)
        }
        return binding.getRoot()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireActivity()
        // Rebinding to the activity-scoped view model lets this fragment share search and path
        // state with other fragments of the same activity.
        viewModel = ViewModelProvider(context).get(FileManagerViewModel::class.java)
        fileManagerActivity.getAppbar().setTitle(R.string.app_name)
        fileManagerActivity.getAppbar().getBottomBar().setVisibility(View.GONE)
        fileManagerActivity.supportInvalidateOptionsMenu()

        // Tied to the view lifecycle, so the coroutine is cancelled when the view is destroyed;
        // binding is only touched inside Main blocks.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            storageEntries = fileManagerActivity.getStorageDirectories()
            for ((position, entry) in storageEntries.withIndex()) {
                val storage = entry.path
                val rootFile = File(storage)
                val storageName = entry.name
                val folderPermission = FileSizeCalculator(OpenMode.UNKNOWN, storage)
                folderPermission.generateMode(requireActivity())
                val total = folderPermission.getTotalSpace(requireActivity())
                // A storage entry gets a card when it reports a positive total and is a directory,
                // or when its root is executable.
                if ((total > 0 && rootFile.isDirectory) || rootFile.canExecute()) {
                    val free = folderPermission.getUsableSpace()
                    val freeStr = Formatter.formatFileSize(activity, free)
                    val totalStr = Formatter.formatFileSize(activity, total)
                    // With 64 GB total and 16 GB free this gives (64 − 16) × 100 / 64 = 75;
                    // integer division truncates. An executable root with a total of 0 throws on
                    // division, and the catch turns that into 0%.
                    val percentage = try {
                        (total - free) * 100 / total
                    } catch (e: Exception) {
                        e.printStackTrace()
                        0L
                    }

                    withContext(Dispatchers.Main) {
                        // Only positions 0 and 1 have cards; entries beyond the second are
                        // measured but not shown.
                        when (position) {
                            0 -> {
                                binding.cardStorage1.visibility = View.VISIBLE
                                binding.storageName1.text = storageName
                                binding.storageName1.isSelected = true
                                binding.storageSpace1.text = getString(R.string.free_of_total, freeStr, totalStr)
                                binding.storagePercent1.text = "${percentage}%"
                                binding.storageProgress1.setProgress(percentage.toInt(), true)
                            }
                            1 -> {
                                binding.cardStorage2.visibility = View.VISIBLE
                                binding.storageName2.text = storageName
                                binding.storageName2.isSelected = true
                                binding.storageSpace2.text = getString(R.string.free_of_total, freeStr, totalStr)
                                binding.storagePercent2.text = "${percentage}%"
                                binding.storageProgress2.setProgress(percentage.toInt(), true)
                            }
                        }
                        // Focus is requested on the first storage card after each card update.
                        binding.cardStorage1.requestFocus()
                    }
                }
            }

            // The recent list is loaded only after the storage loop finishes and only with storage
            // permission; otherwise the empty state is shown.
            withContext(Dispatchers.Main) {
                if (!fileManagerActivity.isStoragePermissionGranted()) {
                    binding.noFilesRelative.visibility = View.VISIBLE
                    binding.listRecentFiles.isFocusable = false
                    binding.listRecentFiles.visibility = View.INVISIBLE
                } else {
                    loadData()
                }
            }
        }

        // The category cards pass fixed codes through openPath, while the storage cards pass paths
        // from storageEntries.
        binding.cardImages.setOnClickListener { v -> openImages(v) }
        binding.cardAudio.setOnClickListener { v -> openAudio(v) }
        binding.cardVideos.setOnClickListener { v -> openVideos(v) }
        binding.cardArchives.setOnClickListener { v -> openArchives(v) }
        binding.cardDownloads.setOnClickListener { v -> openDownloads(v) }
        binding.cardDocuments.setOnClickListener { v -> openDocuments(v) }
        binding.cardStorage1.setOnClickListener { v -> openFirstStorage(v) }
        binding.cardStorage2.setOnClickListener { v -> openSecondStorage(v) }
    }

    /**
     * Casts the host on each read, so the fragment throws if attached to any other activity type
     * or read while detached.
     */
    val fileManagerActivity: FileManagerActivity
        get() = requireActivity() as FileManagerActivity

    /**
     * Reloads the recent list only with storage permission, using the view lifecycle scope, so it
     * must be called while the view exists.
     */
    fun refreshList() {
        if (fileManagerActivity.isStoragePermissionGranted()) {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                loadData()
            }
        }
    }
}
