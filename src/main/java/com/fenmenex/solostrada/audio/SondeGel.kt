/*
 * Watches for system calls that stop answering. Every 5 s, a daemon thread submits four audio and
 * Bluetooth queries to a thread pool, and any query still running 4 s after it was sent marks a
 * freeze. The first freeze tick opens a timestamped folder and captures our thread stacks, logcat
 * and dumpsys output, plus a full report at most every 6 h, through ServeurMaison. Later ticks log
 * reminders, and the first clear tick captures a closing logcat. demarrer must be called before
 * anything is watched, arreter interrupts the loop, and essayer runs the same capture without
 * waiting for a freeze.
 */
package com.fenmenex.solostrada.audio

import android.content.Context
import android.media.AudioManager
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.serveur.ServeurMaison
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

// Sonde de gel : interroge périodiquement quelques appels système, chacun sur
// un fil à part, et capture des journaux quand l'un d'eux ne répond plus.
object SondeGel {
    // Un appel qui n'a pas répondu après ce délai compte comme figé.
    private const val SEUIL_MS = 4_000L
    // Période entre deux tours de sonde.
    private const val PERIODE_MS = 5_000L

    // Intervalle entre deux rappels pendant un même gel.
    private const val RAPPEL_MS = 30_000L
    // Écart minimal entre deux rapports complets, hors essai.
    private const val ECART_RAPPORT_MS = 6 * 60 * 60_000L
    // Nombre de dossiers de capture gardés ; au-delà, les plus anciens partent.
    private const val DOSSIERS_GARDES = 5

    /**
     * One probed call. debutMs is when its current run was submitted and enCours is that run's
     * future; only the watch loop reads or writes them.
     */
    private class Sonde(val nom: String, val appel: () -> Any?) {
        var debutMs = 0L
        var enCours: Future<*>? = null
    }

    // Fil de veille, null quand la sonde est arrêtée.
    @Volatile private var fil: Thread? = null

    // Fils des captures.
    private val captures = Executors.newCachedThreadPool {
        Thread(it, "sonde-gel-capture").apply { isDaemon = true }
    }

    // Fils des appels sondés, qui peuvent bloquer.
    private val fils = Executors.newCachedThreadPool {
        Thread(it, "sonde-gel-appel").apply { isDaemon = true }
    }

    /**
     * Time of the last full report that was not a trial. Because it starts at 0, the first report
     * always goes through; later ones need a 6 h gap.
     */
    @Volatile private var dernierRapportMs = 0L

    /**
     * Does nothing if a watch thread already exists, so repeated calls start only one thread. The
     * thread keeps the application context rather than the caller's.
     */
    @Synchronized
    fun demarrer(ctx: Context) {
        if (fil != null) return
        val c = ctx.applicationContext
        fil = Thread({ veiller(c) }, "sonde-gel").apply {
            isDaemon = true
            start()
        }
    }

    @Synchronized
    fun arreter() {
        // The interrupt ends the loop either at its isInterrupted check or out of Thread.sleep.
        // Clearing fil lets demarrer start a new thread.
        fil?.interrupt()
        fil = null
    }

    private fun veiller(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java)
        val audio = AudioBt.obtenir(ctx)

        // Chaque sonde tourne sur son propre fil : un appel figé ne bloque
        // pas les autres.
        val sondes = listOf(
            Sonde("mode audio") { am.mode },
            Sonde("appareil d'appel") { am.communicationDevice },
            Sonde("volume") { am.getStreamVolume(AudioManager.STREAM_MUSIC) },
            Sonde("pile Bluetooth") { audio.compterMainsLibres() })

        // A non-null dossier means a freeze is in progress; debutGelMs and dernierRappelMs belong
        // to that freeze.
        var debutGelMs = 0L
        var dernierRappelMs = 0L
        var dossier: File? = null

        Journal.log("Gel : sonde en place (${sondes.joinToString { it.nom }})")

        try {
            while (true) {
                if (Thread.currentThread().isInterrupted) break
                val maintenant = System.currentTimeMillis()
                val bloquees = ArrayList<Sonde>()
                for (s in sondes) {
                    val f = s.enCours
                    // A call that is still running is never resubmitted, so a stuck call holds
                    // exactly one pool thread and no further calls pile up behind it.
                    if (f != null && !f.isDone) {
                        // With a 5 s period and a 4 s threshold, a call sent at t=0 and still
                        // running at the next tick (t=5000) gives 5000 ≥ 4000, so any call that
                        // misses one tick counts as blocked.
                        if (maintenant - s.debutMs >= SEUIL_MS) bloquees.add(s)
                        continue
                    }
                    s.debutMs = maintenant
                    // runCatching turns an exception from the call into the future's result, so a
                    // failing call ends as done and is never counted as blocked.
                    s.enCours = fils.submit { runCatching { s.appel() } }
                }

                // Three cases: the first blocked tick opens a capture, later blocked ticks log a
                // reminder every 30 s, and the first tick with nothing blocked closes the capture.
                if (bloquees.isNotEmpty() && dossier == null) {
                    // Le gel date de la plus ancienne sonde bloquée.
                    debutGelMs = bloquees.minOf { it.debutMs }
                    // Example: if probes were sent at 10 000 and 15 000 and both are blocked, the
                    // freeze dates from 10 000, and the first reminder comes 30 s after this tick.
                    dernierRappelMs = maintenant
                    val d = nouveauDossier(ctx)
                    dossier = d
                    Journal.log(
                        "Gel : ${bloquees.joinToString { it.nom }} sans réponse depuis " +
                                "${(maintenant - debutGelMs) / 1000} s, capture dans ${d.name}")
                    // The capture runs on its own pool, so the watch loop keeps ticking while
                    // logcat and dumpsys run.
                    captures.execute { capturerDebut(d, debutGelMs, rapport = true, essai = false) }
                } else if (bloquees.isNotEmpty() && dossier != null &&
                    maintenant - dernierRappelMs >= RAPPEL_MS) {
                    dernierRappelMs = maintenant
                    Journal.log("Gel : toujours figé après " +
                            "${(maintenant - debutGelMs) / 1000} s (${bloquees.joinToString { it.nom }})")
                } else if (bloquees.isEmpty() && dossier != null) {
                    // Clearing dossier ends the freeze, so a block on a later tick opens a fresh
                    // folder and a fresh capture.
                    val d = dossier
                    dossier = null
                    Journal.log("Gel : fini après ${(maintenant - debutGelMs) / 1000} s")
                    // Journaux de la fin du gel, depuis 10 s avant son début.
                    captures.execute { logcat(d, "logcat-fin.txt", debutGelMs - 10_000) }
                }

                Thread.sleep(PERIODE_MS)
            }
        } catch (e: InterruptedException) { }

        Journal.log("Gel : sonde retirée")
    }

    /**
     * Capture d'essai à la demande, sans attendre de gel : éprouve la chaîne
     * (dumpsys via le serveur maison, logcat). Les journaux sont pris depuis 5 min.
     */
    fun essayer(ctx: Context, rapport: Boolean) {
        val c = ctx.applicationContext
        val d = nouveauDossier(c)
        Journal.log("Gel : capture d'essai dans ${d.name}" +
                if (rapport) ", rapport complet compris" else "")
        // Both captures run in order on one capture thread. essai = true lets a report through
        // whatever the 6 h gap, and it leaves dernierRapportMs unchanged.
        captures.execute {
            capturerDebut(d, System.currentTimeMillis(), rapport, essai = true)
            logcat(d, "logcat-fin.txt", System.currentTimeMillis() - 10_000)
        }
    }

    private fun nouveauDossier(ctx: Context): File {
        val racine = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        // Folders are named to the second, so their names sort in time order for menage. Two
        // folders made in the same second share one directory.
        val nom = "gel-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.FRANCE).format(Date())
        return File(racine, nom).apply { mkdirs() }
    }

    private fun capturerDebut(dossier: File, debutGelMs: Long, rapport: Boolean, essai: Boolean) {
        // Nos propres piles d'abord : elles ne demandent pas le serveur.
        runCatching { File(dossier, "fils-solostrada.txt").writeText(nosFils()) }

        // Without the server, the capture stops here: no logcat, no dumpsys, and old folders are
        // not pruned this time.
        if (!ServeurMaison.pret && !ServeurMaison.sonder()) {
            Journal.log("Gel : serveur maison absent, seules nos piles sont capturées")
            return
        }

        // 5 min d'avance : ce qui a précédé le gel.
        logcat(dossier, "logcat-debut.txt", debutGelMs - 5 * 60_000)

        val now = System.currentTimeMillis()
        // Example: with the last report at 0 h, a freeze at 5 h and rapport true, 5 h < 6 h, so no
        // report is taken. A trial skips this check.
        val avecRapport = rapport && (essai || now - dernierRapportMs >= ECART_RAPPORT_MS)
        if (avecRapport) {
            // Le marqueur est posé avant le travail.
            if (!essai) dernierRapportMs = now
            // The report runs on another capture thread, in parallel with the dumpsys calls below.
            captures.execute { rapportComplet(dossier) }
        } else if (rapport)
            Journal.log("Gel : rapport complet déjà pris il y a moins de 6 h, pas de second")
        // État des services Bluetooth et audio, dumpsys limité à 10 s par service.
        for ((service, fichier) in listOf(
            "bluetooth_manager" to "bluetooth.txt",
            "audio" to "audio.txt",
            "media.audio_flinger" to "audio-flinger.txt",
            "media.audio_policy" to "audio-policy.txt"))
            vers(dossier, fichier, "dumpsys", "-t", "10", service)

        // Pruning runs after this capture's files are written, and the current folder counts among
        // those kept.
        menage(dossier.parentFile)
    }

    private fun logcat(dossier: File, fichier: String, depuisMs: Long) {
        // The time is formatted in the device's default time zone, in the month-day form that
        // logcat -T takes.
        val depuis = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date(depuisMs))
        // -T avec une date : tout ce qui suit cet instant.
        vers(dossier, fichier, "logcat", "-d", "-b", "all", "-v", "threadtime", "-T", depuis)
    }

    /**
     * Rapport complet via bugreportz, copié dans rapport.zip puis effacé
     * de l'appareil.
     */
    private fun rapportComplet(dossier: File) {
        val debut = System.currentTimeMillis()
        try {
            // La dernière ligne de la réponse donne le chemin du rapport.
            val reponse = ServeurMaison.commande(arrayOf("bugreportz")).trim().lines().lastOrNull().orEmpty()
            // Any last line that does not start with OK:, including an empty reply, is logged and
            // the report is dropped.
            if (!reponse.startsWith("OK:")) {
                Journal.log("Gel : rapport complet refusé (${reponse.take(120)})")
                return
            }
            val chemin = reponse.removePrefix("OK:").trim()
            val taille = ServeurMaison.commandeVers(arrayOf("cat", chemin), File(dossier, "rapport.zip"))
            // A failed delete of the device copy is ignored; any other exception in this block is
            // logged rather than thrown.
            runCatching { ServeurMaison.commande(arrayOf("rm", "-f", chemin)) }
            Journal.log("Gel : rapport.zip ${taille / 1024} Ko en " +
                    "${(System.currentTimeMillis() - debut) / 1000} s")
        } catch (e: Exception) {
            Journal.erreur("Gel : rapport complet", e)
        }
    }

    /**
     * Runs cmd through ServeurMaison into a file in dossier, then logs the size as taille / 1024
     * Ko and the time taken. Errors are only logged, so one failing command never stops the next.
     */
    private fun vers(dossier: File, fichier: String, vararg cmd: String) {
        val debut = System.currentTimeMillis()
        try {
            val taille = ServeurMaison.commandeVers(arrayOf(*cmd), File(dossier, fichier))
            Journal.log("Gel : $fichier ${taille / 1024} Ko en " +
                    "${System.currentTimeMillis() - debut} ms")
        } catch (e: Exception) {
            Journal.erreur("Gel : $fichier", e)
        }
    }

    /**
     * Dumps every live thread of this process, sorted by name. Each entry is the quoted name and
     * state, followed by the thread's frames.
     */
    private fun nosFils(): String {
        val sb = StringBuilder()
        for ((t, trace) in Thread.getAllStackTraces().entries.sortedBy { it.key.name }) {
            sb.append('"').append(t.name).append("\" ").append(t.state).append('\n')
            for (e in trace) sb.append("    at ").append(e).append('\n')
            sb.append('\n')
        }
        return sb.toString()
    }

    /**
     * Keeps the five gel- folders whose names sort last. For example, with seven such folders, the
     * two oldest are deleted. A null parent leaves nothing to delete.
     */
    private fun menage(racine: File?) {
        (racine?.listFiles { f -> f.isDirectory && f.name.startsWith("gel-") }
            ?: emptyArray())
            .sortedBy { it.name }
            .dropLast(DOSSIERS_GARDES)
            .forEach { it.deleteRecursively() }
    }
}
