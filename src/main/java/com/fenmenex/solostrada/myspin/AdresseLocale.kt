/*
 * Opens the TCP connection to the motorcycle when no socket is handed in. The host comes from the
 * UDP announce: an IPv4 address, a name, or an IPv6 link-local address, which is only reachable
 * through an interface; when it carries no scope, each interface that is up gets a try. Attempts
 * repeat a few times and stop as soon as the caller's enCours turns false.
 */
package com.fenmenex.solostrada.myspin

import com.fenmenex.solostrada.Journal
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket

/** Connexion annulable vers la moto. */
object AdresseLocale {
    private const val DELAI_CONNEXION_MS = 2000
    private const val PAUSE_MS = 1000L
    private const val TENTATIVES = 5

    /**
     * Se connecte à [hote]:[port] ; abandonne avec une IOException quand [enCours] devient faux
     * ou après [TENTATIVES] tours sans succès.
     */
    fun connecter(hote: String, port: Int, enCours: () -> Boolean): Socket {
        var derniere: IOException? = null
        for (tour in 1..TENTATIVES) {
            for (adresse in candidates(hote)) {
                if (!enCours()) throw IOException("connexion à $hote:$port annulée")
                val s = Socket()
                try {
                    s.connect(InetSocketAddress(adresse, port), DELAI_CONNEXION_MS)
                    return s
                } catch (e: IOException) {
                    runCatching { s.close() }
                    derniere = e
                }
            }
            Journal.log("mySPIN : connexion à $hote:$port impossible (tentative $tour, ${derniere?.message})")
            if (tour < TENTATIVES) Thread.sleep(PAUSE_MS)
        }
        throw derniere ?: IOException("aucune adresse pour $hote")
    }

    /** Adresses à essayer : un lien-local IPv6 sans portée en donne une par interface active. */
    private fun candidates(hote: String): List<InetAddress> =
        InetAddress.getAllByName(hote).flatMap { a ->
            if (a !is Inet6Address || !a.isLinkLocalAddress || a.scopeId != 0 || a.scopedInterface != null) listOf(a)
            else NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                // An interface without IPv6 gives no scoped address.
                .mapNotNull { runCatching { Inet6Address.getByAddress(null, a.address, it) }.getOrNull() }
        }
}
