/*
 * Tests the remote configuration flow and its HTTP helper. ConfigManager fetches settings JSON
 * from the URL stored under KEY_CONFIG_URL and keeps it both in memory and in SettingsStore, and
 * MyApplication starts Countly analytics from those settings. The launcher test uses StubServer,
 * while the other tests queue exact responses on a MockWebServer. Background work runs on real
 * threads, so waitFor polls while idling the main looper. tearDown shuts the mock down and calls
 * resetAppState, which drops Koin, Countly and the ConfigManager singleton between tests.
 */
package com.velvatra

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.dorvobex.videoplayer.utils.AsyncRequestTask
import com.dorvobex.videoplayer.utils.ConfigManager
import com.dorvobex.videoplayer.utils.MyApplication
import com.google.gson.Gson
import com.velvatra.stubs.StubServer
import com.velvatra.ui.activities.FileManagerActivity
import core.SettingKey
import core.SettingsStore
import ly.count.android.sdk.Countly
import model.AppSettings
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    /**
     * The cast holds because Robolectric creates the application class declared in the manifest.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val mock = MockWebServer()

    @After
    fun tearDown() { mock.shutdown(); resetAppState() }

    /**
     * Returns true or throws, since waitFor fails the test once its ten seconds run out.
     */
    private fun fetch(): Boolean {
        var handled = false
        ConfigManager.getInstance().fetchRemoteConfig(app) { handled = true }
        waitFor { handled }
        return handled
    }

    @Test
    fun appStartSetsUpItsServices() {
        assertSame(app, MyApplication.instance)
        assertNotNull(GlobalContext.get().get<OkHttpClient>())
        assertEquals("https://config.example/player/gp/v1.json", MyApplication.endpointUrl)
    }

    @Test
    fun launcherFetchesSavesConfigAndStartsAnalytics() {
        val server = StubServer.start()
        try {
            SettingsStore.set(SettingKey.KEY_CONFIG_URL, server.url("/player/gp/v1.json"))
            Robolectric.buildActivity(FileManagerActivity::class.java).setup()
            // Countly needs a key and a server, which come from the fetched config, so this wait
            // also covers the fetch and save.
            waitFor { Countly.sharedInstance().isInitialized }
            val saved = Gson().fromJson(SettingsStore.getSettingsJson(), AppSettings::class.java)
            assertEquals(server.url("/privacy.html"), saved.privacyPolicy)
            assertEquals("local-analytics-key", saved.analyticsKey)
            assertEquals(server.url(""), saved.analyticsServer)
            assertTrue(saved.vastSStatus)
            assertEquals(server.url("/vast/s.xml"), saved.vastS)
            assertTrue(Countly.sharedInstance().consent().getConsent("events"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun errorsReloadStoredSettingsOrLeaveThemUnchanged() {
        SettingsStore.set(SettingKey.KEY_CONFIG_URL, mock.url("/c.json").toString())
        // A 500 must leave the in-memory settings as the very same instance and save nothing.
        mock.enqueue(MockResponse().setResponseCode(500))
        val manager = ConfigManager.getInstance()
        val before = manager.settings
        fetch()
        assertSame(before, manager.settings)
        assertNull(SettingsStore.getSettingsJson())

        SettingsStore.saveSettingsJson(Gson().toJson(AppSettings().apply { privacyPolicy = "stored" }))
        // An empty body falls back to the stored JSON, so the stored privacy policy is read back.
        mock.enqueue(MockResponse().setBody(""))
        fetch()
        assertEquals("stored", manager.settings.privacyPolicy)
        // Unparseable JSON also keeps the stored settings and does not overwrite what is saved.
        mock.enqueue(MockResponse().setBody("not json"))
        fetch()
        assertEquals("stored", manager.settings.privacyPolicy)
        assertTrue(SettingsStore.getSettingsJson()!!.contains("stored"))

        // A valid body replaces both copies, and "vast_ads" set to "none" turns vastSStatus off.
        mock.enqueue(MockResponse().setBody("{\"privacy_policy\":\"new\",\"vast_ads\":\"none\"}"))
        fetch()
        assertEquals("new", manager.settings.privacyPolicy)
        assertFalse(manager.settings.vastSStatus)
        assertTrue(SettingsStore.getSettingsJson()!!.contains("new"))
    }

    @Test
    fun analyticsStartsOnlyWithKeyAndServer() {
        val manager = ConfigManager.getInstance()
        // A key without a server must not start Countly. Once the server is set, with its trailing
        // slash trimmed, the same call does.
        manager.settings = AppSettings().apply { analyticsKey = "key" }
        app.countlySdkInitialize()
        assertFalse(Countly.sharedInstance().isInitialized)
        manager.settings.analyticsServer = mock.url("").toString().trimEnd('/')
        app.countlySdkInitialize()
        assertTrue(Countly.sharedInstance().isInitialized)
    }

    /**
     * Records each callback as a line of text in call order. It sends a fixed X-Token header so
     * the test can read it back from the recorded request.
     */
    private inner class Listener(private val body: RequestBody?) : AsyncRequestTask.RequestListener {
        val events = mutableListOf<String>()
        override fun getHeaders() = hashMapOf("X-Token" to "t1")
        override fun onError(message: String, statusCode: Int) { events.add("error $statusCode $message") }
        override fun onResponse(txt: String) { events.add("response $txt") }
        override fun onStart() { events.add("start") }
        override fun getRequestBody() = body
        override fun onSuccess() { events.add("success") }
    }

    private fun run(type: Int, body: RequestBody? = null, url: String = mock.url("/r").toString()): List<String> {
        val listener = Listener(body)
        AsyncRequestTask(app, type, url, null, listener).execute()
        // The wait ends once a callback after onStart is either success or an error; a response
        // line on its own is not an end state.
        waitFor { listener.events.size > 1 && listener.events.last().let { it == "success" || it.startsWith("error") } }
        return listener.events
    }

    @Test
    fun requestTaskReportsEachOutcome() {
        mock.enqueue(MockResponse().setBody("ok"))
        assertEquals(listOf("start", "response ok", "success"), run(AsyncRequestTask.REQUEST_GET))
        val get = mock.takeRequest()
        assertEquals("GET", get.method)
        assertEquals("t1", get.getHeader("X-Token"))

        mock.enqueue(MockResponse().setBody("done"))
        run(AsyncRequestTask.REQUEST_POST, "a=1".toRequestBody("text/plain".toMediaType()))
        val post = mock.takeRequest()
        assertEquals("POST" to "a=1", post.method to post.body.readUtf8())

        mock.enqueue(MockResponse().setBody(""))
        // An empty 200 body is still an error, reported with status 200.
        assertEquals("error 200 " + app.getString(R.string.error_empty_response), run(AsyncRequestTask.REQUEST_GET).last())
        mock.enqueue(MockResponse().setResponseCode(404).setBody("x"))
        assertEquals("error 404 " + app.getString(R.string.error_something_went_wrong), run(AsyncRequestTask.REQUEST_GET).last())
        // With no active network, a 500 is reported with the no-internet message rather than the
        // generic one used for 404.
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        mock.enqueue(MockResponse().setResponseCode(500))
        assertEquals("error 500 " + app.getString(R.string.error_no_internet), run(AsyncRequestTask.REQUEST_GET).last())
    }
}
