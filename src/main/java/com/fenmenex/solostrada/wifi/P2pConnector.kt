package com.fenmenex.solostrada.wifi

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.IntentCompat
import com.fenmenex.solostrada.Journal
import java.net.InetAddress

/**
 * Se connecte automatiquement à la moto : le téléphone devient client
 * d'un groupe Wi-Fi Direct (GO_INTENT=0), en s'authentifiant par un
 * PIN WPS.
 */
class P2pConnector(
    private val ctx: Context,
    private val surConnecte: (groupOwnerAddress: InetAddress, iface: String?) -> Unit,
    private val surPerdu: () -> Unit = {},
) {

    private val manager = ctx.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    private var channel: WifiP2pManager.Channel? = null
    private var receiverRegistered = false
    private val main = Handler(Looper.getMainLooper())

    /** Fréquence du groupe en MHz, renseignée une fois le groupe formé. */
    @Volatile var frequence: Int = 0
        private set

    /** Interface réseau du groupe P2P, renseignée une fois le groupe formé. */
    @Volatile var interfaceReseau: String = ""
        private set

    private var targetName: String? = null
    private var pin: String? = null

    // L'adresse matérielle suffit à reconnaître un pair déjà vu.
    private val seen = mutableSetOf<String>()
    private var connectTriggered = false
    private var connectHandled = false

    /**
     * Prépare le Wi-Fi Direct sans cible ni PIN : si aucun groupe n'est en
     * place, lance une découverte anticipée en attendant le PIN.
     */
    @SuppressLint("MissingPermission")
    fun preparer() {
        this.targetName = null
        this.pin = null
        this.seen.clear()
        this.connectTriggered = false
        this.connectHandled = false
        val ch = openChannel() ?: return

        manager.requestGroupInfo(ch) { group ->
            if (group != null) {
                Journal.log("P2P : groupe « ${group.networkName} » en place, pas de découverte anticipée")
            } else if (this.pin == null) {
                Journal.log("P2P : découverte anticipée, en attendant le PIN")
                discover()
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun connecter(nomAppareil: String, pinWps: String, garderSiMemeMoto: Boolean = false) {
        this.targetName = nomAppareil
        this.pin = pinWps
        this.seen.clear()
        this.connectTriggered = false
        this.connectHandled = false
        val ch = openChannel() ?: return

        // Si un groupe P2P existe déjà, on vérifie d'abord qui en est
        // propriétaire :
        //   - C'est la moto visée et on a le droit de le garder : on le
        //     réutilise s'il est vraiment formé avec une adresse connue.
        //   - Sinon, on quitte le groupe et on part en découverte.
        manager.requestGroupInfo(ch) { group ->
            if (group != null && garderSiMemeMoto) {
                val owner = group.owner?.deviceName
                if (owner == nomAppareil) {
                    // Un groupe qui annonce la moto sans adresse de propriétaire
                    // n'est pas réutilisé : on le quitte et on repart en découverte.
                    manager.requestConnectionInfo(ch) { info ->
                        val goAddress = info?.groupOwnerAddress
                        if (info != null && info.groupFormed && !info.isGroupOwner && goAddress != null) {
                            Journal.log("P2P : groupe « ${group.networkName} » de ${group.owner?.deviceName} déjà en place, session mySPIN en cours : on le garde")
                            connectHandled = true
                            frequence = group.frequency
                            interfaceReseau = group.`interface` ?: ""
                            surConnecte(goAddress, group.`interface`)
                        } else {
                            removeExistingGroupThenDiscover(ch, group.networkName, group.owner?.deviceName)
                        }
                    }
                    return@requestGroupInfo
                }
            }
            if (group != null) {
                removeExistingGroupThenDiscover(ch, group.networkName, group.owner?.deviceName)
            } else {
                discover()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun openChannel(): WifiP2pManager.Channel? {
        // Canal et récepteur sont ouverts à la demande, puis réutilisés
        // tant qu'ils existent.
        if (channel == null) {
            channel = manager.initialize(ctx, Looper.getMainLooper()) {
                Journal.log("P2P : canal perdu")
                channel = null
            }
        }
        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
            }
            ctx.registerReceiver(receiver, filter)
            receiverRegistered = true
        }
        return channel
    }

    @SuppressLint("MissingPermission")
    private fun removeExistingGroupThenDiscover(ch: WifiP2pManager.Channel, networkName: String?, owner: String?) {
        Journal.log("P2P : groupe existant « $networkName » (propriétaire $owner), on le quitte")
        manager.removeGroup(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { discover() }
            override fun onFailure(reason: Int) {
                Journal.log("P2P : removeGroup échec ${raison(reason)}")
                discover()
            }
        })
    }

    fun arreter() {
        main.removeCallbacks(relancer)
        val ch = channel
        if (ch != null) {
            manager.stopPeerDiscovery(ch, null)
            manager.cancelConnect(ch, null)
            manager.removeGroup(ch, null)
        }
        if (receiverRegistered) {
            try { ctx.unregisterReceiver(receiver) } catch (_: Exception) {}
            receiverRegistered = false
        }
        connectTriggered = false
        connectHandled = false
    }

    @SuppressLint("MissingPermission")
    private fun discover() {
        val ch = channel ?: return
        Journal.log("P2P : découverte des pairs, cible « $targetName »")
        manager.discoverPeers(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { Journal.log("P2P : découverte lancée") }
            override fun onFailure(reason: Int) {
                Journal.log("P2P : découverte refusée ${raison(reason)}")
            }
        })
        // Sans PIN (découverte anticipée), on n'examine pas les pairs ici.
        if (pin != null) {
            manager.requestPeers(ch) { peers -> examiner(peers.deviceList) }
        }
        // Filet : si rien n'aboutit en 25 s, on relance la découverte.
        main.removeCallbacks(relancer)
        main.postDelayed(relancer, 25_000)
    }

    private val relancer = Runnable { relancerSiSansSuite() }
    private fun relancerSiSansSuite() {
        // Rien à relancer si la connexion est déjà signalée.
        if (connectHandled) return
        Journal.log("P2P : rien après 25 s, on relance la découverte")
        connectTriggered = false
        discover()
    }

    @SuppressLint("MissingPermission")
    private fun examiner(peers: Collection<WifiP2pDevice>) {
        // Plus rien à examiner une fois la connexion signalée.
        if (connectHandled) return

        // On journalise les appareils détectés jamais vus auparavant, pour
        // diagnostiquer pourquoi la moto n'apparaît pas (autre nom, autre type).
        val nouveaux = peers.filter { seen.add(it.deviceAddress) }
        nouveaux.forEach { d ->
            Journal.log("P2P : pair ${d.deviceName} ${d.deviceAddress} statut=${statut(d.status)} type=${d.primaryDeviceType}")
        }
        val pin = this.pin ?: return  // Pas encore de PIN : découverte anticipée, jamais de connexion auto.
        val cible = targetName ?: return
        // On ne déclenche qu'UNE SEULE connexion à la fois : cette fonction
        // est rappelée à chaque PEERS_CHANGED.
        if (connectTriggered) return

        // Nom exact en priorité, repli sur une recherche souple.
        val target = peers.firstOrNull { it.deviceName == cible }
            ?: peers.firstOrNull { it.deviceName.contains("DUCATI", ignoreCase = true) }
            ?: return
        // Marqué avant connect() pour ne pas en lancer un second pendant la
        // négociation.
        connectTriggered = true

        val ch = channel ?: return
        val cfg = WifiP2pConfig().apply {
            deviceAddress = target.deviceAddress
            groupOwnerIntent = 0          // on reste CLIENT
            wps = WpsInfo().apply {
                setup = WpsInfo.KEYPAD    // PIN saisi côté client
                this.pin = pin
            }
        }
        Journal.log("P2P : connexion à ${target.deviceName} ${target.deviceAddress} avec PIN ********")
        manager.connect(ch, cfg, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { Journal.log("P2P : demande de connexion acceptée par le système, négociation en cours") }
            override fun onFailure(reason: Int) {
                Journal.log("P2P : connect refusé ${raison(reason)}")
                connectTriggered = false
            }
        })
    }

    private val receiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    val state = i.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                    Journal.log("P2P : état Wi-Fi Direct = ${if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) "activé" else "désactivé ($state)"}")
                }
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    val me = IntentCompat.getParcelableExtra(i, WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, WifiP2pDevice::class.java)
                    Journal.log("P2P : ce téléphone = ${me?.deviceName} ${me?.deviceAddress}, statut=${statut(me?.status ?: -1)}")
                }
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    val ch = channel ?: return
                    manager.requestPeers(ch) { peers ->
                        examiner(peers.deviceList)
                    }
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val ch = channel ?: return
                    manager.requestConnectionInfo(ch) { info ->
                        Journal.log("P2P : connexion changée, groupe=${info.groupFormed}, propriétaire=${info.isGroupOwner}, adresse propriétaire=${info.groupOwnerAddress}")
                        if (info.groupFormed && !info.isGroupOwner && info.groupOwnerAddress != null && !connectHandled) {
                            connectHandled = true
                            main.removeCallbacks(relancer)
                            // On récupère l'interface du groupe avant de rappeler
                            // l'appelant.
                            manager.requestGroupInfo(ch) { g ->
                                frequence = g?.frequency ?: 0
                                interfaceReseau = g?.`interface` ?: ""
                                if (g != null) Journal.log("P2P : groupe « ${g.networkName} », interface=${g.`interface`}, propriétaire=${g.owner?.deviceName} ${g.owner?.deviceAddress}, fréquence=${g.frequency}")
                                surConnecte(info.groupOwnerAddress!!, g?.`interface`)
                            }
                        } else if (!info.groupFormed && connectHandled) {
                            Journal.log("P2P : groupe dissous")
                            frequence = 0
                            interfaceReseau = ""
                            connectHandled = false
                            connectTriggered = false
                            // Prévient l'appelant de la perte de la liaison.
                            surPerdu()
                        }
                    }
                }
            }
        }
    }

    private fun statut(s: Int): String = when (s) {
        WifiP2pDevice.AVAILABLE -> "AVAILABLE"
        WifiP2pDevice.INVITED -> "INVITED"
        WifiP2pDevice.CONNECTED -> "CONNECTED"
        WifiP2pDevice.FAILED -> "FAILED"
        WifiP2pDevice.UNAVAILABLE -> "UNAVAILABLE"
        else -> "?$s"
    }

    private fun raison(r: Int): String = when (r) {
        WifiP2pManager.P2P_UNSUPPORTED -> "P2P_UNSUPPORTED"
        WifiP2pManager.ERROR -> "ERROR"
        WifiP2pManager.BUSY -> "BUSY"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "NO_SERVICE_REQUESTS"
        else -> "?$r"
    }
}
