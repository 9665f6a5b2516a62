/*
 * UdpDetector reading the stand-in motorcycle's announce: the host and TCP port are reported, an
 * announce without a port is not.
 */
package com.fenmenex.solostrada.myspin

import com.fenmenex.solostrada.attendre
import moto.Moto
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class UdpDetectorTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun lAnnonceUdpDonneLHoteEtLePort() {
        val portUdp = DatagramSocket(0).use { it.localPort }
        val annonces = CopyOnWriteArrayList<Pair<String, Int>>()
        val detecteur = UdpDetector(portUdp) { hote, port, _ -> annonces += hote to port }
        detecteur.demarrer()
        val moto = Moto(tmp.newFolder("moto"))
        try {
            // Une annonce sans port n'est pas retenue ; celle de la moto l'est.
            val sansPort = JSONObject().put("hostname", "127.0.0.1").toString().toByteArray()
            attendre("l'annonce de la moto") {
                DatagramSocket().use { it.send(DatagramPacket(sansPort, sansPort.size, InetAddress.getLoopbackAddress(), portUdp)) }
                moto.annoncer(portUdp)
                Thread.sleep(50)
                annonces.isNotEmpty()
            }
            assertTrue(annonces.all { it == "127.0.0.1" to moto.port })
        } finally {
            detecteur.arreter()
            moto.fermer()
        }
    }
}
