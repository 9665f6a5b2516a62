/*
 * Listens on a UDP port for JSON broadcasts and passes each usable host and TCP port to surMoto.
 * demarrer starts one background thread running boucle, which binds the socket and keeps receiving
 * while actif is true. arreter clears the flag and closes the shared socket, which unblocks
 * receive and ends that thread; the thread closes its socket itself as it ends. The callback runs
 * on the listening thread, not the caller's.
 */
package com.fenmenex.solostrada.myspin

import com.fenmenex.solostrada.Journal
import org.json.JSONObject
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

/**
 * Détecteur MySPIN par broadcast UDP.
 *
 * Cette classe bind le port d'écoute (SO_REUSEADDR, broadcast activé), lit les messages JSON
 * reçus (hostname, port TCP, identification) et invoque [surMoto] dès qu'un message
 * exploitable arrive.
 */
class UdpDetector(
    private val portEcoute: Int = PORT_DEFAUT,
    private val surMoto: (hostname: String, port: Int, identification: JSONObject?) -> Unit,
) {
    /**
     * The caller's thread writes this flag and the listening thread reads it, so it is volatile to
     * make a stop request visible to the loop.
     */
    @Volatile private var actif = false
    @Volatile private var socket: DatagramSocket? = null

    fun demarrer() {
        if (actif) return
        actif = true
        Thread({ boucle() }, "udp-detection").start()
    }

    fun arreter() {
        actif = false
        // Closing the socket makes the blocked receive throw, which is how the loop wakes up to
        // see that actif is false.
        runCatching { socket?.close() }
        socket = null
    }

    private fun boucle() {
        // Closed in the finally, whatever ends the loop: a failed bind, a receive error, or a stop
        // that came before the socket was stored.
        var prise: DatagramSocket? = null
        try {
            // The socket is created unbound so reuseAddress can be set before bind takes the port
            // on all interfaces.
            val s = DatagramSocket(null).apply {
                prise = this
                reuseAddress = true
                broadcast = true
                bind(InetSocketAddress(portEcoute))
            }
            socket = s
            Journal.log("UDP : écoute du broadcast moto sur le port $portEcoute")
            val tampon = ByteArray(2048)
            while (actif) {
                // A new packet is made each time so its length starts at the full 2048 bytes
                // again.
                val paquet = DatagramPacket(tampon, tampon.size)
                s.receive(paquet)
                val texte = String(tampon, 0, paquet.length, Charsets.UTF_8).trimEnd('\u0000')
                Journal.log("UDP ← ${paquet.address.hostAddress}:${paquet.port} " +
                            "(${paquet.length} o) $texte")
                try {
                    val j = JSONObject(texte)
                    // hostname_v6 is used only when hostname is missing or empty. A missing port
                    // defaults to -1, and it fails the check below just as 0 does.
                    val hote = j.optString("hostname").ifEmpty { j.optString("hostname_v6") }
                    val portTcp = j.optInt("port", -1)
                    val ident = j.optJSONObject("identification")
                    if (hote.isNotEmpty() && portTcp > 0) {
                        surMoto(hote, portTcp, ident)
                    } else {
                        Journal.log("UDP : broadcast sans hostname/port exploitables")
                    }
                } catch (e: Exception) {
                    Journal.log("UDP : contenu non JSON (${e.message})")
                }
            }
        } catch (e: IOException) {
            // This also catches the exception caused by arreter closing the socket, which is
            // logged as an error only if the detector is still meant to be running.
            if (actif) Journal.erreur("UDP", e)
        } finally {
            prise?.close()
        }
        Journal.log("UDP : écoute arrêtée")
    }

    companion object {
        const val PORT_DEFAUT = 8158
    }
}
