/*
 * Reads one framed MySPIN packet from a stream: a fixed 9-byte header whose last four bytes give
 * the payload length, then exactly that many payload bytes. hex formats byte arrays for log lines.
 */
package com.fenmenex.solostrada.myspin

import java.io.DataInputStream
import java.io.IOException

/** Taille fixe de l'entête d'un paquet MySPIN. */
const val TAILLE_ENTETE = 9

/**
 * Lit un paquet complet depuis le flux.
 *
 * Entête (9 octets) : [type: 1 o][drapeaux: 1 o][3 o non lus][longueur: 4 o, petit-boutiste]
 * puis [longueur] octets de payload.
 */
fun lirePaquet(entree: DataInputStream): Paquet {
    val h = ByteArray(TAILLE_ENTETE)
    entree.readFully(h) // lève EOFException si le flux se coupe en cours de lecture
    val type = h[0].toInt() and 0xFF
    val drapeaux = h[1].toInt() and 0xFF
    // The length is little-endian, so bytes 00 01 00 00 in h[5..8] give 256.
    val n = (h[5].toInt() and 0xFF) or
        ((h[6].toInt() and 0xFF) shl 8) or
        ((h[7].toInt() and 0xFF) shl 16) or
        ((h[8].toInt() and 0xFF) shl 24)
    // If the top bit of h[8] is set, n becomes negative. The 64 shl 20 limit caps the payload at
    // 64 MiB.
    if (n < 0 || n > (64 shl 20)) {
        throw IOException("longueur de paquet absurde : $n (type $type)")
    }
    val charge = ByteArray(n)
    entree.readFully(charge)
    return Paquet(type, drapeaux, charge)
}

/** Rendu hexadécimal court d'un ByteArray, pour les messages de journal. */
fun ByteArray.hex(max: Int = 48): String {
    val n = minOf(size, max)
    val sb = StringBuilder(n * 3)
    for (i in 0 until n) sb.append("%02x ".format(this[i]))
    if (size > max) sb.append("… (${size} o)")
    return sb.toString().trimEnd()
}
