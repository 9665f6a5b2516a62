/*
 * Radio readings taken inside the helper's services worker, where the shell identity may read the
 * controllers' activity counters. The Wi-Fi and Bluetooth energy reports are system APIs, reached by
 * reflection with a proxy listener and a short wait; the Wi-Fi scan results give the neighbours, and
 * /proc/net/dev the interface's packet counters. Each reading is one line of space-separated
 * key=value words, the keys that MesureLiaison reads; a counter that cannot be read is left out.
 */
package com.fenmenex.solostrada.serveur

import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Relevés des radios du téléphone : temps cumulés du Wi-Fi et du Bluetooth, réseaux voisins,
 * compteurs de l'interface réseau.
 */
class SondeRadio(private val ctx: Context) {

    /** Délai d'attente d'un rapport d'activité des contrôleurs. */
    private val delaiMs = 500L

    /**
     * Relevé du bilan : horloge, temps du Wi-Fi, puis les réseaux vus ; avec [frequence] (MHz),
     * les voisins sur ce canal et le plus fort d'entre eux.
     */
    fun relever(frequence: Int): String {
        val v = StringBuilder(horloge()).append(wifi())
        runCatching {
            @Suppress("DEPRECATION", "MissingPermission")
            val vus = ctx.getSystemService(WifiManager::class.java).scanResults.orEmpty()
            v.append(" reseaux=${vus.size}")
            if (frequence > 0) {
                val voisins = vus.filter { it.frequency == frequence }
                v.append(" voisins=${voisins.size}")
                voisins.maxOfOrNull { it.level }?.let { v.append(" voisin_fort=$it") }
            }
            // ScanResult.timestamp compte en µs depuis le démarrage.
            vus.maxOfOrNull { it.timestamp }?.let {
                v.append(" scan_age_s=${(SystemClock.elapsedRealtime() * 1000 - it) / 1_000_000}")
            }
        }
        return v.toString()
    }

    /** Relevé rapide : horloge, temps du Wi-Fi et du Bluetooth, compteurs de [interfaceReseau]. */
    fun instantane(interfaceReseau: String): String =
        horloge() + wifi() + bluetooth() + interfaceLue(interfaceReseau)

    private fun horloge() = "horloge_ms=${SystemClock.elapsedRealtime()}"

    /** Temps cumulés (ms) du contrôleur Wi-Fi. */
    private fun wifi(): String {
        val wm = ctx.getSystemService(WifiManager::class.java) ?: return ""
        val info = rapport(wm, "getWifiActivityEnergyInfoAsync",
            "android.net.wifi.WifiManager\$OnWifiActivityEnergyInfoListener") ?: return ""
        fun lu(m: String) = info.javaClass.getMethod(m).invoke(info)
        return " tx_ms=${lu("getControllerTxDurationMillis")} rx_ms=${lu("getControllerRxDurationMillis")}" +
            " scan_ms=${lu("getControllerScanDurationMillis")} repos_ms=${lu("getControllerIdleDurationMillis")}"
    }

    /** Temps cumulés (ms) du contrôleur Bluetooth. */
    private fun bluetooth(): String {
        val ba = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return ""
        val info = rapport(ba, "requestControllerActivityEnergyInfo",
            "android.bluetooth.BluetoothAdapter\$OnBluetoothActivityEnergyInfoCallback") ?: return ""
        fun lu(m: String) = info.javaClass.getMethod(m).invoke(info)
        return " bt_tx_ms=${lu("getControllerTxTimeMillis")} bt_rx_ms=${lu("getControllerRxTimeMillis")}"
    }

    /**
     * Appelle `methode(Executor, écouteur)` par réflexion et attend le premier rapport ; un code
     * d'erreur, une absence de réponse ou un refus donnent null.
     */
    private fun rapport(cible: Any, methode: String, ecouteur: String): Any? = runCatching {
        val type = Class.forName(ecouteur)
        val recu = ArrayBlockingQueue<Any>(1)
        val proxy = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { p, m, a ->
            when (m.name) {
                "hashCode" -> System.identityHashCode(p)
                "equals" -> p === a?.firstOrNull()
                "toString" -> "SondeRadio"
                else -> { a?.firstOrNull()?.let { recu.offer(it) }; null }
            }
        }
        cible.javaClass.getMethod(methode, Executor::class.java, type).invoke(cible, Executor { it.run() }, proxy)
        recu.poll(delaiMs, TimeUnit.MILLISECONDS)?.takeIf { it !is Int }
    }.getOrNull()

    /**
     * Compteurs de l'interface dans /proc/net/dev : paquets, erreurs et paquets écartés, reçus
     * (colonnes 2 à 4) puis émis (colonnes 10 à 12).
     */
    private fun interfaceLue(nom: String): String {
        if (nom.isEmpty()) return ""
        val c = runCatching { File("/proc/net/dev").readLines() }.getOrDefault(emptyList())
            .firstOrNull { it.substringBefore(':').trim() == nom }
            ?.substringAfter(':')?.trim()?.split(Regex("\\s+"))
            ?.takeIf { it.size >= 12 } ?: return ""
        return " if_rx_p=${c[1]} if_rx_err=${c[2]} if_rx_perdus=${c[3]}" +
            " if_tx_p=${c[9]} if_tx_err=${c[10]} if_tx_perdus=${c[11]}"
    }
}
