/*
 * Reads a payload front to back, with each call advancing pos. Multi-byte values take the low part
 * first, so bytes 01 02 read as 0x0201.
 */
package com.fenmenex.solostrada.myspin

import kotlin.text.Charsets

/** Lecteur à curseur little-endian sur un charge utile de paquet. */
class Lecteur(private val p: ByteArray) {
    var pos = 0
    val reste get() = p.size - pos
    fun u8() = p[pos++].toInt() and 0xFF
    fun u16(): Int { val a = u8(); val b = u8(); return a or (b shl 8) }
    fun u32(): Long { val a = u16().toLong(); val b = u16().toLong(); return a or (b shl 16) }
    fun chaine(): String {
        val enc = u8(); val n = u16()
        // A string is one encoding byte (2 gives ISO-8859-1, anything else UTF-8), then a 16-bit
        // length in bytes.
        val s = String(p, pos, n, if (enc == 2) Charsets.ISO_8859_1 else Charsets.UTF_8)
        pos += n; return s
    }
    fun octets(n: Int) = p.copyOfRange(pos, pos + n).also { pos += n }
}
