/*
 * Unlocks a local store by wrapping and unwrapping its data key with a Keystore key that requires
 * user authentication. At startup, boot asks the WebView for the saved mode and may show the
 * unlock prompt. promptUnwrap and ensureHwWrap both go through authBoundCipher, which runs the
 * BiometricPrompt and chooses the cipher. Both the unwrap path (finishUnwrap) and the wrap path
 * (the ensureHwWrap callback) unlock the store, zero the key bytes, write a diagnostic mark and
 * try to start the node. Results reach callers only through callbacks, and exceptions are
 * swallowed.
 */
package chat.aster.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.UserNotAuthenticatedException
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.SecureRandom
import javax.crypto.Cipher

/**
 * Биометрическая авторизация локального хранилища.
 * DEK обёрнут KEK'ом из Keystore; hw-blob: 0x01 ‖ iv(12) ‖ зашифрованный DEK.
 * Разблокировка — через BiometricPrompt (BIOMETRIC_STRONG | DEVICE_CREDENTIAL).
 */
object YggAuth {

    /**
     * The availability check and the prompt use the same flags, so a device that passes
     * biometricAvailable can show the prompt as configured.
     */
    private const val AUTH_FLAGS =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun biometricAvailable(ctx: Context): Boolean = try {
        // Returns true only for BIOMETRIC_SUCCESS. Any other status, and any thrown exception,
        // gives false.
        BiometricManager.from(ctx.applicationContext).canAuthenticate(AUTH_FLAGS) ==
                BiometricManager.BIOMETRIC_SUCCESS
    } catch (_: Exception) { false }

    // ---- Boot ------------------------------------------------------------

    /**
     * Если хранилище заблокировано, есть hw-blob и KEK доступен — смотрит режим в WebView
     * и, кроме режима "pass", показывает промпт разблокировки.
     */
    fun boot(activity: FragmentActivity) {
        try {
            val ctx = activity.applicationContext
            // Returns early once the store is unlocked, so calling boot again shows no second
            // prompt.
            if (YggStore.isUnlocked()) return
            // All three must hold: a stored blob, usable authenticators and a true ensureKek.
            // Otherwise boot does nothing and the store stays locked.
            if (YggStore.readHwBlob(ctx) != null && biometricAvailable(ctx) && YggCrypto.ensureKek(ctx)) {
                webVaultMode(activity) { mode ->
                    try {
                        // Only the exact value pass skips the prompt. dev, none and null (any
                        // failure to read the mode) all lead to the unlock prompt.
                        if (mode == "pass") return@webVaultMode
                        // There is no callback here, so the result of a boot-time unlock shows
                        // only in the store state.
                        promptUnwrap(activity, null)
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}
    }

    /** Читает режим из localStorage["aster"] в WebView → "pass"/"dev"/"none"; null при ошибке. */
    private fun webVaultMode(ctx: Context, cb: (String?) -> Unit) {
        try {
            // A context that is not a FragmentActivity gets null at once, which boot treats like a
            // non-pass mode.
            val act = ctx as? FragmentActivity ?: return cb(null)
            // The work is posted to the main looper, so cb runs later from that message rather
            // than during this call.
            Handler(Looper.getMainLooper()).post {
                try {
                    // If the activity is not a MainActivity, or no bridge is returned, cb gets
                    // null.
                    val bridge = (act as? MainActivity)?.bridgeForAuth() ?: return@post cb(null)
                    bridge.eval(
                        "(function(){try{var r=localStorage.getItem(\"aster\");if(!r)return \"none\";var o=JSON.parse(r);return (o&&o.mode===\"pass\")?\"pass\":\"dev\";}catch(e){return \"none\";}})()"
                    ) { v ->
                        try {
                            var s = v
                            // Removes one pair of surrounding double quotes, so the seven
                            // characters "pass" (quotes included) become pass. A null result is
                            // passed on as null.
                            if (s != null && s.length >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
                                s = s.substring(1, s.length - 1)
                            }
                            cb(s)
                        } catch (_: Exception) {
                            cb(null)
                        }
                    }
                } catch (_: Exception) {
                    cb(null)
                }
            }
        } catch (_: Exception) {
            cb(null)
        }
    }

    /** Hardware unwrap. При unlock → onDone(true); на отказ → onDone(false). */
    fun promptUnwrap(activity: FragmentActivity, onDone: ((Boolean) -> Unit)?) {
        try {
            val ctx = activity.applicationContext
            val blob = YggStore.readHwBlob(ctx)
                ?: return onDone?.invoke(false) ?: Unit
            // A blob needs the 0x01 byte plus a 12-byte IV (13 bytes together), followed by at
            // least 16 more bytes. A 28-byte blob, or one starting with 0x02, is rejected without
            // a prompt.
            if (blob.size < 13 + 16 || blob[0] != 0x01.toByte())
                return onDone?.invoke(false) ?: Unit
            // Bytes 1 through 12 are the IV. The wrapped key after them stays in blob and is later
            // handed to finishUnwrap.
            val iv = blob.copyOfRange(1, 13)
            var cipher: Cipher? = null
            try {
                // A cipher prepared here goes to the prompt as a CryptoObject. If it is still
                // null, a new cipher is made after authentication succeeds.
                cipher = YggCrypto.newUnwrapCipher(iv)
            } catch (e: KeyPermanentlyInvalidatedException) {
                // KEK инвалидирован — сносим мёртвую hw-обёртку.
                dropDeadHwWrap(ctx)
                onDone?.invoke(false); return
            } catch (e: UserNotAuthenticatedException) {
                // Ключ требует аутентификации — cipher подготовится после промпта.
            } catch (e: Exception) {
                // Прочий (возможно временный) сбой — KEK и hw-обёртка остаются.
                onDone?.invoke(false); return
            }
            // blob and iv are carried into the prompt callbacks so unwrapping can happen after
            // authentication. false selects the unwrap branch.
            authBoundCipher(activity, ctx, onDone, blob, iv, cipher, false, null)
        } catch (_: Exception) { onDone?.let { try { it(false) } catch (_: Exception) {} } }
    }

    /**
     * Hardware wrap. onAuthed(Cipher) — после успешной аутентификации; onFail — при
     * отмене/ошибке промпта или недоступном KEK.
     */
    fun promptWrap(activity: FragmentActivity, onAuthed: (Cipher) -> Unit,
                   onFail: (() -> Unit)? = null) {
        try {
            val ctx = activity.applicationContext
            var cipher: Cipher? = null
            try {
                // Same three outcomes as in promptUnwrap, but failures go to onFail instead of a
                // Boolean result.
                cipher = YggCrypto.newWrapCipher()
            } catch (e: KeyPermanentlyInvalidatedException) {
                // KEK инвалидирован — промпт не показываем, сносим мёртвую hw-обёртку.
                dropDeadHwWrap(ctx)
                onFail?.let { try { it() } catch (_: Exception) {} }
                return
            } catch (e: UserNotAuthenticatedException) {
                // Ключ требует аутентификации — cipher подготовится после промпта.
            } catch (e: Exception) {
                onFail?.let { try { it() } catch (_: Exception) {} }
                return
            }
            // Wrapping passes no blob, IV or onDone. true selects the wrap branch, which hands the
            // authenticated cipher to onAuthed.
            authBoundCipher(activity, ctx, null, null, null, cipher, true, onAuthed, onFail)
        } catch (e: Exception) { onFail?.let { try { it() } catch (_: Exception) {} } }
    }

    /**
     * Auth-bound cipher:
     *  1) prompt.authenticate(crypto=cipher), если cipher уже подготовлен.
     *  2) onAuthenticationSucceeded: берём cipher из результата, иначе подготовленный,
     *     иначе готовим новый после успеха.
     *  unwrap (cipherForWrap=false): finishUnwrap.
     *  wrap   (cipherForWrap=true):  onWrapAuthed(cipher).
     */
    private fun authBoundCipher(activity: FragmentActivity, appCtx: Context,
                                onDone: ((Boolean) -> Unit)?, blob: ByteArray?,
                                iv: ByteArray?, primed: Cipher?,
                                cipherForWrap: Boolean,
                                onWrapAuthed: ((Cipher) -> Unit)? = null,
                                onWrapFailed: (() -> Unit)? = null) {
        // Общий отказ: wrap → onWrapFailed, unwrap → onDone(false).
        val fail: () -> Unit = {
            if (cipherForWrap) {
                // Exceptions from listeners are caught, so a failing callback cannot escape from
                // the prompt callback.
                onWrapFailed?.let { try { it() } catch (_: Exception) {} }
            } else {
                try { onDone?.invoke(false) } catch (_: Exception) {}
            }
        }
        // DEVICE_CREDENTIAL is among the allowed authenticators, so no negative button is set.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Aster")
            .setSubtitle("Разблокировать локальные данные")
            .setAllowedAuthenticators(AUTH_FLAGS)
            .build()
        // Callbacks run on the activity's main executor. Unwrapping, unlocking, the node start and
        // onDone therefore all run on the main thread.
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                    try {
                        // Cipher order: first the one in the result, then the one prepared before
                        // the prompt, then a new one. A new one may throw
                        // KeyPermanentlyInvalidatedException, which is handled below.
                        val c = r.cryptoObject?.cipher ?: primed ?: primeAfterAuth(cipherForWrap, iv)
                        if (cipherForWrap) {
                            try { onWrapAuthed?.invoke(c) } catch (_: Exception) {}
                        } else {
                            // authBoundCipher is called for unwrap only from promptUnwrap, which
                            // always passes a blob. A null blob is still answered with false.
                            if (blob != null) finishUnwrap(appCtx, blob, c, onDone)
                            else onDone?.invoke(false)
                        }
                    } catch (dead: KeyPermanentlyInvalidatedException) {
                        // KEK инвалидирован — сносим мёртвую hw-обёртку.
                        dropDeadHwWrap(appCtx)
                        fail()
                    } catch (_: Exception) { fail() }
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Every terminal error ends in fail(); the error code is not examined.
                    fail()
                }
                override fun onAuthenticationFailed() {
                    // промпт остаётся открытым — можно повторить
                }
            })
        try {
            // With a prepared cipher, the authentication is bound to that cipher. Without one, it
            // is a plain authentication.
            if (primed != null) {
                prompt.authenticate(info, BiometricPrompt.CryptoObject(primed))
            } else {
                // Без CryptoObject — cipher подготовится после успеха.
                prompt.authenticate(info)
            }
        } catch (_: Exception) { fail() }
    }

    /** Свежий auth-bound cipher, если после успеха cipher'а нет. */
    private fun primeAfterAuth(forWrap: Boolean, iv: ByteArray?): Cipher =
        if (forWrap) YggCrypto.newWrapCipher() else YggCrypto.newUnwrapCipher(iv ?: error("no iv"))

    /** KEK инвалидирован: удаляем hw-blob, KEK и сохранённый уровень. */
    private fun dropDeadHwWrap(appCtx: Context) {
        // Clearing the blob is best effort. The key and the level are deleted even if it fails, so
        // a later ensureHwWrap finds no blob.
        try { YggStore.clearHwWrap(appCtx) } catch (_: Exception) {}
        YggCrypto.deleteKek(); YggCrypto.clearLevel(appCtx)
    }

    private fun finishUnwrap(appCtx: Context, blob: ByteArray, cipher: Cipher,
                             onDone: ((Boolean) -> Unit)?) {
        val dek: ByteArray
        try {
            // If unwrapping or unlocking throws, the result is false and diagnostics and the node
            // start are skipped.
            dek = YggCrypto.unwrapDekHw(blob, cipher)
            YggStore.unlockWithDek(dek)
        } catch (e: Exception) {
            onDone?.let { try { it(false) } catch (_: Exception) {} }; return
        }
        // The plain key bytes are overwritten after unlockWithDek has used them.
        try { dek.fill(0) } catch (_: Exception) {}
        // Диагностика без секретов.
        try {
            // The mark records only the key level, a fixed dek=ok and the self-test result.
            YggDiag.mark(appCtx, "unlock hw key_hw=" + YggCrypto.kekLevel(appCtx) +
                " dek=ok selftest=" + YggCrypto.selfTest())
        } catch (_: Exception) {}
        try {
            // A failed node start does not change the reported success.
            YggNode.startIfReady(appCtx)
        } catch (_: Exception) {}
        onDone?.let { try { it(true) } catch (_: Exception) {} }
    }

    /**
     * Если хранилище заблокировано и hw-blob ещё нет — создаёт новый DEK, оборачивает его
     * cipher'ом после аутентификации и разблокирует хранилище. Иначе onDone(isUnlocked()).
     */
    fun ensureHwWrap(activity: FragmentActivity, onDone: ((Boolean) -> Unit)? = null) {
        try {
            val ctx = activity.applicationContext
            // An already unlocked store counts as success without a prompt.
            if (YggStore.isUnlocked()) return onDone?.invoke(true) ?: Unit
            if (YggStore.readHwBlob(ctx) != null)
                // An existing blob is never replaced here. This branch reports the current state,
                // which was just found to be locked.
                return onDone?.invoke(YggStore.isUnlocked()) ?: Unit
            if (!biometricAvailable(ctx) || !YggCrypto.ensureKek(ctx))
                // Without usable authenticators or a true ensureKek, no prompt is shown and the
                // result is false.
                return onDone?.invoke(false) ?: Unit
            promptWrap(activity, { cipher ->
                val dek = ByteArray(32)
                try {
                    SecureRandom().nextBytes(dek)
                    val wr = YggCrypto.wrapDekHw(dek, cipher)
                    // The blob is written before unlocking, so if the write fails the result is
                    // false and the store is never unlocked with an unsaved key.
                    YggStore.writeHwBlob(ctx, wr)
                    YggStore.unlockWithDek(dek)
                } catch (e: Exception) { onDone?.let { try { it(false) } catch (_: Exception) {} }; return@promptWrap }
                try { dek.fill(0) } catch (_: Exception) {}
                // Диагностика без секретов.
                try { YggDiag.mark(ctx, "wrap hw fresh key_hw=" + YggCrypto.kekLevel(ctx) + " dek=ok") } catch (_: Exception) {}
                try {
                    YggNode.startIfReady(ctx)
                } catch (_: Exception) {}
                // true is reported only after the blob is written and the store is unlocked.
                // Failures in diagnostics or the node start are ignored.
                onDone?.let { try { it(true) } catch (_: Exception) {} }
            }, onFail = { onDone?.let { try { it(false) } catch (_: Exception) {} } })
        } catch (_: Exception) { onDone?.let { try { it(false) } catch (_: Exception) {} } }
    }
}
