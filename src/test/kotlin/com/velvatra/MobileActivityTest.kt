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

@RunWith(RobolectricTestRunner::class)
class MobileActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer.start()

    @After
    fun tearDown() { server.stop(); resetAppState() }

    private fun start(type: String): MobileActivity {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("probe_url", server.url("/generate_204")).commit()
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://localhost/movie.mp4"), type)
        return Robolectric.buildActivity(MobileActivity::class.java, intent).setup().get()
    }

    private fun snackbarText(activity: MobileActivity): String? =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.takeIf { it.isShown }?.text?.toString()

    @Test
    fun playsTheIntentUriAndReportsOfflineThenBackOnline() {
        val activity = start("video/*")
        val widget = activity.findViewById<MxTvPlayerWidget>(R.id.mpw_video_player)!!
        assertEquals("http://localhost/movie.mp4", widget.url)
        assertTrue(widget.isPlaying)
        advance(1000)
        assertNull(snackbarText(activity))

        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val network = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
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
        val widget = start("*/*").findViewById<MxTvPlayerWidget>(R.id.mpw_video_player)!!
        assertTrue(widget.isPlaying)
        controller.pause()
        assertFalse(widget.isPlaying)
    }
}
