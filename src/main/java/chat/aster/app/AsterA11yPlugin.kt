package chat.aster.app

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import android.view.accessibility.AccessibilityManager
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.Locale

/**
 * Bridges the OS text settings (font scale, bold text, contrast, high-contrast
 * text) to the web layer and pins the WebView text zoom to 100%, so the page
 * scales type itself from the reported values.
 *
 * The pin is only applied once the page has called claim() for the current
 * versionCode ('textzoom_claim_vc'); until then the WebView stays unpinned.
 * All work is guarded: failures are logged via mark() and never thrown.
 */
@CapacitorPlugin(name = "AsterA11y")
class AsterA11yPlugin : Plugin() {

    /**
     * Equality drives change detection: a snapshot equal to the one already scripted skips the
     * rescript and the eval, and pinned is a field so a new claim also counts as a change.
     */
    private data class OsText(
        val scale: Double,
        val body: Double,
        val bold: Boolean,
        val contrast: Double?,
        val hct: Boolean?,
        val pinned: Boolean
    )

    private var handler: ScriptHandler? = null
    private var origin: String = ""
    /**
     * The snapshot baked into the current document-start script; it is read and written on the
     * WebView's thread.
     */
    private var scripted: OsText? = null

    override fun load() {
        try {
            val wv = bridge.webView
            val t = read(context)
            scripted = t
            // Pin only after an explicit claim; otherwise the page renders unpinned
            // until it calls claim().
            if (claimed()) pin(wv) else mark("a11y_unclaimed")
            origin = normOrigin(bridge.scheme + "://" + bridge.host)
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                try {
                    handler = WebViewCompat.addDocumentStartJavaScript(wv, script(t), setOf(origin))
                } catch (e: Exception) {
                    mark("a11y_startscript_FAIL ${cls(e)}")
                }
            } else {
                mark("a11y_no_start_script")
            }
            mark("a11y_on body=${num(t.body)} scale=${num(t.scale)}")
        } catch (t: Throwable) {
            mark("a11y_load_FAIL ${cls(t)}")
        }
    }

    override fun handleOnConfigurationChanged(newConfig: Configuration) {
        try {
            // Read from newConfig because the plugin context's resources may still hold the old
            // values; falls back to the plugin context if that fails.
            val cctx = try { context.createConfigurationContext(newConfig) } catch (t: Throwable) { context }
            val t = read(cctx)
            if (t == scripted) return // nothing changed since the last script
            scripted = t
            val wv = bridge.webView
            // The pin is only re-applied here once claimed.
            if (claimed()) pin(wv)
            rescript(wv, t)   // keeps the document-start script current;
            //                   the current document is updated via eval.
            bridge.eval("window.__asterOnOsText&&window.__asterOnOsText(${json(t)})", null)
            mark("a11y_cfg body=${num(t.body)}")
        } catch (t: Throwable) {
            mark("a11y_cfg_FAIL ${cls(t)}")
        }
    }

    @PluginMethod
    fun get(call: PluginCall) {
        try { call.resolve(JSObject(json(read(context)))) }
        catch (t: Throwable) { call.reject("a11y_read_FAIL ${cls(t)}") }
    }

    // Called by the web layer: records the claim for the current versionCode,
    // then pins and re-scripts on the WebView's thread.
    @PluginMethod
    fun claim(call: PluginCall) {
        try {
            val wv = bridge.webView
            // The claim is keyed to versionCode, so after an app update claimed() is false until
            // the page claims again.
            if (!claimed()) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong(K_CLAIM, versionCode()).apply()
                mark("a11y_claim vc=${versionCode()}")
            }
            // apply() updates the in-memory preferences at once, so this read already reports
            // pinned=true.
            val t = read(context)
            // WebView settings and scripts must be touched on its own thread; plugin calls may
            // arrive on another thread.
            wv.post {
                pin(wv)
                if (t != scripted) { scripted = t; rescript(wv, t) }
            }
            call.resolve(JSObject(json(t)))
        } catch (t: Throwable) {
            call.reject("a11y_claim_FAIL ${cls(t)}")
        }
    }

    override fun handleOnDestroy() {
        try { handler?.remove() } catch (t: Throwable) {}
        handler = null
    }

    private fun rescript(wv: WebView, t: OsText) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        try {
            // Cleared before re-adding, so a failed add leaves no handle to an already-removed
            // script.
            handler?.remove()
            handler = null
            handler = WebViewCompat.addDocumentStartJavaScript(wv, script(t), setOf(origin))
        } catch (e: Exception) {
            mark("a11y_rescript_FAIL ${cls(e)}")
        }
    }

    private fun pin(wv: WebView) {
        try { wv.getSettings().setTextZoom(100) }
        catch (t: Throwable) { mark("a11y_textzoom_FAIL ${cls(t)}") }
    }

    /**
     * The -1 default never matches a real versionCode, so a missing key reads as unclaimed.
     */
    private fun claimed(): Boolean = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(K_CLAIM, -1L) == versionCode()
    } catch (t: Throwable) { false }

    /**
     * -2 on failure, which is distinct from the -1 default in claimed().
     */
    private fun versionCode(): Long = try {
        val pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
        if (Build.VERSION.SDK_INT >= 28) pi.getLongVersionCode() else pi.versionCode.toLong()
    } catch (t: Throwable) { -2L }

    private fun read(ctx: Context): OsText {
        val res = ctx.resources
        val cfg = res.configuration
        val dm = res.displayMetrics
        val scale = cfg.fontScale.toDouble()
        // A ratio of sp to dp at body size gives the effective scale; with linear scaling at
        // density 2 and fontScale 1.3, 37.7 / 29 gives 1.3.
        val spPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, BODY_SP, dm)
        val dpPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BODY_SP, dm)
        // Falls back to 1.0 when either size is non-finite or the dp size is not positive.
        val body = if (spPx.isInfinite() || spPx.isNaN() || dpPx.isInfinite() || dpPx.isNaN() || dpPx <= 0f) 1.0 else (spPx / dpPx).toDouble()
        // fontWeightAdjustment exists from API 31; a positive value means bolder text.
        val bold = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && cfg.fontWeightAdjustment != Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED && cfg.fontWeightAdjustment > 0
        val contrast = if (Build.VERSION.SDK_INT >= 34) {
            try { (ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.getContrast()?.toDouble() } catch (t: Throwable) { null }
        } else null
        val hct = if (Build.VERSION.SDK_INT >= API_HCT) {
            try { (ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)?.isHighContrastTextEnabled } catch (t: Throwable) { null }
        } else null
        return OsText(scale, body, bold, contrast, hct, claimed())
    }

    // Numbers use four decimals; non-finite values and missing fields become null.
    private fun json(t: OsText) =
        """{"v":$V,"src":"android","scale":${num(t.scale)},"body":${num(t.body)},"bold":${t.bold},"contrast":${t.contrast?.let(::num) ?: "null"},"hct":${t.hct ?: "null"},"pinned":${t.pinned}}"""

    private fun script(t: OsText) = "window.__asterOsText=${json(t)};"

    /**
     * Locale.US keeps the decimal point as '.', which JSON requires; 1.3 becomes "1.3000".
     */
    private fun num(d: Double): String = if (d.isInfinite() || d.isNaN()) "null" else String.format(Locale.US, "%.4f", d)

    private fun normOrigin(u: String): String = u.trim().trimEnd('/').lowercase(Locale.ROOT)

    private fun cls(t: Throwable) = t::class.java.simpleName

    /**
     * Swallows everything so logging inside a catch block can never throw.
     */
    private fun mark(l: String) { try { YggDiag.mark(context.applicationContext, l) } catch (t: Throwable) {} }

    companion object {
        private const val PREFS = "aster_a11y"
        private const val K_CLAIM = "textzoom_claim_vc"
        private const val V = 1
        private const val BODY_SP = 14.5f          // body text size in sp
        private const val API_HCT = 36
    }
}
