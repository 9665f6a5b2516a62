/*
 * Requests one Wi-Fi access point by SSID and optional WPA2 passphrase, binds the whole process to
 * it once it appears, and reports its gateway and interface when an IPv4 address shows up.
 * connecter first clears any earlier request through arreter, then registers a single callback.
 * That callback's methods share the connecteSignale flag, so success and loss are each reported at
 * most once per request. arreter unregisters the callback and unbinds the process, and it must be
 * called when the connection is no longer wanted.
 */
package com.fenmenex.solostrada.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import com.fenmenex.solostrada.Journal
import java.net.Inet4Address
import java.net.InetAddress

/**
 * Se connecte à un point d'accès dont on connaît SSID + mot de passe, via
 * [WifiNetworkSpecifier] + [ConnectivityManager.requestNetwork].
 *
 * Le mot de passe éventuel est passé comme phrase WPA2. La demande ne requiert pas l'accès à Internet sur ce
 * réseau. [surConnecte] est appelé une fois par demande, dès qu'une adresse IPv4 est attribuée ; [surPerdu]
 * l'est si le réseau est perdu après cela, ou s'il reste injoignable.
 */
class ApConnector(
    ctx: Context,
    private val surConnecte: (passerelle: InetAddress?, interfaceWifi: String?) -> Unit,
    private val surPerdu: () -> Unit = {},
) {
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    // The callback of the pending request, or null when there is none; arreter uses it to know
    // what to unregister.
    private var rappel: ConnectivityManager.NetworkCallback? = null
    // Set once surConnecte has fired for the current request. It blocks repeat notifications and
    // lets onLost report a loss only after a success.
    private var connecteSignale = false

    // Tearing down first keeps at most one callback registered, and resetting the flag lets the
    // new request notify again.
    fun connecter(ssid: String, motDePasse: String) {
        arreter()
        connecteSignale = false

        // An empty password adds no passphrase, so the specifier then describes an open network.
        val spec = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .also { if (motDePasse.isNotEmpty()) it.setWpa2Passphrase(motDePasse) }
            .build()

        // A default NetworkRequest carries the internet capability, so removing it lets an access
        // point without internet access match.
        val demande = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec)
            .build()

        rappel = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(reseau: Network) {
                Journal.log("AP : réseau « $ssid » disponible, processus lié à ce réseau")
                // Lie tout le processus applicatif à ce réseau.
                cm.bindProcessToNetwork(reseau)
            }

            override fun onLinkPropertiesChanged(reseau: Network, liens: LinkProperties) {
                val toutesAdr = liens.linkAddresses.joinToString { it.toString() }
                val passerelle = passerelle(liens)
                Journal.log("AP : interface=${liens.interfaceName}, adresses=[$toutesAdr], passerelle=${passerelle?.hostAddress}, routes=${liens.routes.size}")
                // Ce rappel peut survenir plusieurs fois : on ne notifie qu'une fois par demande, dès qu'une
                // adresse IPv4 est présente.
                if (!connecteSignale && liens.linkAddresses.any { it.address is Inet4Address }) {
                    connecteSignale = true
                    surConnecte(passerelle, liens.interfaceName)
                }
            }

            override fun onLost(reseau: Network) {
                Journal.log("AP : réseau « $ssid » perdu")
                // Undoes the binding from onAvailable, so process traffic falls back to the
                // default network.
                cm.bindProcessToNetwork(null)
                // A loss before any IPv4 address was reported stays silent here.
                if (connecteSignale) {
                    connecteSignale = false
                    surPerdu()
                }
            }

            override fun onUnavailable() {
                Journal.log("AP : réseau « $ssid » injoignable (refusé, absent, ou boîte système non acceptée)")
                // Not guarded by the flag: this fires when the request fails or times out, before
                // any success.
                surPerdu()
            }
        }
        Journal.log("AP : demande de connexion au point d'accès « $ssid » (mot de passe ${if (motDePasse.isEmpty()) "vide" else "de ${motDePasse.length} caractères"})")
        // The last argument is a timeout in milliseconds. If nothing matches within 30 seconds,
        // onUnavailable is called.
        cm.requestNetwork(demande, rappel!!, 30_000)
    }

    /**
     * Détermine l'adresse de la passerelle via laquelle joindre l'AP. On lit, dans l'ordre : l'adresse
     * du serveur DHCP (API 30+), puis la passerelle d'une route par défaut, puis la première passerelle
     * qui n'est pas l'adresse générique.
     */
    private fun passerelle(liens: LinkProperties): InetAddress? {
        // 1) Serveur DHCP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later, a known DHCP server address wins even when a route also names a
            // gateway.
            liens.dhcpServerAddress?.let { return it }
        }
        // 2) Route par défaut avec passerelle explicite.
        liens.routes.firstOrNull { it.isDefaultRoute && it.gateway != null }?.gateway?.let { return it }
        // 3) N'importe quelle route à passerelle non générique.
        return liens.routes.firstOrNull { it.gateway != null && !it.gateway!!.isAnyLocalAddress }?.gateway
    }

    fun arreter() {
        rappel?.let {
            // Errors from unregistering are ignored, so the field is still cleared and the process
            // still unbound.
            try {
                cm.unregisterNetworkCallback(it)
            } catch (e: Exception) {
            }
        }
        rappel = null
        // Runs even with no callback registered, so calling arreter always leaves the process
        // unbound.
        cm.bindProcessToNetwork(null)
    }
}
