/*
 * Part of the libadb-android stand-in: one message of adb's transport, as both ends write and read
 * it. A message is a 24-byte little-endian header (command, two arguments, payload length, byte sum
 * of the payload, command XOR 0xffffffff) followed by the payload.
 */
package io.github.muntashirakon.adb

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Un message du transport d'adb : commande, deux arguments et charge utile. */
internal class AdbMessage(val commande: Int, val arg0: Int, val arg1: Int, val donnees: ByteArray = ByteArray(0)) {

    /** Écrit l'en-tête et la charge utile d'un seul bloc. */
    fun ecrire(sortie: OutputStream) {
        val b = ByteBuffer.allocate(TETE + donnees.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(commande).putInt(arg0).putInt(arg1).putInt(donnees.size)
            .putInt(somme(donnees)).putInt(commande.inv()).put(donnees)
        synchronized(sortie) { sortie.write(b.array()); sortie.flush() }
    }

    companion object {
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val VERSION = 0x01000001
        const val MAX_DONNEES = 1024 * 1024

        /** Types d'AUTH : jeton à signer, signature du jeton. */
        const val AUTH_JETON = 1
        const val AUTH_SIGNATURE = 2

        /** Marque qui ouvre un échange de jumelage. */
        const val PAIR = 0x52494150

        private const val TETE = 24

        private fun somme(d: ByteArray) = d.sumOf { it.toInt() and 0xff }

        /** Lit un message entier ; une tête ou une somme fausse est une IOException. */
        fun lire(entree: InputStream): AdbMessage {
            val d = DataInputStream(entree)
            val tete = ByteArray(TETE).also { d.readFully(it) }
            val b = ByteBuffer.wrap(tete).order(ByteOrder.LITTLE_ENDIAN)
            val commande = b.int
            val arg0 = b.int
            val arg1 = b.int
            val longueur = b.int
            val controle = b.int
            if (b.int != commande.inv() || longueur !in 0..MAX_DONNEES) throw IOException("message adb invalide")
            val donnees = ByteArray(longueur).also { d.readFully(it) }
            if (somme(donnees) != controle) throw IOException("somme du message adb fausse")
            return AdbMessage(commande, arg0, arg1, donnees)
        }
    }
}
