/*
 * Drives MobileActivity under Robolectric with view and share intents of several types, checking
 * which URI its MxTvPlayerWidget plays and how it reacts when the connection goes and comes back.
 * Each test gets its own StubServer. The server's /generate_204 URL is written to the probe_url
 * preference before the activity is built, so the activity's connectivity probe reaches a local
 * server. A lost connection is simulated by clearing the shadow ConnectivityManager's active
 * network. Time moves only through advance, and tearDown stops the server and calls resetAppState.
 */
package com.velvatra

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.velvatra.stubs.StubServer
import com.zenlavo.mxplay.mxvideoplayer.MobileActivity
import hb.xvideoplayer.MxTvPlayerWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MobileActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new server per test, because JUnit builds a new instance of the class for each test
     * method.
     */
    private val server = StubServer.start()

    @After
    fun tearDown() { server.stop(); resetAppState() }

    private fun start(type: String, intent: Intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://localhost/movie.mp4"), type)): ActivityController<MobileActivity> {
        // Committed synchronously before the activity is built, so any read during setup sees this
        // server's URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("probe_url", server.url("/generate_204")).commit()
        return Robolectric.buildActivity(MobileActivity::class.java, intent).setup()
    }

    private fun widget(controller: ActivityController<MobileActivity>) = controller.get().findViewById<MxTvPlayerWidget>(R.id.mpw_video_player)!!

    /**
     * Null when the snackbar text view is missing or not shown, which lets the tests assert that
     * no message is on screen.
     */
    private fun snackbarText(activity: MobileActivity): String? =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.takeIf { it.isShown }?.text?.toString()

    @Test
    fun playsTheIntentUriAndReportsOfflineThenBackOnline() {
        val activity = start("video/*").get()
        val widget = activity.findViewById<MxTvPlayerWidget>(R.id.mpw_video_player)!!
        assertEquals("http://localhost/movie.mp4", widget.url)
        assertTrue(widget.isPlaying)
        advance(1000)
        assertNull(snackbarText(activity))

        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        // Kept before clearing so the same network can be restored later in the test.
        val network = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // The widget is stopped first, so isPlaying being true five seconds later shows that the
        // activity started playback again while reporting offline.
        widget.release()
        advance(5000)
        assertEquals("No Internet Connection", snackbarText(activity))
        assertTrue(widget.isPlaying)

        connectivity.setActiveNetworkInfo(network)
        widget.release()
        advance(5000)
        assertEquals("We are back now!!!", snackbarText(activity))
        advance(1500)
        assertTrue(widget.isPlaying)
        assertNull(snackbarText(activity))
    }

    @Test
    fun otherTypesAreNotPlayedAndPauseReleasesAll() {
        val controller = Robolectric.buildActivity(MobileActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://localhost/a.mp3"), "audio/mpeg")).setup()
        assertNull(controller.get().findViewById<MxTvPlayerWidget>(R.id.mpw_video_player)!!.url)
        val widget = widget(start("*/*"))
        assertTrue(widget.isPlaying)
        controller.pause()
        assertFalse(widget.isPlaying)
    }

    @Test
    fun concreteVideoTypesAndSharedStreamsPlay() {
        assertEquals("http://localhost/movie.mp4", widget(start("video/mp4")).url)
        // A shared stream carries its URI in EXTRA_STREAM instead of the intent data, and that URI
        // is what plays.
        val shared = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/clip.mp4"))
        assertEquals("content://media/clip.mp4", widget(start("video/mp4", shared)).url)
    }

    @Test
    fun pausedScreenChecksTheConnectionAgainOnlyAfterResume() {
        val controller = start("video/*")
        shadowOf(app.getSystemService(ConnectivityManager::class.java)!!).setActiveNetworkInfo(null)
        controller.pause()
        // Six seconds while paused is longer than the five-second waits used above, yet playback
        // must not restart until resume.
        advance(6000)
        assertFalse(widget(controller).isPlaying)
        controller.resume()
        advance(1000)
        assertTrue(widget(controller).isPlaying)
        assertEquals("No Internet Connection", snackbarText(controller.get()))
    }

    @Test
    fun probeGivesUpOnAServerThatNeverAnswers() {
        val activity = start("video/*").get()
        // The socket is bound to a free port, but nothing reads from it or answers, so a probe to
        // it can only end by timing out.
        ServerSocket(0).use { silent ->
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("probe_url", "http://localhost:${silent.localPort}/generate_204").commit()
            var online: Boolean? = null
            // A daemon thread keeps a hung probe from holding the JVM open. join waits at most
            // five seconds, and if the probe has not returned by then, online is still null and
            // the assertion fails.
            thread(isDaemon = true) { online = activity.isNetworkAvailable() }.join(5000)
            assertEquals(false, online)
        }
    }
}
