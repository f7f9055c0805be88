/*
 * Builds JSON object text in one buffer: each put appends a key and its serialized value, and
 * toString adds the closing brace without changing the buffer, so it may be called more than once.
 * Values recurse through value, with lists becoming arrays and maps becoming nested objects.
 */
package chat.aster.app

import java.util.Locale

/**
 * Minimal JSON object builder. Strings escape control characters and
 * also U+2028 and U+2029, which JavaScript engines may treat as line
 * terminators inside string literals.
 */
internal class Jo {
    private val sb = StringBuilder("{")
    /**
     * Suppresses the comma before the first pair; put("a", 1).put("b", true) gives
     * {"a":1,"b":true}.
     */
    private var first = true
    fun put(k: String, v: Any?): Jo {
        if (!first) sb.append(',')
        first = false
        str(sb, k); sb.append(':'); value(sb, v)
        return this
    }
    override fun toString(): String = "$sb}"

    companion object {
        fun err(code: String): String = Jo().put("error", code).toString()

        private fun str(sb: StringBuilder, s: String) {
            sb.append('"')
            for (ch in s) when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                in '\u0000'..'\u001F', '\u2028', '\u2029' ->
                    sb.append("\\u").append("%04x".format(Locale.ROOT, ch.code))
                else -> sb.append(ch)
            }
            sb.append('"')
        }

        private fun value(sb: StringBuilder, v: Any?) {
            // Unmatched types, such as Double, are written as quoted strings from their toString.
            when (v) {
                null -> sb.append("null")
                is String -> str(sb, v)
                is Boolean, is Int, is Long -> sb.append(v.toString())
                is Jo -> sb.append(v.toString())
                is List<*> -> {
                    sb.append('[')
                    v.forEachIndexed { i, item ->
                        if (i > 0) sb.append(',')
                        value(sb, item)
                    }
                    sb.append(']')
                }
                is Map<*, *> -> {
                    val o = Jo()
                    // Map keys go through toString, so a null key becomes "null".
                    for ((mk, mv) in v) o.put(mk.toString(), mv)
                    sb.append(o.toString())
                }
                else -> str(sb, v.toString())
            }
        }
    }
}
