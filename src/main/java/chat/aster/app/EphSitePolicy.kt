package chat.aster.app

import org.json.JSONObject

/**
 * The pure decisions and constants of the ephemeral-site screen: the kill
 * script, the probe pages and their verdict, the navigation guard, ticket
 * parsing, the error page and the profile bookkeeping.
 */
object EphSitePolicy {

    const val DEAD_PROXY = "127.0.0.1:1"
    const val DIR_MAX = 4194304
    const val GENESIS_MAX = 1048576
    const val KEPT_PROFILE = "k"
    const val PROBE_FRAME_MS = 2000L
    const val PROBE_OK = "\"ok\""
    const val PROXY_REFUSED = "ERR_PROXY_CONNECTION_FAILED"
    const val TARGET_MAX = 2048
    const val VISIT_PROFILE = "v"

    /** Window members to delete. */
    val KILL_WINDOW = listOf(
        "RTCPeerConnection", "webkitRTCPeerConnection", "RTCDataChannel",
        "RTCRtpSender", "RTCRtpReceiver", "RTCRtpTransceiver", "RTCIceCandidate",
        "RTCSessionDescription", "RTCDtlsTransport", "RTCIceTransport",
        "RTCSctpTransport", "RTCCertificate", "RTCEncodedAudioFrame",
        "RTCEncodedVideoFrame",
        "WebTransport", "WebSocket", "WebSocketStream", "SharedWorker",
        "PresentationRequest")

    /** Navigator members to delete. */
    val KILL_NAVIGATOR = listOf(
        "mediaDevices", "geolocation", "bluetooth", "usb", "serial",
        "hid", "credentials", "share", "sendBeacon",
        "getUserMedia", "webkitGetUserMedia",
        "serviceWorker")

    /** What the probe looks for in every window it reaches. */
    val PROBE_KEYS = listOf(
        "RTCPeerConnection", "webkitRTCPeerConnection", "RTCDataChannel",
        "RTCIceTransport", "WebTransport", "WebSocket")

    /** One JS array literal listing [names]. */
    private fun jsList(names: List<String>): String =
        names.joinToString(",", "[", "]") { "'$it'" }

    /** Pins the killed members to undefined on the window, its navigator and
     *  navigator prototype, and on every child window reached through the
     *  contentWindow / contentDocument getters of frame elements. */
    val KILL_JS = "(()=>{" +
        "const W=${jsList(KILL_WINDOW)}" +
        ";const N=" +
        "${jsList(KILL_NAVIGATOR)}" +
        ";const d=(o,k)=>{try{Object.defineProperty(o,k,{value:undefined,writable:false," +
        "configurable:false})}catch(e){}};" +
        "const K=w=>{try{if(!w)return;W.forEach(k=>d(w,k));const n=w.navigator;" +
        "if(n){N.forEach(k=>{d(n,k);try{d(Object.getPrototypeOf(n),k)}catch(e){}})}" +
        "['HTMLIFrameElement','HTMLFrameElement','HTMLObjectElement'].forEach(c=>{const p=w[c]&&" +
        "w[c].prototype;if(!p)return;['contentWindow','contentDocument'].forEach(g=>{" +
        "const o=Object.getOwnPropertyDescriptor(p,g);if(!o||!o.get||!o.configurable)return;" +
        "const f=o.get;Object.defineProperty(p,g,{get:function(){const r=f.call(this);try{K(" +
        "g==='contentWindow'?r:r&&r.defaultView)}catch(e){}return r},enumerable:o.enumerable," +
        "configurable:false})})})}catch(e){}};K(window)})();"

    /** Posts `[tag, present probe keys joined by '+']` to the parent window. */
    private val PROBE_REPORT = "function(t){var b=${jsList(PROBE_KEYS)}" +
        ".filter(function(k){return typeof self[k]!=='undefined'}).join('+');" +
        "parent.postMessage([t,b],'*')}"

    /** Members whose presence in the top window counts as a leak rather than a broken probe. */
    val PROBE_WEBRTC = setOf(
        "RTCPeerConnection", "webkitRTCPeerConnection",
        "RTCDataChannel", "RTCIceTransport")

    private val LABEL = Regex("[a-z0-9]([a-z0-9-]*[a-z0-9])?")

    /** Turns off DNS prefetching. */
    val ANSWER_HEADERS = mapOf("X-DNS-Prefetch-Control" to "off")

    /** Request headers let through by [requestHeaders]. */
    private val PASS = listOf("Accept", "Range")

    private val ADDRESSY = Regex("""\d{1,3}(\.\d{1,3}){3}|[0-9A-Fa-f]*:[0-9A-Fa-f]*:|://|\w\.[A-Za-z]{2,}\b""")

    private val HEX64 = Regex("[0-9a-f]{64}")

    private val NONCE = Regex("[0-9a-f]{16}")

    private val ORIGIN = Regex("[0-9a-f]{32}")

    const val NET_MAIN: Int = 0x00
    const val NET_TEST: Int = 0x01

    fun probePath(nonce: String): String = "/.aster-jsprobe-$nonce"

    /** Checks the top window and several kinds of child frames for the probe
     *  keys and leaves the result in `window.__asterProbe`. */
    fun probePage(): String =
        "<!doctype html><html><head><meta charset=\"utf-8\"></head><body><script>(function(){var bad=[],want=0,got=0,K=" +
            jsList(PROBE_KEYS) + ",R=" + PROBE_REPORT +
            ";var chk=function(t,w){try{var l=K.filter(function(k){return typeof w[k]!=='undefined'});if(l.length)bad.push(t+':'+l.join('+'))}catch(e){bad.push(t+':throw')}};var fin=function(){if(window.__asterProbe)return;window.__asterProbe=bad.length?'bad:'+bad.join(','):(got<want?'bad:silent':'ok')};window.addEventListener('message',function(e){if(Array.isArray(e.data)){got++;if(e.data[1])bad.push(e.data[0]+':'+e.data[1]);if(got>=want)fin()}});var add=function(f,p){(p||document.body).appendChild(f);return f},last=function(){return frames[frames.length-1]};chk('top',window);try{var a=add(document.createElement('iframe'));chk('blank',last());chk('blankCw',a.contentWindow)}catch(e){bad.push('blank:throw')}try{add(document.createElement('iframe'));var nd=last().document;nd.body.appendChild(nd.createElement('iframe'));chk('nested',last().frames[0])}catch(e){bad.push('nested:throw')}try{add(document.createElement('iframe'));var od=last().document;od.open();od.write('<p>x</p>');od.close();chk('opened',last())}catch(e){bad.push('opened:throw')}var src=function(t,sb){want++;var f=document.createElement('iframe');if(sb)f.setAttribute('sandbox',sb);f.srcdoc='<script>('+R+')('+JSON.stringify(t)+')<\\/script>';add(f)};src('srcdoc');src('sandbox','allow-scripts');src('sandboxSame','allow-scripts allow-same-origin');want++;var s=document.createElement('iframe');s.src=location.pathname+'?frame';add(s);setTimeout(fin,2000)})()</script></body></html>"

    /** The page loaded into the probe's `?frame` child; it reports itself. */
    fun probeFramePage(): String =
        "<!doctype html><html><head><meta charset=\"utf-8\"></head><body><script>(" + PROBE_REPORT +
            ")('loaded')</script></body></html>"

    /** Reads the probe result; null while the probe has not produced one. */
    fun probeVerdict(js: String?): Probe? {
        if (js == null || js == "null" || js == "undefined") return null
        if (js == PROBE_OK) return Probe.OK
        val s = js.removeSurrounding("\"")
        if (s == js || !s.startsWith("bad:")) return Probe.BROKEN
        val top = s.removePrefix("bad:").split(',').firstOrNull { it.startsWith("top:") }
            ?: return Probe.LEAK
        return if (top.removePrefix("top:").split('+').all { it in PROBE_WEBRTC }) {
            Probe.LEAK
        } else {
            Probe.BROKEN
        }
    }

    /** A host of two or three valid labels whose last label has no digit. */
    fun nameHost(host: String?): Boolean {
        if (host == null) return false
        val labels = host.split('.')
        if (labels.size !in 2..3) return false
        if (!labels.all { it.length <= 63 && LABEL.matches(it) && !it.contains("--") }) return false
        if (labels.last().any { it.isDigit() }) return false
        return host.length <= 253
    }

    /**
     * The path and query [url] asks for when it is `https://[host]`
     * (optionally with `:443`), with the fragment dropped and an empty path
     * read as "/"; `null` for any other authority, a path starting with
     * "//", a target longer than [TARGET_MAX], or any character outside
     * printable ASCII or a backslash.
     */
    fun siteTarget(url: String, host: String): String? {
        val prefix = "https://$host"
        if (!url.regionMatches(0, prefix, 0, prefix.length, ignoreCase = true)) return null
        val rest = url.substring(prefix.length)
        val afterPort = if (rest.startsWith(":443")) rest.substring(4) else rest
        var path = afterPort.substringBefore('#')
        if (path.isEmpty()) path = "/"
        if (path.startsWith("?")) path = "/$path"
        if (!path.startsWith("/") || path.startsWith("//")) return null
        if (path.length > TARGET_MAX) return null
        if (path.any { it.code < 0x21 || it.code > 0x7e || it == '\\' }) return null
        return path
    }

    fun navigationStays(url: String, host: String): Boolean =
        siteTarget(url, host) != null

    /** True when the load failed because the proxy connection was refused. */
    fun probeHeld(errorDescription: String?): Boolean =
        errorDescription?.trim()
            ?.removePrefix("net::") == PROXY_REFUSED

    fun probeUrls(host: String, nonce: String): List<String> = listOf(
        "https://${nonce}.probe.eph.invalid/",
        "https://$host/.aster-probe-$nonce",
    )

    /** The request headers named in [PASS] (case-insensitive), in their original order. */
    fun requestHeaders(h: Map<String, String>?): List<Pair<String, String>> =
        (h ?: emptyMap())
            .filter { (key, _) -> PASS.any { it.equals(key, ignoreCase = true) } }
            .map { (key, value) -> key to value }

    /** Replaces the first parenthesised platform part of [ua] with a generic one. */
    fun reducedUa(ua: String): String {
        val open = ua.indexOf('(')
        val close = ua.indexOf(')', open + 1)
        if (open < 0 || close < 0) return ua
        return ua.substring(0, open) + "(Linux; Android 10; K; wv)" + ua.substring(close + 1)
    }

    /** The network from the first hex byte of the first lane's ctx, if it is [NET_MAIN] or [NET_TEST]. */
    fun ticketNet(ticket: JSONObject): Int? {
        try {
            val ctx = ticket.getJSONArray("lanes").getJSONObject(0).getString("ctx")
            val net = ctx.substring(0, 2).toInt(16)
            if (ctx.length >= 2 && (net == NET_MAIN || net == NET_TEST)) return net
        } catch (e: Throwable) {
        }
        return null
    }

    fun meta(ticketJson: String): Meta? {
        try {
            val ticket = JSONObject(ticketJson)
            val originId = ticket.getString("origin_id")
            val path = ticket.getString("path")
            val net = ticketNet(ticket)
            if (Regex("[0-9a-f]{32}").matches(originId) && path.startsWith("/") && !path.startsWith("//") && net != null) {
                val stringsJson = ticket.optJSONObject("strings")
                val strings = HashMap<String, String>()
                stringsJson?.keys()?.forEach { key -> strings[key] = stringsJson.getString(key) }
                val display = ticket.getString("display")
                val remember = ticket.optBoolean("remember", false)
                return Meta(originId, display, path, remember, strings, net)
            }
        } catch (e: Throwable) {
        }
        return null
    }

    /** True when the entry pin is a bracketed IPv6 address whose first group lies in 0x200..0x3ff. */
    fun entryIsYgg(ticketJson: String): Boolean {
        try {
            val pin = JSONObject(ticketJson).getJSONObject("entry").getString("pin")
            val address = pin.substringAfter("://", "")
                .takeIf { it.startsWith("[") }
                ?.substring(1)
                ?.substringBefore(']')
            val firstGroup = address?.substringBefore(':')?.toIntOrNull(16)
            if (address != null && firstGroup != null && address.contains(':') && firstGroup in 512..1023) {
                return true
            }
        } catch (e: Throwable) {
        }
        return false
    }

    fun title(host: String, net: Int, testNet: String): String =
        if (net == NET_MAIN) host else host + " · " + testNet

    /** The cleaned display name, unless it is empty, equals [host] or looks like an address. */
    fun caption(display: String, host: String): String? {
        val text = cleanDisplay(display).trim()
        return if (text.isNotEmpty() && !text.equals(host, ignoreCase = true) && !ADDRESSY.containsMatchIn(text)) {
            text
        } else {
            null
        }
    }

    /** Drops control and bidi formatting characters and caps the length at 253. */
    fun cleanDisplay(text: String): String =
        text.filter {
            !it.isISOControl() &&
                it !in '\u200e'..'\u200f' &&
                it !in '\u202a'..'\u202e' &&
                it !in '\u2066'..'\u2069'
        }.take(253)

    private fun esc(s: String): String {
        val builder = StringBuilder()
        for (c in s) {
            when (c) {
                '"' -> builder.append("&quot;")
                '<' -> builder.append("&lt;")
                '>' -> builder.append("&gt;")
                '&' -> builder.append("&amp;")
                '\'' -> builder.append("&#39;")
                else -> builder.append(c)
            }
        }
        return builder.toString()
    }

    fun errorPage(title: String, body: String, display: String): String =
        "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" +
            esc(display) +
            "</title><style>body{font:16px/1.5 sans-serif;margin:2em;color:#222;background:#fff}@media(prefers-color-scheme:dark){body{color:#ddd;background:#111}}h1{font-size:1.2em}</style></head><body><h1>" +
            esc(title) + "</h1><p>" + esc(body) + "</p><p><small>" + esc(display) + "</small></p></body></html>"

    fun ownerOk(owner: String?): Boolean = owner != null && HEX64.matches(owner)

    /** Header bytes with version 1 at offset 6 and the genesis length big-endian at 7..10, then genesis, then dir. */
    fun v2Blob(genesis: ByteArray?, dir: ByteArray?): ByteArray? {
        if (genesis == null || dir == null || genesis.isEmpty() || dir.isEmpty() ||
            genesis.size > GENESIS_MAX || dir.size > DIR_MAX
        ) {
            return null
        }
        val blob = ByteArray(genesis.size + 11 + dir.size)
        "ASTPIN".toByteArray(Charsets.US_ASCII).copyInto(blob)
        blob[6] = 1
        val length = genesis.size
        blob[7] = (length ushr 24).toByte()
        blob[8] = (length ushr 16).toByte()
        blob[9] = (length ushr 8).toByte()
        blob[10] = length.toByte()
        genesis.copyInto(blob, 11)
        dir.copyInto(blob, length + 11)
        return blob
    }

    fun avoidOk(avoid: List<String>?): Boolean =
        !avoid.isNullOrEmpty() && avoid.size <= 64 && avoid.all { HEX64.matches(it) }

    fun visitProfile(nonce: String): String {
        require(NONCE.matches(nonce))
        return VISIT_PROFILE + nonce
    }

    fun keptProfile(originId: String): String {
        require(ORIGIN.matches(originId))
        return KEPT_PROFILE + originId
    }

    /** Profiles that may be deleted: every visit profile and every kept profile whose origin is no longer remembered, except [inUse]. */
    fun staleProfiles(all: Collection<String>, rememberedIds: Set<String>, inUse: String?): List<String> =
        all.filter { profile ->
            profile != inUse && (
                (profile.startsWith(VISIT_PROFILE) && NONCE.matches(profile.substring(1))) ||
                    (profile.startsWith(KEPT_PROFILE) && ORIGIN.matches(profile.substring(1)) &&
                        profile.substring(1) !in rememberedIds)
                )
        }

    fun forgetOnEnd(profile: String?, remembered: Boolean): Boolean =
        profile != null && (profile.startsWith(VISIT_PROFILE) || !remembered)

    /** Entries are `originId:owner`; a bare `originId` also counts as remembered. */
    fun remembered(set: Set<String>, originId: String, owner: String): Rem {
        val entries = set.filter { it == originId || it.startsWith("$originId:") }
        return when {
            entries.isEmpty() -> Rem.NO
            "$originId:$owner" in entries -> Rem.YES
            else -> Rem.NEW_OWNER
        }
    }

    fun remember(set: Set<String>, originId: String, owner: String, on: Boolean): Set<String> =
        set.filterNot { it == originId || it.startsWith("$originId:") }.toSet() +
            (if (on) setOf("$originId:$owner") else emptySet())

    fun rememberedIds(set: Set<String>): Set<String> =
        set.map { it.substringBefore(':') }.toSet()

    data class Meta(
        val originId: String,
        val display: String,
        val path: String,
        val remember: Boolean,
        val strings: Map<String, String>,
        val net: Int,
    )

    enum class Probe { OK, LEAK, BROKEN }

    enum class Rem { NO, YES, NEW_OWNER }
}
