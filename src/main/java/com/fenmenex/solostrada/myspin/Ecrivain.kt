/*
 * Builds one outgoing mySPIN packet, the counterpart of Lecteur and lirePaquet: each writer appends
 * to the payload, low byte first, and returns the writer so calls chain; toBytes puts the 9-byte
 * header (type, flags 0, three zero bytes, little-endian payload length) in front.
 */
package com.fenmenex.solostrada.myspin

import java.io.ByteArrayOutputStream

/** Écrivain little-endian d'un paquet mySPIN de type [type]. */
class Ecrivain(private val type: Int) {
    private val charge = ByteArrayOutputStream()

    fun u8(v: Int): Ecrivain = apply { charge.write(v and 0xFF) }
    fun u16(v: Int): Ecrivain = u8(v).u8(v shr 8)
    fun u32(v: Long): Ecrivain = u16(v.toInt()).u16((v shr 16).toInt())

    /** Chaîne comme la lit [Lecteur.chaine] : encodage 2 (ISO-8859-1), longueur u16, octets. */
    fun chaine(s: String): Ecrivain {
        val b = s.toByteArray(Charsets.ISO_8859_1)
        return u8(2).u16(b.size).octets(b)
    }

    fun octets(b: ByteArray): Ecrivain = apply { charge.write(b, 0, b.size) }

    /** Le paquet complet : entête de [TAILLE_ENTETE] octets, puis la charge. */
    fun toBytes(): ByteArray {
        val n = charge.size()
        val sortie = ByteArrayOutputStream(TAILLE_ENTETE + n)
        sortie.write(type and 0xFF)
        repeat(4) { sortie.write(0) }
        for (i in 0 until 4) sortie.write((n ushr (8 * i)) and 0xFF)
        charge.writeTo(sortie)
        return sortie.toByteArray()
    }
}
