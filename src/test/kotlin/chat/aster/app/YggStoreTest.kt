/*
 * Checks YggStore values against the DEK that unlocks them, YggCrypto's password-wrap document,
 * and the launch path that decides whether to prompt for the hardware-wrapped DEK. Each DEK is
 * DEK_BYTES of SecureRandom. Every test ends with the store locked and the node stopped.
 */
package chat.aster.app

import android.content.Context
import java.security.SecureRandom
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class YggStoreTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private fun dek() = ByteArray(YggCrypto.DEK_BYTES).also { SecureRandom().nextBytes(it) }

    @After fun lock() { YggStore.lock(); YggNode.stopGlobal() }

    @Test fun storeKeepsValuesOnlyForItsKeyAndWipeRemovesItsFiles() {
        YggStore.init(app)
        val d = dek()
        // A write while locked is not kept, so the read falls back to the default.
        YggStore.putString(app, "s", "locked")
        assertEquals("def", YggStore.getString(app, "s", "def"))
        YggStore.unlockWithDek(d)
        YggStore.putString(app, "s", "v"); YggStore.putInt(app, "i", 42); YggStore.putBoolean(app, "b", true)
        assertEquals(Triple("v", 42, true), Triple(YggStore.getString(app, "s", null), YggStore.getInt(app, "i", 0), YggStore.getBoolean(app, "b", false)))
        YggStore.lock()
        // Once locked again, reads return the default.
        assertEquals(0, YggStore.getInt(app, "i", 0))
        // A different DEK sees none of the values written under d. Unlocking with d again brings
        // them back.
        YggStore.unlockWithDek(dek())
        assertEquals("none", YggStore.getString(app, "s", "none"))
        YggStore.lock()
        YggStore.unlockWithDek(d)
        assertEquals("v", YggStore.getString(app, "s", null))

        // Writes one hardware blob and one password document, so wipeNative has files to remove.
        YggStore.writeHwBlob(app, byteArrayOf(1)); YggStore.writePwDoc(app, "{}")
        assertTrue(YggStore.storeFiles(app).any { it.exists() })
        YggStore.wipeNative(app)
        assertTrue(YggStore.storeFiles(app).none { it.exists() })
    }

    @Test fun passwordDocUnwrapsOnlyAsWritten() {
        val d = dek(); val pw = dek()
        val doc = YggCrypto.wrapDekPw(d, pw)
        assertArrayEquals(d, YggCrypto.unwrapDekPw(doc, pw))
        // Changing the v field makes the unwrap fail.
        assertTrue(runCatching { YggCrypto.unwrapDekPw(doc.replace("\"v\":1", "\"v\":2"), pw) }.isFailure)
    }

    @Test fun bootAtLaunchPromptsForTheHardwareWrapUnlessThePageUnlocksByPassword() {
        val host = AppHost().start()
        assertTrue(YggCrypto.ensureKek(app))
        val d = dek()
        // The DEK is wrapped under the hardware KEK, and a value is saved under it before locking.
        YggStore.writeHwBlob(app, YggCrypto.wrapDekHw(d, YggCrypto.newWrapCipher()))
        YggStore.unlockWithDek(d); YggStore.putString(app, "s", "kept"); YggStore.lock()
        // The page keeps its vault mode in its localStorage: "pass" is unlocked by password in the page, with no prompt.
        host.activity.bridge.webView.evaluateJavascript("localStorage.setItem('aster','{\"mode\":\"pass\"}')", null)
        host.relaunch()
        // In pass mode no prompt appears within 3 s.
        assertFalse(idleUntil(3000) { ShadowBiometricPrompt.getCurrentPrompt() != null })
        // With localStorage cleared, the relaunch prompts. Approving it unlocks the store, and the
        // kept value reads back.
        host.activity.bridge.webView.evaluateJavascript("localStorage.clear()", null)
        host.relaunch()
        assertTrue(idleUntil { ShadowBiometricPrompt.getCurrentPrompt() != null })
        assertTrue(host.auth(true))
        assertTrue(idleUntil { YggStore.isUnlocked() })
        assertEquals("kept", YggStore.getString(app, "s", null))
    }
}
