package chat.aster.app

import android.app.NotificationManager
import android.app.Notification
import com.google.crypto.tink.subtle.X25519
import java.time.Duration
import mailrelay.MailRelay
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Mail watch and notifications, from the page's calls on AsterNet to the relay stand-in and the posted notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MailWatchTest {
    private val relay = MailRelay(X25519.generatePrivateKey())
    private lateinit var host: AppHost
    private val t1 = ByteArray(16) { it.toByte() }
    private val t2 = ByteArray(16) { (it + 100).toByte() }

    @Before fun start() {
        // The slots' dedupe windows outlive a test; each test starts with none shown.
        for (s in listOf(NotifSlot.MSG, NotifSlot.WALLET))
            NotifSlot::class.java.getDeclaredField("lastShown").apply { isAccessible = true }.setLong(s, 0L)
        host = AppHost().start()
    }

    @After fun stop() { MailWatch.wipe(); relay.close() }

    private fun relayJson(key: ByteArray = relay.pub) = JSONObject().put("key", NativeRelease.hex(key))
        .put("watch", NetFrames.b64enc("inbox-1".toByteArray()))
        .put("open", JSONObject().put("host", "localhost").put("port", relay.port))

    private fun config(relays: JSONArray = JSONArray().put(relayJson())) = JSONObject().put("v", 2).put("relays", relays)
        .put("hello", NetFrames.b64enc("hello".toByteArray())).put("expect", NetFrames.b64enc(t1 + t2))
        .put("title", "Aster").put("body", "New mail")

    private fun call(method: String, o: JSONObject = JSONObject()) = host.call("AsterNet", method, o.toString())

    private fun notif(slot: NotifSlot): Notification? =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(slot.tag, slot.id)

    private fun until(ms: Long, ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!ok() && System.currentTimeMillis() < end) { Thread.sleep(50); host.idle() }
        return ok()
    }

    private fun watchOn() {
        assertTrue(call("mailWatchSet", JSONObject().put("config", config())).ok)
        assertTrue(until(60_000) { MailWatch.state == "on" })
    }

    @Test fun hitFromRelayRingsOnceInBackgroundWithPageGone() {
        assertTrue(call("mailWatchSet", JSONObject().put("config", config()).put("live", true).put("doc", "d1")).ok)
        assertEquals("off", call("mailWatchState").data.getString("state"))
        host.controller.pause().stop()
        call("mailWatchPageGone")
        assertTrue(until(60_000) { MailWatch.state == "on" })
        val s = relay.watching.single()
        assertEquals("hello", String(s.hello.copyOf(5)))
        assertEquals("inbox-1", String(s.watch.copyOf(7)))
        assertEquals(1, relay.hit(0, t1))
        assertTrue(until(10_000) { notif(NotifSlot.MSG) != null })
        val n = notif(NotifSlot.MSG)!!
        assertEquals("Aster", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("New mail", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Another expected hit inside the 2-minute window rings nothing new.
        assertEquals(1, relay.hit(1, t2))
        assertFalse(until(1500) { notif(NotifSlot.MSG) !== n })
    }

    @Test fun badConfigIsRefused() {
        val badKey = config(JSONArray().put(relayJson(ByteArray(31))))
        val three = config(JSONArray().put(relayJson()).put(relayJson()).put(relayJson()))
        for (c in listOf(badKey, three)) assertEquals("bad_config", call("mailWatchSet", JSONObject().put("config", c)).code)
        assertEquals("off", call("mailWatchState").data.getString("state"))
    }

    @Test fun wipeStopsWatching() {
        watchOn()
        assertTrue(call("mailWatchWipe").ok)
        assertEquals("off", call("mailWatchState").data.getString("state"))
        assertTrue(until(10_000) { relay.watching.isEmpty() })
    }

    @Test fun scheduleFiresAfterDelayWithoutStacking() {
        call("notifSchedule", JSONObject().put("title", "Aster").put("body", "first").put("delayMs", 2000))
        call("notifSchedule", JSONObject().put("title", "Aster").put("body", "second").put("delayMs", 2000))
        assertNull(notif(NotifSlot.MSG))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals("first", notif(NotifSlot.MSG)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).size())
    }

    @Test fun walletUsesItsOwnSlot() {
        call("notifSchedule", JSONObject().put("title", "Aster").put("body", "mail"))
        val mail = run { host.idle(); notif(NotifSlot.MSG)!! }
        call("notifScheduleWallet", JSONObject().put("title", "Wallet").put("body", "paid"))
        host.idle()
        assertEquals("paid", notif(NotifSlot.WALLET)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertSame(mail, notif(NotifSlot.MSG))
    }
}
