package chat.aster.app

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

// Network policy model, its JSON forms for the engine and the UI, and the sealed on-disk store.
object NetConfigStore {

    public const val MODE_STANDARD = "standard"
    public const val MODE_STRICT = "strict"
    public const val MODE_ANY = "any"

    public const val T_NONE = "none"
    public const val T_SOCKS5 = "socks5"
    public const val T_HTTP = "http"
    public const val T_HTTPS = "https"
    public const val T_VLESS = "vless"

    public const val DNS_AUTO = "auto"     // DoH first, then DoT/DoQ/DNSCrypt
    public const val DNS_DOH = "doh"
    public const val DNS_DOQ = "doq"       // DoQ only

    // Keystore / файлы
    public const val KEK_ALIAS = "aster_net_kek"
    public const val CFG_FILE = "net.cfg"
    public const val SEC_FILE = "net.sec"
    public const val LKG_FILE = "net.dns"
    public const val BLOB_VER = 1
    public const val IV_LEN = 12
    public const val TAG_LEN = 16

    // Versioned AAD: a blob sealed for one file does not open as another.
    private val AAD_CFG = "aster-net-cfg-v1".toByteArray(Charsets.UTF_8)
    private val AAD_SEC = "aster-net-sec-v1".toByteArray(Charsets.UTF_8)
    private val AAD_LKG = "aster-net-dns-v1".toByteArray(Charsets.UTF_8)

    // LKG size ceiling: past it we don't store.
    public const val MAX_LKG_BYTES = 16_384

    // Network facts passed into the policy builder; the caller fills them.
    data class NetFacts(val metered: Boolean = false, val privateDns: Boolean = false)

    // strict → 2, any → 3, everything else → 1 (standard).
    public fun modeCode(mode: String): Int = when (mode) {
        MODE_STRICT -> 2; MODE_ANY -> 3; else -> 1
    }

    // Only the three known lowercase values pass; anything else falls back to standard.
    private fun normMode(m: String?): String = when (m) {
        MODE_STRICT, MODE_ANY, MODE_STANDARD -> m
        else -> MODE_STANDARD
    }

    // Policy JSON for the engine: mode, Ygg flags, proxy (with user) and the DNS slice.
    // `lkg` carries cached DNS endpoints; `wipeDns` drops them and marks the DNS slice for wiping.
    @JvmOverloads
    fun policyJson(
        cfg: Config, facts: NetFacts = NetFacts(),
        lkg: String = "", wipeDns: Boolean = false
    ): String {
        val o = JSONObject()
        o.put("mode", normMode(cfg.mode))
        o.put("yggEnabled", cfg.yggEnabled)
        o.put("yggOnly", cfg.yggOnly)
        o.put("proxy", cfg.proxy?.let { proxyJson(it, true) } ?: JSONObject().put("type", T_NONE))
        // With wipeDns the cached endpoints are never sent, even when lkg is non-empty.
        val dns = dnsJson(cfg.dns, facts, if (wipeDns) "" else lkg)
        if (wipeDns) dns.put("wipe", true)
        o.put("dns", dns)
        return o.toString()
    }

    private fun dnsJson(d: Dns, facts: NetFacts, lkg: String): JSONObject {
        val o = JSONObject()
        o.put("mode", normDnsMode(d.mode))
        o.put("providers", JSONArray(d.providers))
        o.put("doq", d.doq)
        o.put("proxyFallback", d.proxyFallback)
        o.put("dnscrypt", d.dnscrypt)
        o.put("dot", d.dot)
        o.put("metered", facts.metered)
        o.put("privateDns", facts.privateDns)
        if (d.custom.isNotEmpty()) {
            val arr = JSONArray()
            // Entries that don't parse are skipped.
            d.custom.forEach { try { arr.put(JSONObject(it)) } catch (_: Exception) {} }
            o.put("custom", arr)
        }
        if (lkg.isNotEmpty()) {
            // A malformed LKG string is omitted rather than failing the whole policy.
            try { o.put("lkg", JSONArray(lkg)) } catch (_: Exception) {}
        }
        return o
    }

    // doq stays doq; anything else (including legacy "system" and "doh") becomes auto.
    fun normDnsMode(m: String): String = if (m == "doq") DNS_DOQ else DNS_AUTO

    // A one-time notice for configs stored with a DNS mode that no longer exists.
    fun dnsMigrationNotice(storeJson: String?): String? {
        val mode = try {
            // optString yields "" for a missing mode, which maps to no notice.
            storeJson?.let { JSONObject(it).optJSONObject("dns")?.optString("mode", "")
                ?.trim()?.lowercase() }
        } catch (_: Exception) { null }
        return when (mode) {
            "system" -> "Системный DNS больше не используется. Имена реле и Ygg-пиров теперь узнаются только по зашифрованным каналам: DoH (Cloudflare, Google, Quad9, AdGuard), а если они не отвечают — DoT, DoQ и DNSCrypt. DNS-сервер провайдера этих имён больше не видит."
            "doh" -> "Режим «только DoH» убран. Если DoH не отвечает, имена реле и Ygg-пиров узнаются также по DoT, DoQ и DNSCrypt."
            else -> null
        }
    }

    // The public JSON for the UI: the proxy user is reduced to a userSet flag.
    // `persisted` tells whether the config reached the disk.
    fun publicJson(cfg: Config, secretSet: Boolean, persisted: Boolean = true): String {
        val o = JSONObject()
        o.put("mode", normMode(cfg.mode))
        o.put("yggEnabled", cfg.yggEnabled)
        o.put("yggOnly", cfg.yggOnly)
        o.put("proxy", cfg.proxy?.let { proxyJson(it, false) } ?: JSONObject().put("type", T_NONE))
        // The UI view carries neither network facts nor cached LKG endpoints.
        o.put("dns", dnsJson(cfg.dns, NetFacts(), ""))
        o.put("secretSet", secretSet)
        o.put("persisted", persisted)
        return o.toString()
    }

    // The stored form is the policy JSON with default facts and no LKG.
    fun toStoreJson(cfg: Config): String = policyJson(cfg)

    private fun proxyJson(p: Proxy, withUser: Boolean): JSONObject =
        JSONObject().apply {
            put("type", p.type); put("host", p.host); put("port", p.port); put("auth", p.auth)
            // The UI only learns whether a user is set, never its value.
            if (withUser) put("user", p.user) else put("userSet", p.user.isNotEmpty())
            put("sni", p.sni)
            // VLESS transport fields; path/wsHost only for ws.
            if (p.type == T_VLESS) {
                put("transport", p.transport)
                if (p.transport == "ws") { put("path", p.path); put("wsHost", p.wsHost) }
            }
        }

    // =======================================================================
    // Model.
    // =======================================================================

    public val DNS_PROVIDERS = listOf("cloudflare", "google", "quad9", "adguard")

    data class Dns(
        val mode: String = DNS_AUTO,                 // auto | doq
        val providers: List<String> = DNS_PROVIDERS,
        val doq: Boolean = true,
        val proxyFallback: Boolean = false,
        val custom: List<String> = emptyList(),      // validated resolver JSONs
        val dnscrypt: Boolean = true,
        val dot: Boolean = true
    )

    data class Proxy(
        val type: String,                            // socks5 | http | https | vless
        val host: String, val port: Int, val auth: Boolean,
        val user: String = "", val sni: String = "",
        // transport stays "tcp" except for vless; path/wsHost matter only for ws.
        val transport: String = "tcp", val path: String = "/", val wsHost: String = ""
    ) {
        // Identity used by needsProbe; auth and transport settings are not part of it.
        val key: String get() = "$type|$host|$port"

        // IPv6 hosts are shown in brackets.
        fun label(): String = "$type " + (if (host.contains(':')) "[$host]" else host) + ":$port"
    }

    data class Config(
        val mode: String,                            // standard | strict | any
        val yggEnabled: Boolean,
        val proxy: Proxy? = null,                    // null = T_NONE
        val dns: Dns = DNS_DEFAULT,
        // Only meaningful with yggEnabled; parseSet rejects yggOnly without it.
        val yggOnly: Boolean = false
    ) {
        val modeCode: Int get() = NetConfigStore.modeCode(mode)
    }

    public val DNS_DEFAULT = Dns()
    public val DEFAULT = Config(MODE_STANDARD, true)

    // =======================================================================
    // Validation.
    // =======================================================================

    private val DNS_PATH_RE = Regex("""^/[A-Za-z0-9_\-./?=&%]{0,128}$""")
    private const val MAX_PROXY_HOST = 255     // host length limit in canonicalHost

    class Reject(msg: String) : Exception(msg)

    private val UUID_RE = Regex("""^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$""")

    fun isUuid(secret: ByteArray?): Boolean {
        if (secret == null) return false
        val s = try { String(secret, Charsets.UTF_8).trim() } catch (_: Exception) { return false }
        return UUID_RE.matches(s)
    }

    // Custom DNS resolvers must be public unicast addresses: Ygg, loopback, private,
    // link-local, CGNAT, multicast and IPv4-mapped IPv6 addresses are denied.
    fun isDeniedDnsIp(host: String): Boolean {
        val v6 = NetFrames.parseIpv6(host)
        if (v6 != null) {
            if (NetFrames.isYggAddr(v6)) return true
            // fe80::/10 (link-local) | fc00::/7 (ULA) | ff00::/8 (multicast).
            val b0 = (v6[0].toInt() and 0xff shl 8) or (v6[1].toInt() and 0xff)
            if ((b0 and 0xffc0) == 0xfe80 || (b0 and 0xfe00) == 0xfc00 ||
                (b0 and 0xff00) == 0xff00) return true
            if (v6.all { it == 0.toByte() }) return true
            // ::1 loopback. The all-zero check above covers the unspecified ::.
            if (v6.take(15).all { it == 0.toByte() } && v6[15] == 1.toByte()) return true  // ::1
            // IPv4-mapped ::ffff:a.b.c.d is denied as a whole.
            return v6.take(10).all { it == 0.toByte() } &&
                v6[10] == 0xff.toByte() && v6[11] == 0xff.toByte()
        }
        // Anything that is neither IPv6 nor IPv4, hostnames included, is denied: custom resolvers
        // must be IP literals.
        if (!NetFrames.isIpv4(host)) return true
        // Relies on isIpv4 having accepted the host, so each dotted part parses as Int.
        val p = host.split('.').map { it.toInt() }
        return p[0] == 0 || p[0] == 10 || p[0] == 127 || p[0] >= 224 ||
            (p[0] == 100 && (p[1] and 0xc0) == 64) ||     // 100.64/10 CGNAT
            (p[0] == 169 && p[1] == 254) ||
            (p[0] == 172 && (p[1] and 0xf0) == 16) ||
            (p[0] == 192 && p[1] == 168)
    }

    // Parses a settings patch against the previous config. Missing fields keep their
    // previous values; invalid ones throw Reject.
    fun parseSet(json: String, prev: Config): SetReq {
        val o = try { JSONObject(json) } catch (_: Exception) { throw Reject("bad json") }
        val mode = o.optString("mode", prev.mode).trim().lowercase()
        if (mode != MODE_STANDARD && mode != MODE_STRICT && mode != MODE_ANY) throw Reject("bad mode")
        // Booleans must be real JSON booleans; null = not given.
        fun optStrictBool(key: String): Boolean? =
            if (!o.has(key)) null else (o.opt(key) as? Boolean) ?: throw Reject("bad $key")
        val yggEnabledIn = optStrictBool("yggEnabled")
        val yggOnlyIn = optStrictBool("yggOnly")
        // An explicit yggOnly=true with no yggEnabled turns Ygg on instead of failing the check
        // below.
        val yggEnabled = yggEnabledIn ?: (yggOnlyIn == true || prev.yggEnabled)
        // Explicitly disabling Ygg also clears an inherited yggOnly. Example: prev {enabled, only}
        // plus patch {yggEnabled:false} gives {false, false} and is not rejected.
        val yggOnly = yggOnlyIn ?: (prev.yggOnly && yggEnabledIn != false)
        if (yggOnly && !yggEnabled) throw Reject("bad yggOnly")
        val rawProxy = o.opt("proxy")
        // JSON null and an absent key both keep the previous proxy; removing it takes
        // {"type":"none"}.
        val proxy = if (rawProxy != null && rawProxy != JSONObject.NULL) {
            if (rawProxy !is JSONObject) throw Reject("bad proxy")
            // Without an explicit user the current proxy's user is kept.
            val keepUser = prev.proxy?.user ?: ""
            validateProxy(rawProxy, keepUser)
        } else prev.proxy
        val dns = dnsFromJson(o.optJSONObject("dns"), prev.dns)
        // confirmUnverified uses optBoolean, so unlike the Ygg flags it is not strictly typed.
        return SetReq(Config(mode, yggEnabled, proxy, dns, yggOnly), o.optBoolean("confirmUnverified", false))
    }

    // Validates one custom resolver and returns it as canonical JSON
    // with the key order proto, ip, port, sni, path.
    public fun validateDnsCustom(o: JSONObject): String {
        val proto = o.optString("proto", "doh").trim().lowercase()
        if (proto != "doh" && proto != "doq") throw Reject("bad dns proto")
        // Bracketed IPv6 like [2001:db8::1] is accepted and stored without brackets.
        val ip = o.optString("ip", "").trim().removePrefix("[").removeSuffix("]")
        if (!NetFrames.isIpv4(ip) && NetFrames.parseIpv6(ip) == null) throw Reject("dns resolver must be an IP literal")
        if (isDeniedDnsIp(ip)) throw Reject("dns resolver denied")
        // Default ports: 853 for doq, 443 for doh.
        val port = o.optInt("port", if (proto == "doq") 853 else 443)
        if (port !in 1..65535) throw Reject("bad dns port")
        val sni0 = o.optString("sni", "").trim()
        // SNI goes through the same host rules as a proxy host, so it is lowercased and limited to
        // 255 characters.
        val sni = if (sni0.isNotEmpty()) canonicalHost(sni0, "bad dns sni") else ""
        val path = o.optString("path", "/dns-query").trim().ifEmpty { "/dns-query" }
        if (!DNS_PATH_RE.matches(path)) throw Reject("bad dns path")
        // IP literals are stored lowercase so the same resolver always gives the same string.
        return JSONObject().put("proto", proto).put("ip", ip.lowercase())
            .put("port", port).put("sni", sni).put("path", path).toString()
    }

    // Merges a DNS patch into prev: fields not given keep their previous values.
    fun dnsFromJson(o: JSONObject?, prev: Dns): Dns {
        if (o == null) return prev
        // Legacy modes such as "system" or "doh" collapse to auto here.
        val mode = normDnsMode(o.optString("mode", prev.mode).trim().lowercase())
        val providers = o.optJSONArray("providers")?.let { arr ->
            (0 until arr.length()).mapNotNull {
                arr.optString(it, "").trim().lowercase().takeIf { s -> s.isNotEmpty() }
            }.filter { it in DNS_PROVIDERS }
        } ?: prev.providers
        val custom = o.optJSONArray("custom")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { e -> validateDnsCustom(e) } }.take(4)
        } ?: prev.custom
        return Dns(
            mode, providers.ifEmpty { DNS_PROVIDERS },
            o.optBoolean("doq", prev.doq),
            o.optBoolean("proxyFallback", prev.proxyFallback),
            custom,
            o.optBoolean("dnscrypt", prev.dnscrypt),
            o.optBoolean("dot", prev.dot)
        )
    }

    // Returns null for type "" or "none".
    fun validateProxy(o: JSONObject, prevUser: String): Proxy? = when (val type = o.optString("type", "none").trim().lowercase()) {
        T_SOCKS5, T_HTTP, T_HTTPS, T_VLESS -> {
            val host = canonicalHost(o.optString("host", ""), "bad proxy host")
            if (isDeniedProxyEndpoint(host)) throw Reject("proxy endpoint denied")
            val port = o.optInt("port", 0).takeIf { it in 1..65535 } ?: throw Reject("bad proxy port")
            // A present but non-string user is rejected; an absent one inherits prevUser.
            val wantUser = if (o.has("user")) o.opt("user") as? String ?: throw Reject("bad proxy user") else prevUser
            // Limit is 255 UTF-8 bytes, not characters, and control characters below 0x20 are
            // refused.
            if (wantUser.toByteArray(Charsets.UTF_8).size > 255 || wantUser.any { it.code < 0x20 }) throw Reject("bad proxy user")
            val sni0 = o.optString("sni", "").trim()
            val sni = if (sni0.isEmpty()) "" else canonicalHost(sni0, "bad proxy sni")
            // auth defaults to whether a user is known, but an explicit false wins for non-VLESS
            // types.
            val useCreds = o.optBoolean("auth", wantUser.isNotEmpty())
            // VLESS always authenticates.
            val auth = type == T_VLESS || useCreds
            // Model defaults: transport="tcp", path="/"; path/wsHost are read only for ws.
            var transport = "tcp"; var path = "/"; var wsHost = ""
            if (type == T_VLESS) {
                transport = o.optString("transport", "tcp").trim().lowercase().ifEmpty { "tcp" }
                if (transport != "tcp" && transport != "ws") throw Reject("bad proxy transport")
                if (transport == "ws") {
                    path = o.optString("path", "/").trim().ifEmpty { "/" }
                    if (!PROXY_PATH_RE.matches(path)) throw Reject("bad proxy path")
                    wsHost = o.optString("wsHost", "").trim().let { if (it.isEmpty()) "" else canonicalHost(it, "bad proxy wsHost") }
                }
            }
            Proxy(type, host, port, auth, wantUser, sni, transport, path, wsHost)
        }
        "", T_NONE -> null
        else -> throw Reject("bad proxy type")
    }

    class SetReq(val cfg: Config, val confirmUnverified: Boolean)

    // Stored JSON → model; null if it doesn't parse or validate.
    fun fromStoreJson(json: String): Config? = try {
        val o = JSONObject(json)
        /**
         * Not lowercased here: stored JSON always went through normMode in policyJson.
         */
        val mode = o.optString("mode", MODE_STANDARD)
        if (mode != MODE_STANDARD && mode != MODE_STRICT && mode != MODE_ANY) null else {
            val proxy = o.optJSONObject("proxy")
            val ygg = o.optBoolean("yggEnabled", true)
            // Missing dns → defaults; yggOnly only together with yggEnabled.
            Config(mode, ygg, proxy?.let { validateProxy(it, "")
            }, dnsFromJson(o.optJSONObject("dns"), DNS_DEFAULT),
                o.optBoolean("yggOnly", false) && ygg)
        }
    } catch (_: Exception) { null }

    private val PROXY_PATH_RE = Regex("""^/[A-Za-z0-9_\-./]{0,128}$""")

    // Lists the changes that loosen the policy, one per line; null if there are none.
    fun loosening(prev: Config, next: Config): String? {
        val out = mutableListOf<String>()
        // Clearing custom resolvers is not reported; only a changed non-empty list is.
        if (next.dns.custom != prev.dns.custom && next.dns.custom.isNotEmpty())
            out += "DNS: свой резолвер (${next.dns.custom.size})"
        if (next.dns.proxyFallback && !prev.dns.proxyFallback)
            out += "DNS: имя прокси может быть разрешено публичным резолвером"
        fun nrm(m: String) = when (m) { MODE_STRICT -> MODE_STRICT; MODE_ANY -> MODE_ANY; else -> MODE_STANDARD }
        val (pm, nm) = nrm(prev.mode) to nrm(next.mode)
        // Listed only when leaving strict or entering any. Example: strict→standard and
        // standard→any are listed, any→standard is not.
        if (pm != nm && (pm == MODE_STRICT || nm == MODE_ANY)) out += "Режим: ${modeRu(pm)} → ${modeRu(nm)}"
        val (pp, np) = prev.proxy to next.proxy
        if (pp != null) when {
            np == null -> out += "Прокси ${pp.label()} будет удалён — трафик пойдёт напрямую"
            // A port-only change is not listed as loosening.
            np.type != pp.type || np.host != pp.host -> out += "Прокси: ${pp.label()} → ${np.label()}"
        }
        return out.joinToString("\n").ifEmpty { null }
    }

    // A probe is needed when strict mode gets a proxy (type, host, port) it didn't already run with.
    fun needsProbe(prev: Config, next: Config): Boolean {
        // Unlike loosening's nrm, anything but strict counts as not strict here.
        fun nrm(m: String) = if (m == MODE_STRICT) MODE_STRICT else MODE_ANY
        if (nrm(next.mode) != MODE_STRICT) return false
        val np = next.proxy ?: return false
        // Compared by key (type|host|port), so changes to auth, user, sni or transport alone never
        // trigger a probe.
        return nrm(prev.mode) != MODE_STRICT || prev.proxy?.key != np.key
    }

    fun dnsModeRu(m: String): String =
        if (normDnsMode(m) == DNS_DOQ) "только DoQ"
        else "авто (DoH; DoT, DoQ и DNSCrypt — если DoH не ответил за 1–3 с)"

    fun modeRu(m: String): String = when (normMode(m)) {   // unknown modes are shown as standard
        MODE_STRICT -> "строгий (только прокси)"
        MODE_ANY -> "прямой разрешён (прокси → напрямую)"
        else -> "стандартный"
    }

    // Trims and lowercases a host; an IPv6 literal may come in brackets and is returned without them.
    public fun canonicalHost(raw: String, err: String): String {
        val s = raw.trim()
        // Length is checked on the bracketed form, so brackets count toward the 255 limit.
        if (s.isEmpty() || s.length > MAX_PROXY_HOST) throw Reject(err)
        val lit = if (s.startsWith("[") && s.endsWith("]")) s.substring(1, s.length - 1) else s
        if (NetFrames.parseIpv6(lit) != null) return lit.lowercase()
        if (lit.length != s.length) throw Reject(err)   // brackets around something that isn't IPv6
        if (NetFrames.isIpv4(s) || NetFrames.isHostname(s)) return s.lowercase()
        throw Reject(err)
    }

    // Denies Ygg, IPv6 multicast, the unspecified address, 0.0.0.0/8 and IPv4 multicast/reserved.
    fun isDeniedProxyEndpoint(host: String): Boolean {
        val v6 = NetFrames.parseIpv6(host)
        if (v6 != null) {
            if (NetFrames.isYggAddr(v6)) return true
            // First byte 0xff is ff00::/8 multicast. `and` binds tighter than `==`.
            if (v6[0].toInt() and 0xff == 0xff) return true
            if (v6.all { it == 0.toByte() }) return true
            return false
        }
        return if (NetFrames.isIpv4(host)) {
            val p0 = host.substringBefore('.').toInt()
            p0 == 0 || p0 >= 224
        } else false
    }

    // =======================================================================
    // Blob format: [version(1) | iv(12) | ciphertext | tag(16)].
    // =======================================================================

    fun encodeBlob(sealed: ByteArray): ByteArray {
        val out = ByteArray(1 + sealed.size)
        out[0] = BLOB_VER.toByte()
        System.arraycopy(sealed, 0, out, 1, sealed.size)
        return out
    }

    fun decodeBlob(b: ByteArray?): ByteArray? {
        // Minimum is 29 bytes (1 + 12 + 16), i.e. an empty plaintext. Any other version byte is
        // treated as unreadable.
        if (b == null || b.size < 1 + IV_LEN + TAG_LEN || b[0].toInt() != BLOB_VER) return null
        return b.copyOfRange(1, b.size)
    }

    interface Sealer {
        @Throws(Exception::class) fun seal(plain: ByteArray, aad: ByteArray): ByteArray   // [iv(12)|ct|tag]
        @Throws(Exception::class) fun open(sealed: ByteArray, aad: ByteArray): ByteArray  // returns plaintext
        fun destroy()
    }

    // Sealed storage of the config, the secret and the DNS LKG cache.
    class Store(private val io: BlobIo, private val sealer: Sealer) {
        fun loadConfig(): Config { return try {
            // A missing or malformed blob returns DEFAULT without touching the Keystore. Any open
            // or parse failure also ends at DEFAULT.
            fromStoreJson(String(sealer.open(decodeBlob(io.read(CFG_FILE)) ?: return DEFAULT, AAD_CFG), Charsets.UTF_8)) ?: DEFAULT
        } catch (_: Exception) { DEFAULT } }

        fun dnsMigrationNotice(): String? = try {
            decodeBlob(io.read(CFG_FILE))?.let { NetConfigStore.dnsMigrationNotice(String(sealer.open(it, AAD_CFG), Charsets.UTF_8)) }
        } catch (_: Exception) { null }

        fun saveConfig(cfg: Config): Boolean = try {
            io.write(CFG_FILE, encodeBlob(sealer.seal(toStoreJson(cfg).toByteArray(Charsets.UTF_8), AAD_CFG)));
            true
        } catch (_: Exception) { false }

        // An empty secret is treated as absent.
        fun loadSecret(): ByteArray? = try {
            val plain = decodeBlob(io.read(SEC_FILE))?.let { sealer.open(it, AAD_SEC) }
            if (plain == null || plain.isEmpty()) null else plain
        } catch (_: Exception) { null }

        // Saving an empty secret deletes the file.
        fun saveSecret(secret: ByteArray): Boolean = try {
            // Both branches fall through to true; only a thrown exception yields false.
            if (secret.isEmpty()) {
                io.delete(SEC_FILE)
            }
            else io.write(SEC_FILE, encodeBlob(sealer.seal(secret, AAD_SEC))); true
        } catch (_: Exception) { false }

        /**
         * Checks only the blob header, so it can be true while loadSecret returns null (wrong key,
         * empty plaintext).
         */
        fun hasSecret(): Boolean = try { io.read(SEC_FILE)?.let { decodeBlob(it) != null } == true } catch (_: Exception) { false }

        fun loadDnsLkg(): String = try {
            val plain = decodeBlob(io.read(LKG_FILE))?.let { sealer.open(it, AAD_LKG) } ?: return ""
            val s = String(plain, Charsets.UTF_8)
            // Only a JSON array within the size limit is accepted.
            if (s.startsWith("[") && s.length <= MAX_LKG_BYTES) s else ""
        } catch (_: Exception) { "" }

        fun saveDnsLkg(json: String): Boolean = try {
            // "" and "[]" both delete the file and count as success. An oversized or non-array
            // value returns false and leaves the existing file as it was.
            if (json.isEmpty() || json == "[]") { io.delete(LKG_FILE); true }
            else if (json.length > MAX_LKG_BYTES || !json.startsWith("[")) false
            else { io.write(LKG_FILE,
                encodeBlob(sealer.seal(json.toByteArray(Charsets.UTF_8), AAD_LKG))); true }
        } catch (_: Exception) { false }

        // Deletes all files, then destroys the key; each step ignores its own failure.
        fun wipe() {
            // Files go before the key, so a failed key deletion still leaves no blobs behind.
            try { io.delete(CFG_FILE) } catch (_: Exception) {}
            try { io.delete(SEC_FILE) } catch (_: Exception) {}
            try { io.delete(LKG_FILE) } catch (_: Exception) {}
            try { sealer.destroy() } catch (_: Exception) {}
        }
    }

    // Throttles LKG writes: at most one check per minGapMs, and writes only when the content changed.
    class LkgSaver(private val minGapMs: Long = 60_000L) {
        private var lastHash: Int? = null
        /**
         * Half of MIN_VALUE keeps lastCheck + minGapMs from overflowing, so the first delayFor
         * returns 0.
         */
        private var lastCheck = Long.MIN_VALUE / 2
        @Synchronized fun delayFor(now: Long): Long =
            maxOf(0L, lastCheck + minGapMs - now)
        @Synchronized fun changed(json: String, now: Long): Boolean {
            // lastCheck advances on every check, even when nothing changed.
            lastCheck = now
            // Only hash codes are compared. lastHash moves only in written, so content checked but
            // not written keeps reporting a change.
            val h = json.hashCode(); val prev = lastHash
            return prev == null || h != prev
        }
        @Synchronized fun written(json: String) { lastHash = json.hashCode() }
    }

    class WipeLatch {
        private var armed = false
        @Synchronized fun arm() { armed = true }
        /**
         * Consumes the flag; restore re-arms it when the consumer could not finish.
         */
        @Synchronized fun take(): Boolean = armed.also { armed = false }
        @Synchronized fun restore() { armed = true }
        // Checks without consuming.
        @Synchronized fun pending(): Boolean = armed
    }

    interface BlobIo {
        @Throws(IOException::class) fun read(name: String): ByteArray?   // null = no file
        @Throws(IOException::class) fun write(name: String, bytes: ByteArray)  // atomic: old or new
        fun delete(name: String)
    }

    // Files in the given directory, written through android.util.AtomicFile.
    class AtomicFileIo(private val dir: File) : BlobIo {
        private fun af(name: String) = AtomicFile(File(dir, name))
        override fun read(name: String): ByteArray? {
            val a = af(name)
            return if (!a.baseFile.exists()) null else a.readFully()
        }
        override fun write(name: String, bytes: ByteArray) {
            val a = af(name)
            val s = a.startWrite()
            // failWrite discards the partial new file and the exception is rethrown, so Store
            // reports false and the old content stays.
            try { s.write(bytes); s.flush(); a.finishWrite(s) } catch (e: Exception) { a.failWrite(s); throw e }
        }
        override fun delete(name: String) { af(name).delete() }
    }

    // AES-256-GCM with a key kept in the Android Keystore.
    class KeystoreSealer(private val alias: String) : Sealer {
        private fun ks(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        private fun key(create: Boolean): SecretKey? {
            val store = ks()
            // An existing key is always reused; a new one would not open blobs sealed earlier.
            if (store.containsAlias(alias)) return store.getKey(alias, null) as SecretKey
            // open passes create=false, so a missing key fails the read instead of minting a key
            // that cannot open the old blob.
            if (!create) return null
            val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            kg.init(KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                // The key must also work while the device is locked.
                .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setUnlockedDeviceRequired(false) }
                .build())
            return kg.generateKey()
        }
        override fun seal(plain: ByteArray, aad: ByteArray): ByteArray {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key(true) ?: throw IllegalStateException("no key"))
            c.updateAAD(aad)
            // With randomized encryption required the provider picks the IV; it must be 12 bytes
            // to match the blob layout.
            val iv = c.iv; check(iv.size == IV_LEN) { "iv" }
            // Result is iv | ciphertext | tag, because GCM doFinal appends the 16-byte tag.
            return iv + c.doFinal(plain)
        }
        override fun open(sealed: ByteArray, aad: ByteArray): ByteArray {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key(false) ?: throw IllegalStateException("no key"),
                GCMParameterSpec(TAG_LEN * 8, sealed, 0, IV_LEN))
            c.updateAAD(aad)
            // Decrypts ciphertext plus tag; a wrong AAD or tampering fails here with an exception.
            return c.doFinal(sealed, IV_LEN, sealed.size - IV_LEN)
        }
        override fun destroy() { try { ks().deleteEntry(alias) } catch (_: Exception) {} }
    }

    @Volatile private var store: Store? = null
    fun store(ctx: Context): Store =
        store ?: synchronized(this) { store ?: Store(
            AtomicFileIo(ctx.applicationContext.filesDir),
            KeystoreSealer(KEK_ALIAS)
        ).also { store = it } }

    fun load(ctx: Context): Config = try { store(ctx).loadConfig() } catch (_: Exception) { DEFAULT }

    // false = the Keystore or the file write failed.
    fun save(ctx: Context, cfg: Config): Boolean =
        try { store(ctx).saveConfig(cfg) } catch (_: Exception) { false }

    // Stops LKG persistence first so nothing is written back, then deletes the stored
    // files and key, then clears the DNS state held in memory.
    fun wipe(ctx: Context) {
        // Turned off first, so an LKG write racing the wipe does not recreate net.dns.
        NetEngine.lkgPersistOff = true
        try { store(ctx).wipe() } catch (_: Exception) {}
        NetEngine.wipeDnsRam(ctx)
    }
}
