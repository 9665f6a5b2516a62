/*
 * Reads mySPIN packets from a byte stream as the session does: header, little-endian length and
 * payload through lirePaquet, fields through Lecteur, names through Types.
 */
package com.fenmenex.solostrada.myspin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException

class WireTest {
    private fun flux(vararg octets: Int) = DataInputStream(ByteArrayInputStream(ByteArray(octets.size) { octets[it].toByte() }))

    @Test
    fun unPaquetSeLitChampParChamp() {
        // ClientInit : entête 9 octets (longueur 13 petit-boutiste), puis u16 800, u32 480, chaîne UTF-8 "Moto"
        val entree = flux(11, 0, 0, 0, 0, 13, 0, 0, 0,
            0x20, 0x03, 0xE0, 0x01, 0, 0, 1, 4, 0, 'M'.code, 'o'.code, 't'.code, 'o'.code,
            Types.PING, 0, 0, 0, 0, 0, 0, 0, 0)
        val p = lirePaquet(entree)
        assertEquals("ClientInit(13 o)", p.toString())
        val l = Lecteur(p.charge)
        assertEquals(800, l.u16())
        assertEquals(480L, l.u32())
        assertEquals("Moto", l.chaine())
        assertEquals(0, l.reste)
        assertEquals(Types.PING, lirePaquet(entree).type)
        assertEquals("Type200", Types.nom(200))
    }

    @Test
    fun uneLongueurAbsurdeOuUnFluxCoupeSontRefuses() {
        assertThrows(IOException::class.java) { lirePaquet(flux(11, 0, 0, 0, 0, 0, 0, 0, 0x80)) }
        assertThrows(EOFException::class.java) { lirePaquet(flux(11, 0, 0, 0, 0, 4, 0, 0, 0, 1, 2)) }
        assertEquals("01 02 … (3 o)", byteArrayOf(1, 2, 3).hex(2))
    }

    @Test
    fun uneChaineLatin1SeLitSelonSonCodage() {
        assertEquals("é", Lecteur(byteArrayOf(2, 1, 0, 0xE9.toByte())).chaine())
    }
}
