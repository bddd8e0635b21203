/*
 * Checks that NotificationSideChannel's Binder proxy delivers notify, cancel and cancelAll to a
 * local Stub in call order with every argument intact, nulls included, and that NoOpSideChannel
 * accepts the same calls.
 */
package com.velvatra

import android.app.Notification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.notification.NotificationSideChannel

@RunWith(RobolectricTestRunner::class)
class NotificationSideChannelTest {
    private val calls = mutableListOf<String>()
    private val stub = object : NotificationSideChannel.Stub() {
        override fun notify(packageName: String, id: Int, tag: String?, n: Notification?) {
            // Only the ticker text is recorded, as a sign that the Notification made it through
            // the proxy.
            calls.add("notify $packageName $id $tag ${n?.tickerText}")
        }
        override fun cancel(packageName: String, id: Int, tag: String?) { calls.add("cancel $packageName $id $tag") }
        override fun cancelAll(packageName: String) { calls.add("cancelAll $packageName") }
    }

    @After
    fun tearDown() = resetAppState()

    @Test
    fun proxyCarriesEachCallToTheStub() {
        // For a binder in the same process, asInterface gives back the stub itself rather than a
        // proxy.
        assertSame(stub, NotificationSideChannel.Stub.asInterface(stub))
        // Building the proxy directly makes each call go through its transact path.
        val proxy = NotificationSideChannel.Stub.Proxy(stub)
        @Suppress("DEPRECATION")
        proxy.notify("pkg", 7, "tag", Notification().apply { tickerText = "hello" })
        proxy.notify("pkg", 8, null, null)
        proxy.cancel("pkg", 7, "tag")
        proxy.cancelAll("pkg")
        assertEquals(listOf("notify pkg 7 tag hello", "notify pkg 8 null null", "cancel pkg 7 tag", "cancelAll pkg"), calls)
        NotificationSideChannel.NoOpSideChannel().apply { notify("p", 1, "t", null); cancel("p", 1, "t"); cancelAll("p") }
    }
}
