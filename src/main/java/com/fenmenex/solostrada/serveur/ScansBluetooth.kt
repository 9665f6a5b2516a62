/*
 * Removes or restores the Bluetooth scan permission for the navigator packages, and puts the
 * Bluetooth scan of PAQUET_GOOGLE to sleep or wakes it, by sending pm and appops commands through
 * ServeurMaison. Both actions run as jobs on one worker thread. They record in the same
 * preferences file what they actually changed. Whether a change worked is judged by reading the
 * state back, not by the command output. The results are published through the StateFlows etats,
 * sansServeur and googleEndormi.
 */
package com.fenmenex.solostrada.serveur

import android.content.Context
import android.content.pm.PackageManager
import com.fenmenex.solostrada.Journal
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Retire ou rend la permission de scanner le Bluetooth aux navigateurs (Waze et
 * Google Maps), et met en sommeil ou rend le scan Bluetooth des services Google,
 * via le serveur maison.
 */
object ScansBluetooth {
    const val PAQUET_GOOGLE = "com.google.android.gms"

    /** Paquets des navigateurs concernés. */
    val PAQUETS = listOf("com.waze", "com.google.android.apps.maps")

    /**
     * One preferences file holds both the set of revoked packages and the Google sleep flag.
     */
    private const val PREFS = "scans"

    /** Mémorise la mise en sommeil du scan des services Google (faux par défaut). */
    private const val CLE_GOOGLE = "google_endormi"

    private const val PERMISSION = "android.permission.BLUETOOTH_SCAN"

    /** Paquets dont on a retiré le scan Bluetooth, mémorisés pour les restituer. */
    private const val CLE_RETIRES = "retires"

    data class Etat(val paquet: String, val nom: String, val scanne: Boolean)

    /**
     * A single thread runs every job from appliquer and sommeilGoogle in order, so the
     * read-modify-write of the preferences never overlaps. The 10 s pause in sommeilGoogle also
     * holds back any job queued behind it.
     */
    private val travail: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "scans-bt") }

    /**
     * Stays empty until rafraichir runs. It lists only the PAQUETS entries that are installed.
     */
    val etats = MutableStateFlow<List<Etat>>(emptyList())

    /**
     * Vrai si le serveur maison n'a pas pu être joint alors qu'il y avait des scans
     * à couper ou à rendre : ceux-ci sont alors restés inchangés.
     */
    val sansServeur = MutableStateFlow(false)

    /** Vrai si les scans Bluetooth des services Google sont actuellement en sommeil. */
    val googleEndormi = MutableStateFlow(false)

    /**
     * Runs on the caller's thread. A package whose getApplicationInfo throws is skipped, so it is
     * never targeted when cutting. The scanne field mirrors checkPermission at that moment.
     */
    fun rafraichir(ctx: Context) {
        val pm = ctx.packageManager
        etats.value = PAQUETS.mapNotNull { pkg ->
            val info = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: return@mapNotNull null
            Etat(pkg, pm.getApplicationLabel(info).toString(), pm.checkPermission(PERMISSION, pkg) == PackageManager.PERMISSION_GRANTED)
        }
    }

    /**
     * Retire (`couper` = vrai) ou rend la permission de scanner le Bluetooth aux
     * deux navigateurs, via le serveur maison.
     *
     * Ne rend que ce que CET objet a lui-même retiré : le scan que l'utilisateur
     * aurait refusé à la main dans Android n'est jamais touché. Ça revient à ne
     * mémoriser que les paquets dont le scan était allumé et a bien été retiré.
     */
    fun appliquer(ctx: Context, couper: Boolean, raison: String) {
        travail.execute {
            // The application context is captured, so the queued job does not keep the caller's
            // context alive.
            val app = ctx.applicationContext
            runCatching {
                rafraichir(app)
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // The set is copied because a set returned by SharedPreferences must not be
                // modified in place.
                val retires = (prefs.getStringSet(CLE_RETIRES, emptySet()) ?: emptySet()).toMutableSet()

                // Cutting targets the packages that currently have the permission. For example, if
                // both are installed and only maps is granted, cibles is [maps]. Restoring ignores
                // etats and uses only the remembered set.
                val cibles = if (couper) etats.value.filter { it.scanne }.map { it.paquet }
                             else retires.toList()
                if (cibles.isEmpty()) {
                    sansServeur.value = false
                    // Rien à faire ; pas de journal pour la raison « moto ».
                    if (raison != "moto")
                        Journal.log("Scans Bluetooth : rien à ${if (couper) "couper" else "rendre"} ($raison)")
                    return@execute
                }
                // The server is probed only once there is real work, so an empty target list never
                // reports sansServeur.
                if (!ServeurMaison.sonder()) {
                    // Serveur injoignable : rien n'est modifié.
                    sansServeur.value = true
                    Journal.log("Scans Bluetooth : serveur maison absent, ${cibles.joinToString()} inchangé ($raison)")
                    return@execute
                }
                sansServeur.value = false

                for (paquet in cibles) {
                    // The command outputs are kept only for the log line. They play no part in
                    // deciding success.
                    val sortie = if (couper) listOf(
                            ServeurMaison.commande(arrayOf("pm", "revoke", paquet, PERMISSION)),
                            ServeurMaison.commande(arrayOf("pm", "set-permission-flags", paquet, PERMISSION,
                                "user-set", "user-fixed")))
                    else listOf(
                            ServeurMaison.commande(arrayOf("pm", "clear-permission-flags", paquet, PERMISSION,
                                "user-set", "user-fixed", "revoked-compat")),
                            ServeurMaison.commande(arrayOf("pm", "grant", paquet, PERMISSION)),
                            // Le mode de l'application, distinct de la permission au sens
                            // d'Android : « ignore » le coupe même quand celle-ci est accordée.
                            ServeurMaison.commande(arrayOf("cmd", "appops", "set", "--uid", paquet,
                                "BLUETOOTH_SCAN", "default")))
                    val accorde = app.packageManager.checkPermission(PERMISSION, paquet) ==
                        PackageManager.PERMISSION_GRANTED
                    // When cutting, success means the permission is now denied. When restoring, it
                    // means the permission is granted again. For example, couper=true with
                    // accorde=false gives fait=true.
                    val fait = accorde != couper

                    // Le paquet n'est mémorisé ou oublié que si le changement a pris effet.
                    if (fait) if (couper) retires += paquet else retires -= paquet

                    Journal.log("Scans Bluetooth : $paquet, scan ${if (couper) "retiré" else "rendu"} ($raison) : " +
                        (if (fait) "fait" else "ÉCHEC") +
                        sortie.mapNotNull { it.trim().takeIf { s -> s.isNotEmpty() } }.joinToString(" | ").take(160)
                            .let { dit -> if (dit.isEmpty()) "" else " ; $dit" })
                }
                // The set is written even when every target failed, in which case it is stored
                // unchanged.
                prefs.edit().putStringSet(CLE_RETIRES, retires).apply()
                // A second refresh makes etats reflect the permissions after the commands.
                rafraichir(app)
            }.onFailure { Journal.erreur("Scans Bluetooth", it) }
        }
    }

    /** Charge l'état mémorisé de la mise en sommeil du scan des services Google. */
    fun chargerGoogle(ctx: Context) {
        googleEndormi.value = ctx.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CLE_GOOGLE, false)
    }

    /**
     * The flow mirrors the remembered flag before any work is done. A restore with nothing asleep
     * returns early. If the package is missing, the call does nothing.
     */
    fun sommeilGoogle(ctx: Context, dormir: Boolean, raison: String, reessai: Boolean = true) {
        travail.execute {
            val app = ctx.applicationContext
            runCatching {
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // État mémorisé lors de la dernière mise en sommeil réussie.
                val endormi = prefs.getBoolean(CLE_GOOGLE, false)
                googleEndormi.value = endormi
                // Rien à rendre si rien n'a été mis en sommeil.
                if (!dormir && !endormi) return@execute

                if (runCatching { app.packageManager.getApplicationInfo(PAQUET_GOOGLE, 0) }.isFailure)
                    return@execute

                if (!ServeurMaison.sonder()) {
                    // Serveur injoignable : un seul nouvel essai, 10 s plus tard.
                    if (reessai) {
                        // The sleep happens on the worker thread. The nested call queues a fresh
                        // job with reessai=false, so each request gets at most two probes.
                        Thread.sleep(10_000)
                        sommeilGoogle(app, dormir, raison, reessai = false)
                    } else {
                        Journal.log("Scans Bluetooth : serveur maison absent, scan des services Google " +
                            "${if (dormir) "laissé en service" else "resté en sommeil"} ($raison)")
                    }
                    return@execute
                }

                // « ignore » coupe le scan sans toucher à la permission, « allow » le rend.
                val mode = if (dormir) "ignore" else "allow"
                val sortie = ServeurMaison.commande(arrayOf("cmd", "appops", "set", "--uid", PAQUET_GOOGLE,
                    "BLUETOOTH_SCAN", mode)).trim()
                val etat = ServeurMaison.commande(arrayOf("cmd", "appops", "get", "--uid", PAQUET_GOOGLE,
                    "BLUETOOTH_SCAN"))
                // Success is read from the text that appops get prints, not from the set command.
                val estIgnore = Regex("""Uid mode: BLUETOOTH_SCAN: ignore""").containsMatchIn(etat)
                // Sleeping needs the mode to read "ignore". Waking accepts any other mode, so a
                // read-back that shows no "ignore" counts as done.
                val fait = estIgnore == dormir

                // Mémorisé seulement une fois appliqué, comme pour les navigateurs.
                if (fait) {
                    // Only a confirmed change updates the stored flag and googleEndormi. After a
                    // failure, both keep the previous state.
                    prefs.edit().putBoolean(CLE_GOOGLE, dormir).apply()
                    googleEndormi.value = dormir
                }

                // The set command's output is trimmed and cut to 120 characters before it is
                // appended.
                Journal.log("Scans Bluetooth : services Google, scan ${if (dormir) "mis en sommeil" else "rendu"} ($raison) : " +
                    (if (fait) "fait" else "ÉCHEC") +
                    (if (sortie.isEmpty()) "" else " ; ${sortie.take(120)}"))
            }.onFailure { Journal.erreur("Scans Bluetooth (services Google)", it) }
        }
    }
}
