/*
 * Test-bench trial of the helper process, run on its own thread for the BANC_SERVEUR broadcast.
 * With adb it first launches the listener through AdbMaison; then it probes the listener, runs one
 * command through it, asks for the services worker's binder and takes each of its readings once,
 * logging every step, and hands the services back.
 */
package com.fenmenex.solostrada.serveur

import com.fenmenex.solostrada.Journal

/**
 * Banc d'essai du serveur : veille, commande, puis services, chaque étape notée au journal.
 */
object BancServeur {

    /** Essaie le serveur ; avec [adb], lance d'abord la veille par le débogage sans fil. */
    fun essayer(adb: Boolean) {
        Thread({
            try {
                if (adb) Journal.log("Banc serveur : lancement par adb : ${AdbMaison.lancerVeille(notifier = false)}")
                if (!ServeurMaison.sonder(prevenir = false)) {
                    Journal.log("Banc serveur : veille ${ServeurMaison.etat.value}")
                    return@Thread
                }
                Journal.log("Banc serveur : commande id : ${ServeurMaison.commande(arrayOf("id")).trim()}")
                val s = ServeurMaison.services("banc") ?: return@Thread Journal.log("Banc serveur : pas de services")
                try {
                    Journal.log("Banc serveur : services v${s.version()}, radio ${s.radio(0)}, " +
                        "instantané ${s.instantane("wlan0")}")
                } finally {
                    ServeurMaison.rendre("banc")
                }
            } catch (e: Exception) {
                Journal.erreur("Banc serveur", e)
            }
        }, "banc-serveur").start()
    }
}
