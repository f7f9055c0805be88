package chat.aster.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Таблица транспорт-связок Yggdrasil. Хостнейм (не IP) по умолчанию
 * используется как sni, если он не задан параметром. split — токен керфинга.
 * Таблица персистится в SharedPreferences "aster-ygg-relays".
 */
object YggRelays {
    data class Entry(val host: String, val port: Int, val key: String, val sni: String, val localPort: Int, val split: String = "")

    private const val PREF = "aster-ygg-relays"
    private const val KEY_TABLE = "table"
    const val BASE_PORT = 18099
    const val MAX_ENTRIES = 32
    private val KEY_RE = Regex("^[0-9a-f]{64}$")

    /** Встроенные дефолты. */
    fun defaultEntries(): List<Entry> = listOf(
        Entry("", 9099, "", "relay.example", BASE_PORT + 0),
        Entry("", 9099, "", "relay.example", BASE_PORT + 1),
        Entry("", 443,  "", "", BASE_PORT + 2),
        Entry("", 443,  "", "", BASE_PORT + 3)
    )

    /**
     * Разобрать таблицу из текста. Каждая строка: host:port, параметры после '?'.
     * Пустые строки и строки с '#' пропускаются. localPort назначается
     * разобранным записям подряд, начиная с BASE_PORT.
     */
    fun parse(text: String?): List<Entry> {
        val out = ArrayList<Entry>()
        var index = 0
        for (line in (text ?: "").split('\n', ',')) {
            if (out.size >= MAX_ENTRIES) break
            val ln = line.trim()
            if (ln.isEmpty() || ln.startsWith("#")) continue
            val entry = parseLine(ln, index + BASE_PORT) ?: continue
            out.add(entry)
            index++
        }
        return out
    }

    fun parseLine(line: String, localPort: Int): Entry? {
        val q = line.indexOf('?')
        val hp = if (q >= 0) line.substring(0, q).trim() else line
        val qs = if (q >= 0) line.substring(q + 1) else ""
        val host: String
        val port: Int
        if (hp.startsWith("[")) {
            val end = hp.indexOf(']'); if (end < 0) return null
            host = hp.substring(1, end)
            val rest = hp.substring(end + 1)
            if (!rest.startsWith(":")) return null
            port = rest.substring(1).toIntOrNull() ?: return null
        } else {
            val idx = hp.lastIndexOf(':'); if (idx < 0) return null
            host = hp.substring(0, idx).trim()
            port = hp.substring(idx + 1).trim().toIntOrNull() ?: return null
        }
        if (host.isEmpty() || port !in 1..65535) return null
        val qmap = qs.split('&').mapNotNull {
            val kv = it.split('=', limit = 2); if (kv.size != 2) null else kv[0].trim().lowercase() to kv[1].trim()
        }.toMap()
        val key = (qmap["key"] ?: "").lowercase()
        if (!KEY_RE.matches(key)) return null
        val sni = (qmap["cert"] ?: "").ifEmpty { qmap["sni"] ?: "" }
        val verifyHost = if (sni.isEmpty() && !isIpLiteral(host)) host else sni
        return Entry(host, port, key, verifyHost, localPort, NetFrames.splitToken(qmap["split"]))
    }

    fun isIpLiteral(h: String): Boolean = h.contains(':') || h.matches(Regex("^[0-9.]+$"))

    /** Строка customPeer-loopback для записи, с токеном прокси, если он задан. */
    fun loopbackLine(e: Entry): String =
        "${e.localPort}?key=${e.key}" +
            (if (YggProxy.proxyToken.isNotEmpty()) "&tok=" + YggProxy.proxyToken else "")

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** Сериализовать таблицу в формат ввода (для prefill редактора). */
    fun serialize(entries: List<Entry>): String = entries.joinToString("\n") {
        val h = if (it.host.contains(':')) "[${it.host}]" else it.host
        // sni не пишется, если он совпадает с хостнеймом (не IP) — parse восстановит его сам.
        val c = if (it.sni.isNotEmpty() && !(it.sni == it.host && !isIpLiteral(it.host))) "&sni=" + it.sni else ""
        val sp = if (it.split.isNotEmpty()) "&split=${it.split}" else ""
        "$h:${it.port}?key=${it.key}$c$sp"
    }

    fun save(ctx: Context, entries: List<Entry>) {
        prefs(ctx).edit().putString(KEY_TABLE, serialize(entries)).apply()
    }

    /** Активная таблица из персиста. */
    fun load(ctx: Context): List<Entry> =
        parse(prefs(ctx).getString(KEY_TABLE, null))
}
