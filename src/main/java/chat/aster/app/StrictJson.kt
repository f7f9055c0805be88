/*
 * Decodes bytes as UTF-8 that must be valid, then parses the text with a recursive-descent parser
 * that moves one shared cursor. Objects become insertion-ordered maps, arrays become lists,
 * strings are unescaped, true/false/null map to Kotlin values, and numbers become Num. Every
 * rejection throws Bad with a short reason.
 */
package chat.aster.app

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

// Strict JSON parser: rejects malformed UTF-8, trailing data, duplicate keys,
// lone surrogates and nesting deeper than MAX_DEPTH. Numbers keep their raw text.
object StrictJson {
  /**
   * Holds the literal text, so "1.50" stays "1.50" and the caller picks the numeric type and
   * precision.
   */
  class Num(val raw: String)
  class Bad(msg: String) : Exception(msg)
  /**
   * The outermost container is depth 1, so 127 nested levels parse and the 128th throws.
   */
  private const val MAX_DEPTH = 127

  fun parse(bytes: ByteArray): Any? {
    val text = try {
      Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: CharacterCodingException) {
      throw Bad("utf8")
    }
    val parser = P(text)
    val value = parser.value(0)
    parser.ws()
    // Only whitespace may follow the single top-level value; "{} x" throws trailing data.
    if (parser.i != text.length) throw Bad("trailing data")
    return value
  }

  private class P(val t: String) {
    /**
     * Each method starts with i on its first character and leaves i just past what it consumed.
     */
    var i = 0
    fun ws() {
      while (i < t.length && (t[i] == ' ' || t[i] == '\t' || t[i] == '\n' || t[i] == '\r')) i++
    }
    fun value(depth: Int): Any? {
      ws()
      if (i >= t.length) throw Bad("eof")
      return when (t[i]) {
        '{' -> obj(depth + 1)
        '[' -> arr(depth + 1)
        '"' -> str()
        't' -> lit("true", true)
        'f' -> lit("false", false)
        'n' -> lit("null", null)
        else -> num()
      }
    }
    private fun lit(s: String, v: Any?): Any? {
      // Only the literal's own letters are checked; "nullx" passes here and fails later as
      // trailing data or a missing separator.
      if (!t.startsWith(s, i)) throw Bad("value"); i += s.length; return v
    }
    private fun expect(c: Char) {
      if (i >= t.length || t[i] != c) throw Bad("expected $c"); i++
    }
    private fun obj(depth: Int): Map<String, Any?> {
      if (depth > MAX_DEPTH) throw Bad("depth")
      i++; val m = LinkedHashMap<String, Any?>(); ws()
      if (i < t.length && t[i] == '}') { i++; return m }
      while (true) {
        ws(); if (i >= t.length || t[i] != '"') throw Bad("key")
        val k = str(); if (m.containsKey(k)) throw Bad("duplicate key")
        ws(); expect(':'); m[k] = value(depth); ws()
        if (i < t.length && t[i] == ',') { i++; continue }
        expect('}'); return m
      }
    }
    private fun arr(depth: Int): List<Any?> {
      if (depth > MAX_DEPTH) throw Bad("depth")
      i++; val a = ArrayList<Any?>(); ws()
      if (i < t.length && t[i] == ']') { i++; return a }
      while (true) {
        a.add(value(depth)); ws()
        if (i < t.length && t[i] == ',') { i++; continue }
        expect(']'); return a
      }
    }
    private fun hex4(): Int {
      if (i + 4 > t.length) throw Bad("escape")
      var v = 0
      for (n in 0 until 4) {
        val c = t[i + n].code
        // These are the ASCII ranges for '0'-'9', 'a'-'f' and 'A'-'F', giving 0-15; for example
        // "00e9" yields 0xE9.
        val d = if (c in 48..57) c - 48 else if (c in 97..102) c - 87
          else if (c in 65..70) c - 55 else throw Bad("escape")
        v = (v shl 4) or d
      }; i += 4; return v
    }
    private fun str(): String {
      i++; val b = StringBuilder()
      while (i < t.length) {
        val c = t[i++]
        if (c == '"') return b.toString()
        if (c < ' ') throw Bad("control char")
        if (c != '\\') { b.append(c); continue }
        if (i >= t.length) throw Bad("escape")
        when (t[i++]) {
          '"' -> b.append('"'); '\\' -> b.append('\\'); '/' -> b.append('/')
          'b' -> b.append('\b'); 'f' -> b.append('\u000C'); 'n' -> b.append('\n')
          'r' -> b.append('\r'); 't' -> b.append('\t')
          'u' -> {
            val h = hex4()
            if (h in 0xDC00..0xDFFF) throw Bad("lone low surrogate")
            if (h in 0xD800..0xDBFF) {
              if (i + 1 >= t.length || t[i] != '\\' || t[i + 1] != 'u') throw Bad("lone high surrogate")
              i += 2; val low = hex4()
              if (low !in 0xDC00..0xDFFF) throw Bad("lone high surrogate")
              b.append(h.toChar()); b.append(low.toChar())
            } else b.append(h.toChar())
          }
          else -> throw Bad("escape")
        }
      }
      throw Bad("eof in string")
    }
    private fun digits() {
      val start = i
      while (i < t.length && t[i] in '0'..'9') i++
      if (i == start) throw Bad("number")
    }
    private fun num(): Num {
      val start = i
      if (i < t.length && t[i] == '-') i++
      if (i < t.length && t[i] == '0') i++
      else if (i < t.length && t[i] in '1'..'9') digits()
      else throw Bad("value")
      if (i < t.length && t[i] == '.') { i++; digits() }
      if (i < t.length && (t[i] == 'e' || t[i] == 'E')) {
        i++; if (i < t.length && (t[i] == '+' || t[i] == '-')) i++; digits()
      }
      val raw = t.substring(start, i)
      // Text such as "1e400" is well formed but converts to Infinity, so it is rejected even
      // though only the raw text is kept.
      val d = raw.toDouble(); if (d.isInfinite() || d.isNaN()) throw Bad("number range")
      return Num(raw)
    }
  }
}
