/*
 * Runs one of the app's activities under Robolectric and prints what the user would see. Before
 * the activity is built it starts StubServer, stores two of its URLs in the default preferences,
 * registers the media store stub, grants read-storage and applies the optional files and
 * qualifiers, so all of these are in place when setup() runs the activity's onCreate. It then
 * builds an Intent from system properties and lets the main looper advance in real time. Each step
 * runs, followed by another such period. Finally it dumps the log, stored settings, next started
 * activity, visible texts, any showing dialog and toast, writes a PNG and stops the server.
 */
package com.velvatra.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.velvatra.stubs.MediaStoreStub
import com.velvatra.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command's host (not a test): starts one activity of the app under Robolectric, the
 * way the platform would, with the stand-in servers of stubs/server on this machine.
 * System properties: start.activity (class; default the manifest's launcher), start.action,
 * start.type, start.data, start.extras (KEY=value,...; a value like 5000L is a long),
 * start.steps (tap:view_id_name or tap:shown text, key:KEYCODE_NAME; comma separated), start.seconds (per step),
 * start.files (a folder copied into the device's external storage), start.qualifiers (device
 * configuration, e.g. +land). The device has the storage
 * permission granted and the media store stand-in of stubs/server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The server is started first because its URLs are written into the preferences right
        // below.
        val server = StubServer.start()
        // commit() writes synchronously, so the values are stored before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("config_url", server.url("/player/gp/v1.json"))
            .putString("probe_url", server.url("/generate_204"))
            .commit()
        MediaStoreStub.register()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        // The files are copied before the activity starts, so its first listing can already see
        // them.
        System.getProperty("start.files")?.let { copyFiles(it) }
        System.getProperty("start.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        // Seconds of real time per run period; default 2, and a non-numeric value throws
        // NumberFormatException.
        val seconds = System.getProperty("start.seconds", "2").toDouble()

        val intent = Intent(System.getProperty("start.action") ?: Intent.ACTION_MAIN)
        val data = System.getProperty("start.data")?.let { Uri.parse(it) }
        val type = System.getProperty("start.type")
        // Both must go through setDataAndType, because Intent.setData clears the type and setType
        // clears the data.
        if (data != null && type != null) intent.setDataAndType(data, type)
        else if (data != null) intent.data = data
        else if (type != null) intent.type = type
        // Entries without '=' are dropped; limit 2 keeps further '=' in the value, e.g. "q=a=b"
        // gives key q and value "a=b".
        System.getProperty("start.extras")?.split(",")?.filter { it.contains("=") }?.forEach {
            val (key, value) = it.split("=", limit = 2)
            // e.g. "5000L" becomes the Long 5000 once the L is dropped, while "5000" stays a
            // String extra.
            val long = Regex("-?\\d+L").matches(value)
            if (long) intent.putExtra(key, value.dropLast(1).toLong()) else intent.putExtra(key, value)
        }
        val className = System.getProperty("start.activity") ?: launcher(app)
        intent.setClassName(app, className)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(className) as Class<Activity>, intent).setup().get()
        // Lets posted work and background callbacks settle before the first step is applied.
        run(seconds)
        System.getProperty("start.steps")?.split(",")?.filter { it.isNotBlank() }?.forEach { step ->
            val (kind, name) = step.split(":", limit = 2)
            println("== $step")
            if (kind == "tap") {
                // getIdentifier returns 0 when no id has that name, and the name is then matched
                // against shown text.
                val id = activity.resources.getIdentifier(name, "id", activity.packageName)
                val view = if (id != 0) activity.findViewById<View>(id) else withText(activity.window.decorView, name)
                // performClick returns a Boolean, so the message is printed only when no view was
                // found.
                view?.performClick() ?: println("no view $name")
            } else {
                // Accepts both "BACK" and "KEYCODE_BACK"; every kind other than tap is handled as
                // a key press.
                val code = KeyEvent.keyCodeFromString(if (name.startsWith("KEYCODE_")) name else "KEYCODE_$name")
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            run(seconds)
        }
        println("== log")
        // Entries under one tag are left out of the printed log.
        ShadowLog.getLogs().filter { it.tag != "Countly" }.forEach { println("  ${it.tag}: ${it.msg}") }
        println("== stored settings")
        // Sorted by key so the output order is stable from run to run.
        PreferenceManager.getDefaultSharedPreferences(app).all.toSortedMap().forEach { (k, v) -> println("  $k = $v") }
        // Reading nextStartedActivity consumes the recorded intent; it is null when the activity
        // started none.
        val current = shadowOf(activity).nextStartedActivity
        println("== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}")
        if (current != null) println("started: $current")
        texts(activity.window.decorView).forEach { println("  $it") }
        // Only the latest dialog is printed, and only while it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            println("== dialog"); texts(d).forEach { println("  $it") }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
        // Drawn after all steps, so the picture shows the final screen.
        png(activity.window.decorView)
        server.stop()
    }

    /** Copies the files of the given folder into the device's external storage, as a user's files. */
    private fun copyFiles(folder: String) {
        // overwrite = true replaces device files of the same name.
        File(folder).copyRecursively(android.os.Environment.getExternalStorageDirectory(), overwrite = true)
        println("== files: " + android.os.Environment.getExternalStorageDirectory())
    }

    private fun launcher(app: android.app.Application): String {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws NoSuchElementException when the manifest declares no launcher activity
        // for the package.
        return app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name
    }

    /**
     * Alternates 20 ms of real sleep with 20 ms of looper time, so real threads (such as server
     * responses) and the paused main looper both move on; 2 seconds gives about 100 rounds.
     */
    private fun run(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** The clickable view that shows the text (the text itself or the row around it). */
    private fun withText(view: View, text: String): View? = when {
        // A hidden view hides its whole subtree.
        !view.isShown -> null
        // Walks up from the matching TextView, the view itself included, to the first clickable
        // view; null if none is clickable.
        view is TextView && view.text.toString() == text -> generateSequence(view as View) { it.parent as? View }.firstOrNull { it.isClickable }
        // Depth-first in child order; the first match wins.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { withText(view.getChildAt(it), text) }
        else -> null
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        // Buttons and other TextView subclasses count as well; blank texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun png(root: View) {
        try {
            // createBitmap throws for a zero width or height, which lands in the catch below.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start.png")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== picture: ${file.absolutePath}")
        } catch (e: Throwable) {
            // Throwable is caught so that drawing errors only print this line.
            println("== no picture: native graphics cannot draw here ($e)")
        }
    }
}
