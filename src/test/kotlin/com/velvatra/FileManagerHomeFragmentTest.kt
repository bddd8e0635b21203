/*
 * Drives the home fragment of FileManagerActivity under Robolectric, using real files in external
 * storage and a stub config server. setUp writes four files, and start launches the activity and
 * waits for the recent list or its placeholder. The tests read views through the fragment's
 * private binding. They cover the storage card, recent files, category and folder lists, opening
 * media and other files, picker results, the OTG tree request, renaming and the common dialog.
 */
package com.velvatra

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.fileoperations.filesystem.usb.SingletonUsbOtg
import com.velvatra.stubs.MediaStoreStub
import com.velvatra.stubs.StubServer
import com.velvatra.ui.activities.FileManagerActivity
import com.velvatra.ui.dialogs.CommonDialog
import com.velvatra.ui.fragments.FileManagerHomeFragment
import com.velvatra.ui.fragments.MainFragment
import com.velvatra.video_player.VideoPlayerActivity
import core.PlayerType
import core.SettingKey
import core.SettingsStore
import databinding.HomeFragmentBinding
import filesystem.BaseFileFactory
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FileManagerHomeFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test starts its own server, and tearDown
     * stops it.
     */
    private val server = StubServer.start()
    private val root = Environment.getExternalStorageDirectory()
    private lateinit var activity: FileManagerActivity

    @Before
    fun setUp() {
        MediaStoreStub.register()
        file("Movies/clip.mp4")
        file("Download/notes.txt")
        // The hidden folder and the file dated three days back (3 × 86,400,000 ms) are there to be
        // left out: the recent list expects only clip.mp4 and notes.txt.
        file(".hidden/secret.mp3")
        file("Music/old.mp3").setLastModified(System.currentTimeMillis() - 3 * 86_400_000L)
    }

    /**
     * Clearing the OTG root keeps a tree granted in one test from reaching the next one.
     */
    @After
    fun tearDown() { server.stop(); resetAppState(); SingletonUsbOtg.getInstance().setUsbOtgRoot(null) }

    /**
     * Creates any missing parent folders and returns the File, so setUp can chain setLastModified
     * onto it.
     */
    private fun file(path: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText("data") }

    private fun start(intent: Intent? = null, permission: Boolean = true): FileManagerHomeFragment {
        // The permission is set before the activity starts, so the fragment sees it on its first
        // load.
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        else shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Points the config URL at the stub server, so the app fetches its remote config from
        // there.
        SettingsStore.set(SettingKey.KEY_CONFIG_URL, server.url("/player/gp/v1.json"))
        // setup() takes the activity through create, start and resume before the home fragment is
        // read.
        activity = (if (intent == null) Robolectric.buildActivity(FileManagerActivity::class.java)
        else Robolectric.buildActivity(FileManagerActivity::class.java, intent)).setup().get()
        val home = activity.getHome()!!
        // Either view turning visible marks the end of loading, whether files were found or not.
        waitFor { binding(home).listRecentFiles.visibility == View.VISIBLE || binding(home).noFilesRelative.visibility == View.VISIBLE }
        return home
    }

    /**
     * binding is private in the fragment, so it is read by reflection.
     */
    private fun binding(home: FileManagerHomeFragment) =
        FileManagerHomeFragment::class.java.getDeclaredField("binding").apply { isAccessible = true }.get(home) as HomeFragmentBinding

    private fun rows(list: RecyclerView): List<String> {
        // An exact 400 by 2000 measure and layout makes the RecyclerView bind its rows, and only
        // the rows that fit are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.file_name).text.toString() }
    }

    private fun click(list: RecyclerView, name: String) {
        // Lays out first so that rows exist. first() throws when no row has that name, which fails
        // the test.
        rows(list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.file_name).text == name }.performClick()
    }

    @Test
    fun storageCardShowsSpaceOfTheFirstRoot() {
        val b = binding(start())
        assertEquals(View.VISIBLE, b.cardStorage1.visibility)
        assertEquals(activity.getString(R.string.internal_storage), b.storageName1.text)
        assertTrue(b.storageSpace1.text.contains(" free of "))
        val total = root.totalSpace
        // The text is the integer percent of used space, so with 100 total and 37 usable it reads
        // 63%.
        assertEquals("${(total - root.usableSpace) * 100 / total}%", b.storagePercent1.text)
        // With a single storage root the second card stays hidden.
        assertEquals(View.GONE, b.cardStorage2.visibility)
    }

    @Test
    fun recentFilesListsFreshVisibleFilesOrThePlaceholder() {
        val home = start()
        assertEquals(setOf("clip.mp4", "notes.txt"), rows(binding(home).listRecentFiles).toSet())
        file("Movies/new.mp4")
        home.refreshList()
        // refreshList reloads the list, and the wait covers a reload that does not finish at once.
        waitFor { rows(binding(home).listRecentFiles).contains("new.mp4") }
        resetAppState()
        // Resets state and starts a new activity with the permission denied, which shows the
        // placeholder.
        assertEquals(View.VISIBLE, binding(start(permission = false)).noFilesRelative.visibility)
    }

    @Test
    fun categoriesFoldersAndPlainFilesOpen() {
        val home = start()
        binding(home).cardVideos.performClick()
        waitFor { activity.getCurrentMainFragment()?.view != null }
        val list = activity.getCurrentMainFragment()!!.requireView().findViewById<RecyclerView>(R.id.file_list)
        // The Videos category lists only clip.mp4, since both mp3 files are audio.
        waitFor { rows(list) == listOf("clip.mp4") }
        assertEquals("Videos", activity.getCurrentMainFragment()!!.requireView().findViewById<TextView>(R.id.list_title).text)
        activity.getCurrentMainFragment()!!.loadList(root.path, false, com.velvatra.fileoperations.filesystem.OpenMode.FILE, false)
        // Listing the root directly shows its folders sorted by name and leaves out .hidden.
        waitFor { rows(list) == listOf("Download", "Movies", "Music") }
        click(list, "Movies")
        waitFor { rows(list) == listOf("clip.mp4") }
        // A text file opens outside the app as ACTION_VIEW with its type and a content URI, not a
        // file path.
        home.openPath(File(root, "Download/notes.txt").path)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "text/plain", view.action to view.type)
        assertEquals("content", view.data!!.scheme)
    }

    @Test
    fun mediaOpensInThePlayerWithTheStoredPlayer() {
        // The player type is stored before start and arrives as the WHICH_PLAYER extra.
        SettingsStore.set(SettingKey.KEY_PLAYER_TYPE, PlayerType.vlcPlayerType())
        val home = start()
        click(binding(home).listRecentFiles, "clip.mp4")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(File(root, "Movies/clip.mp4").path, started.getStringExtra("VIDEO_URL_PATH"))
        // Media goes to VideoPlayerActivity with its path, its name and its kind, here "video".
        assertEquals("clip.mp4" to "video", started.getStringExtra("VIDEO_NAME") to started.getStringExtra("MIME_TYPE"))
        assertEquals(PlayerType.vlcPlayerType(), started.getStringExtra("WHICH_PLAYER"))
    }

    @Test
    fun pickerModesReturnTheFileToTheCaller() {
        // Under ACTION_GET_CONTENT, a click returns the file to the caller instead of opening it.
        val home = start(Intent(Intent.ACTION_GET_CONTENT))
        click(binding(home).listRecentFiles, "notes.txt")
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("content", result.data!!.scheme)
        // A plain picker result carries no ringtone extra.
        assertNull(result.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI))

        resetAppState()
        // The ringtone picker puts the same URI in data and in EXTRA_RINGTONE_PICKED_URI, along
        // with the file's MIME type.
        val ringtone = start(Intent(RingtoneManager.ACTION_RINGTONE_PICKER))
        click(binding(ringtone).listRecentFiles, "clip.mp4")
        val picked = shadowOf(activity).resultIntent
        assertEquals(picked.data, picked.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI))
        assertEquals("video/mp4", picked.type)
    }

    @Test
    fun otgPathAsksForTheDriveAndKeepsTheGrantedTree() {
        val home = start()
        // Registers a resolver for ACTION_OPEN_DOCUMENT_TREE so the request has an activity to go
        // to.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "docs"; name = "Picker" } })
        home.openPath("otg:/usb")
        waitFor { activity.supportFragmentManager.findFragmentByTag(CommonDialog.TAG) != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag(CommonDialog.TAG) as CommonDialog
        waitFor { dialog.dialog?.isShowing == true }
        // Confirming the dialog starts the tree request with request code 223.
        dialog.dialog!!.findViewById<View>(R.id.btn_yes).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE to 223, request.intent.action to request.requestCode)
        waitFor { dialog.dialog == null || !dialog.dialog!!.isShowing }
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/usb")
        // The granted tree URI, fed back as the result, becomes the OTG root.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree, SingletonUsbOtg.getInstance().getUsbOtgRoot())
    }

    @Test
    fun renameChecksTheNameAndRenamesOnDisk() {
        val home = start()
        home.showRenameDialog(BaseFileFactory.fromFile(File(root, "Download/notes.txt"), false)!!)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        advance(10)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = dialog.findViewById<EditText>(R.id.singleedittext_input)!!
        assertEquals("notes.txt", input.text.toString())
        // The cursor starts at 5, right after "notes" and before the extension.
        assertEquals(5, input.selectionStart)
        // A "/" is reserved, and a space is rejected too even though FileNameValidator's list
        // lacks it, so the dialog checks more than that list. An empty name gets its own message.
        for ((name, message) in listOf("a/b" to R.string.invalid_characters, "my notes.txt" to R.string.invalid_characters, "" to R.string.name_error_empty)) {
            input.setText(name)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(activity.getString(message), input.error)
        }
        input.setText("todo.txt")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A valid name closes the dialog and renames the file on disk, and the recent list then
        // shows the new name.
        assertFalse(dialog.isShowing)
        assertTrue(File(root, "Download/todo.txt").exists() && !File(root, "Download/notes.txt").exists())
        waitFor { rows(binding(home).listRecentFiles).contains("todo.txt") }
    }

    @Test
    fun commonDialogShowsOnlyWhatItHasAndClosesWithoutCallback() {
        start()
        var clicked = false
        // Gives empty content and no negative text, so the test can check that their views are
        // hidden.
        val dialog = CommonDialog.Builder().withTitle("Title").withContent("").withPositiveText("Yes")
            .withOnPositiveClick { clicked = true }.build()
        dialog.showDialog(activity.supportFragmentManager)
        waitFor { dialog.dialog?.isShowing == true }
        val window = dialog.dialog!!
        assertEquals("Title", window.findViewById<TextView>(R.id.common_dialog_title).text)
        assertEquals(View.GONE, window.findViewById<View>(R.id.txt_message).visibility)
        assertEquals(View.GONE, window.findViewById<View>(R.id.btn_no).visibility)
        window.findViewById<View>(R.id.btn_yes).performClick()
        // With a callback set, the click runs it and leaves the dialog open.
        assertTrue(clicked && window.isShowing)
        // With the callback cleared, the positive button dismisses the dialog.
        dialog.setOnPositiveClick(null)
        window.findViewById<View>(R.id.btn_yes).performClick()
        waitFor { !window.isShowing }
    }
}
