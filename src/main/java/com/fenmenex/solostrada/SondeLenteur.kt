/*
 * Runs a daemon thread that wakes every second, posts a timestamping runnable to the main looper
 * and measures how long it takes to run. The main thread writes recuMs, the probe thread reads it
 * and compares it with its own send time. An overlong sleep of the probe itself is treated as a
 * process stop and cancels the pending measurement.
 */
package com.fenmenex.solostrada

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.Locale

/**
 * Surveille le fil principal : un fil de fond lui envoie un pion chaque
 * seconde et note dans le journal, avec la pile du fil principal, quand ce
 * pion tarde à être rendu. Un réveil tardif de la sonde elle-même signale
 * un arrêt du processus par Android.
 */
object SondeLenteur {
    /**
     * Minimum gap between two stack samples while the main thread stays blocked.
     */
    private const val ECHANTILLON_MS = 2000L
    private const val GEL_NOTE_MS = 10000L
    private const val PAS_MS = 1000L
    /**
     * A sleep longer than PAS_MS plus this margin, 2.5 s, counts as the process being stopped.
     */
    private const val MARGE_GEL_MS = 1500L
    private const val PILE_MAX = 30
    private const val RAPPEL_MS = 10000L
    /**
     * Wait for the ping after which the main thread is considered blocked.
     */
    private const val SEUIL_MS = 2000L

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var fil: Thread? = null
    /**
     * Written by the main-thread runnable and read by the probe thread, hence volatile.
     */
    @Volatile private var recuMs = 0L

    @Synchronized
    fun demarrer() {
        // Synchronized with this check, repeated calls start only one probe thread.
        if (fil != null) return
        // Daemon, so the probe never keeps the process alive.
        val t = Thread(::veiller, "sonde-lenteur").apply { isDaemon = true }
        t.start()
        fil = t
    }

    private fun veiller() {
        var envoiMs = 0L
        var lenteur = false
        var derniereNoteMs = 0L
        var dernierePile = ""
        var dernierRappelMs = 0L
        while (true) {
            // Un réveil tardif signale un arrêt du processus, distinct d'un
            // blocage du fil principal.
            val avant = SystemClock.uptimeMillis()
            try { Thread.sleep(PAS_MS) } catch (_: InterruptedException) {}
            val maintenant = SystemClock.uptimeMillis()
            val dormi = maintenant - avant
            // A 3000 ms sleep exceeds 2500 and resets the ping silently; only sleeps of 10 s or
            // more are logged.
            if (dormi > PAS_MS + MARGE_GEL_MS) {
                val gel = dormi >= GEL_NOTE_MS
                if (gel) Journal.log(
                    "Lenteur : processus arrêté par Android pendant ${duree(dormi)} " +
                        "(la sonde aussi)")
                if (lenteur) {
                    Journal.log("Lenteur : suivi du fil principal interrompu par cet arrêt")
                    lenteur = false
                }
                // Drops the pending ping so the stopped time is not reported as a main-thread
                // block.
                envoiMs = 0
            }
            // Le pion envoyé a été rendu.
            if (envoiMs != 0L && recuMs >= envoiMs) {
                if (lenteur) {
                    Journal.log("Lenteur : fil principal reparti après ${duree(recuMs - envoiMs)}")
                    lenteur = false
                }
                envoiMs = 0
            }
            // A new ping always waits at least one step before being measured.
            if (envoiMs == 0L) {
                envoiMs = maintenant
                main.post { recuMs = SystemClock.uptimeMillis() }
                continue
            }
            val attente = maintenant - envoiMs
            // Sent at t, the ping is checked after about 1000 then 2000 ms, so a blocked thread is
            // reported from the second check on.
            if (attente >= SEUIL_MS) {
                if (!lenteur) {
                    lenteur = true
                    derniereNoteMs = 0
                    dernierePile = ""
                }
                // derniereNoteMs reset to 0 makes the first sample of a new block immediate.
                if (maintenant - derniereNoteMs >= ECHANTILLON_MS) {
                    derniereNoteMs = maintenant
                    val pile = pileMain()
                    // A full stack is logged only when it changes; an unchanged stack gets a short
                    // reminder at most every RAPPEL_MS.
                    if (pile != dernierePile) {
                        dernierePile = pile
                        dernierRappelMs = maintenant
                        Journal.log("Lenteur : fil principal bloqué depuis ${duree(attente)} " +
                            "(${etatMain()}), pile :\n$pile")
                    } else if (maintenant - dernierRappelMs >= RAPPEL_MS) {
                        dernierRappelMs = maintenant
                        Journal.log("Lenteur : fil principal bloqué depuis ${duree(attente)}, " +
                            "même pile")
                    }
                }
            }
        }
    }

    private fun pileMain(): String {
        val pile = Looper.getMainLooper().thread.stackTrace
        val t = pile.take(PILE_MAX).map { "    à $it" }
        // With 45 frames, 30 lines are kept plus a line counting 15 more.
        val lignes = if (pile.size > PILE_MAX) t + "    … ${pile.size - PILE_MAX} de plus" else t
        return lignes.joinToString("\n")
    }

    private fun etatMain(): String = when (Looper.getMainLooper().thread.state) {
        Thread.State.RUNNABLE -> "en calcul"
        Thread.State.BLOCKED -> "attend un verrou"
        Thread.State.WAITING, Thread.State.TIMED_WAITING -> "attend"
        else -> Looper.getMainLooper().thread.state.name
    }

    private fun duree(ms: Long): String = when {
        // 1500 gives "1,5 s" with the French comma, 90500 gives "1 min 30 s" and 4000000 gives "1
        // h 6 min".
        ms < 60_000 -> String.format(Locale.FRANCE, "%.1f s", ms / 1000.0)
        ms < 3_600_000 -> "${ms / 60_000} min ${(ms % 60_000) / 1000} s"
        else -> "${ms / 3_600_000} h ${(ms % 3_600_000) / 60_000} min"
    }

    /**
     * Occupe le fil principal pendant [ms] pour éprouver la sonde.
     */
    fun essayer(ms: Long) {
        Journal.log("Lenteur : essai, fil principal occupé ${duree(ms)}")
        // Sleeping on the main thread delays the next ping, so blocks of SEUIL_MS or more should
        // appear in the log.
        main.post { SystemClock.sleep(ms) }
    }
}
