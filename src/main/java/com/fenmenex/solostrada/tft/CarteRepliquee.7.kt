/*
 * Holds the state of one app's screen replication and drives its lifecycle from the main thread, a
 * reading HandlerThread and a single-thread command executor. Checks scheduled on the main Handler
 * inspect volatile flags and counters and give blocking work (shell force-stops, service calls on
 * the screen) to the executor. Closing the ImageReader and clearing bitmaps go to the reading
 * thread. arreter cancels every pending runnable and tears the session down, and liberer calls it
 * before releasing the server and both threads, so liberer must be the last call. The companion
 * object picks a density and a scale factor for each package.
 */
package com.fenmenex.solostrada.tft

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.KeyEvent
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.myspin.FauxLanceur
import com.fenmenex.solostrada.serveur.ServeurMaison
import com.fenmenex.solostrada.ui.MicroActivity
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow

class CarteRepliquee {

    /**
     * Every scheduled check returns early when this is false, and arreter clears it first so that
     * runnables already queued do nothing.
     */
    @Volatile private var actif = false
    @Volatile private var ailleurs = false
    @Volatile private var assistant = false
    @Volatile private var avis: String? = null
    @Volatile private var colonne = false
    private var demie: Bitmap? = null
    /**
     * verifMuette reads only the size of the latest frame: anything up to 6000 bytes counts as a
     * blank picture.
     */
    @Volatile private var dernierJpeg: ByteArray? = null
    @Volatile private var ecranNu = false
    private var ecranNuMicro = false
    /**
     * Stops the screen from being rebuilt more than once while it stays set.
     */
    private var ecranRefait = false
    private var grande: Bitmap? = null
    @Volatile private var images = 0
    @Volatile private var lecteur: ImageReader? = null
    @Volatile private var micro = false
    @Volatile private var muette = false
    @Volatile private var noire = false
    /**
     * Only one cold relaunch is tried. On the next check, a value of 1 or more moves on to
     * rebuilding the screen instead of relaunching again.
     */
    private var relancesMuette = 0
    @Volatile private var selection: Selection? = null
    private var service: IEcranSysteme? = null
    private var tampon: Bitmap? = null
    private var uri: String? = null

    private val ctx: Context
    private val hauteur: Int
    private val etat = MutableStateFlow(Etat.ARRET)
    private val message = MutableStateFlow("")
    private val main = Handler(Looper.getMainLooper())
    private val reprise: Runnable
    /**
     * Started as soon as the object is built. liberer ends it with quitSafely.
     */
    private val filLecture = HandlerThread("carte-lecture").apply { start() }
    /**
     * A single thread, so shell commands and screen destruction run one at a time in the order
     * they were submitted.
     */
    private val envoiTouches = Executors.newSingleThreadExecutor()
    private var appli = ""
    private val envoiItineraire: Runnable
    private val surPerte: () -> Unit
    /**
     * -1 means no screen. The destroy paths change it only while holding verrouEcran.
     */
    @Volatile private var idEcran = -1
    private val verrouEcran = Any()
    private val verifAilleurs: Runnable
    private val guetSilence: Runnable
    private val verifColonne: Runnable
    private val finAvis: Runnable
    private val debutAvis: Runnable
    private val guetVerrou: Runnable
    private val guetNote: Runnable
    private val guetIntrus: Runnable

    // Aucune image (ou une seule, toute petite) après le lancement : on relance
    // l'appli à froid, et si rien ne vient encore, on refait l'écran.
    private val verifMuette = Runnable {
        val s = service
        if (!actif || etat.value != Etat.ACTIVE || s == null) return@Runnable
        val taille = dernierJpeg?.size ?: 0
        // Two or more frames, or one frame larger than 6000 bytes, means the app is drawing, so
        // nothing is done.
        if (images > 1 || taille > 6000) return@Runnable
        if (relancesMuette >= 1) {
            Journal.log("Carte : toujours noire après relance ($images image(s), $taille o)")
            if (images == 0 && !ecranRefait) {
                ecranRefait = true
                Journal.log("Carte : aucune image, écran $idEcran refait")
                val paquet = appli
                envoiTouches.execute {
                    runCatching { commandeShell(arrayOf("am", "force-stop", paquet)) }
                    // Shares the lock with arreter, so the two never destroy the screen or reset
                    // idEcran at the same time.
                    synchronized(verrouEcran) {
                        runCatching { s.detruire() }
                        idEcran = -1
                    }
                    surFilLecture {
                        runCatching { lecteur?.close() }
                        lecteur = null
                        main.post {
                            // Checked again on the main thread because arreter may have run while
                            // the teardown was in progress.
                            if (actif && etat.value == Etat.ACTIVE) ouvrirEcran(s)
                        }
                    }
                }
            }
            return@Runnable
        }
        relancesMuette++
        val paquet = appli
        val u = uri
        Journal.log("Carte : noire 6 s après le lancement ($images image(s), $taille o), $paquet relancé à froid sur notre écran")
        envoiTouches.execute {
            try {
                commandeShell(arrayOf("am", "force-stop", paquet))
                // Relaunches through the stored URI when one is set, otherwise through the
                // launcher activity component. When there is none, a message is logged instead.
                val r = if (u != null) s.lancerUri(paquet, u)
                else ctx.packageManager.getLaunchIntentForPackage(paquet)?.component
                    ?.let { s.lancer(it.flattenToString()) } ?: "pas d'activité de lancement"
                Journal.log("Carte : relance de $paquet : $r")
            } catch (e: Exception) {
                Journal.erreur("Carte : relance à froid", e)
            }
        }
        main.postDelayed(verifMuetteApresRelance, 6000L)
    }

    /**
     * A separate Runnable instance, so removing verifMuette does not cancel this delayed recheck.
     * arreter removes both.
     */
    private val verifMuetteApresRelance = Runnable { verifMuette.run() }

    // Exécute sur le fil de lecture, ou sur place s'il n'est plus là.
    private fun surFilLecture(action: () -> Unit) {
        // If the thread has quit, its looper is null or post returns false, and the action then
        // runs on the caller's thread.
        val boucle = filLecture.looper
        if (boucle == null || !Handler(boucle).post { action() }) action()
    }

    /**
     * Calling it more than once has no effect, because actif is checked and cleared at the start.
     */
    fun arreter() {
        if (!actif) return
        actif = false
        FauxLanceur.desactiver(ctx)
        main.removeCallbacks(reprise)
        main.removeCallbacks(envoiItineraire)
        main.removeCallbacks(verifMuette)
        main.removeCallbacks(verifMuetteApresRelance)
        main.removeCallbacks(guetIntrus)
        main.removeCallbacks(debutAvis)
        main.removeCallbacks(finAvis)
        avis = null
        retirerAvisVerrou()
        main.removeCallbacks(verifAilleurs)
        ailleurs = false
        noire = false
        main.removeCallbacks(guetSilence)
        muette = false
        main.removeCallbacks(guetVerrou)
        main.removeCallbacks(guetNote)
        main.removeCallbacks(verifColonne)
        colonne = false
        masquerSelection(null)
        selection = null
        assistant = false
        ecranNu = false
        tenirEveille(false)
        micro = false
        ecranNuMicro = false
        MicroActivity.fermer()
        val s = service
        val paquet = appli
        // The screen id and reader are captured now, so the asynchronous destroy can tell if a new
        // screen has replaced this one.
        val ferme = idEcran
        val ancien = lecteur
        lecteur = null
        // With no service, closing the old reader is the only cleanup needed.
        if (s == null) surFilLecture { runCatching { ancien?.close() } }
        if (s != null) {
            envoiTouches.execute {
                // L'écran a pu être remplacé entre-temps : on ne détruit que celui qu'on fermait.
                val remplace = synchronized(verrouEcran) {
                    if (idEcran != ferme) {
                        true
                    } else {
                        runCatching { s.detruire() }
                        idEcran = -1
                        false
                    }
                }
                if (remplace) {
                    Journal.log("Carte : écran $ferme déjà remplacé par l'écran $idEcran, rien à détruire")
                } else if (paquet.isNotEmpty()) {
                    runCatching { commandeShell(arrayOf("am", "force-stop", paquet)) }
                }
                surFilLecture { runCatching { ancien?.close() } }
            }
        }
        Journal.log("Carte : réplication arrêtée ($images images)")
        dernierJpeg = null
        // The bitmaps are cleared on the reading thread instead of on the main thread.
        Handler(filLecture.looper).post {
            tampon = null
            grande = null
            demie = null
        }
        etat.value = Etat.ARRET
        message.value = ""
    }

    /**
     * The return of "carte" is queued on the executor before shutdown(), so it still runs.
     * quitSafely lets messages already queued on the reading thread finish.
     */
    fun liberer() {
        arreter()
        ServeurMaison.surPerte.remove(surPerte)
        service = null
        envoiTouches.execute { ServeurMaison.rendre("carte") }
        lecteur?.close()
        lecteur = null
        filLecture.quitSafely()
        envoiTouches.shutdown()
    }

    private class Bouton(
        val cadre: Rect,
        val nom: String,
        val point: Point,
        val genre: Int = 0
    )

    companion object {
        val DPI_PAR_APPLI: Map<String, Int>

        // Densité imposée dans les réglages si elle est plausible, sinon celle connue de l'appli.
        fun densite(ctx: Context, paquet: String): Int {
            // Per-package setting with a default of 0, which is outside the accepted range and so
            // falls back.
            var impose = ctx.getSharedPreferences("reglages", 0).getInt("dpiCarte.$paquet", 0)
            // Example: a stored value of 500 is rejected, so the package's entry in DPI_PAR_APPLI
            // is used, or 160 if there is none.
            if (impose !in 60..480) impose = DPI_PAR_APPLI[paquet] ?: 160
            return impose
        }

        val DESSINEES_EN_GRAND: Set<String>
        val A_LA_DENSITE_DU_TELEPHONE: Set<String>
        val EMBARQUEES: Set<String>
        val AU_CLAVIER: Set<String>

        /**
         * True for any named package that is in neither EMBARQUEES nor AU_CLAVIER.
         */
        fun parSelection(paquet: String): Boolean =
            paquet.isNotEmpty() && paquet !in EMBARQUEES && paquet !in AU_CLAVIER

        val TOUCHER_LA_CARTE: Set<String>
        val GUETS_INTRUS_MS: LongArray

        /**
         * Example with a phone density of 2.75: a package in A_LA_DENSITE_DU_TELEPHONE at 160 dpi
         * gives 160*2.75/160 = 2.75. A package drawn large with hauteur 424 gives 2.75/1.5 ≈ 1.83.
         * Packages in neither set get 1. Results are clamped to 1..4.
         */
        fun agrandissement(ctx: Context, paquet: String, hauteur: Int): Float {
            val densiteTelephone = Resources.getSystem().displayMetrics.density
            if (paquet in A_LA_DENSITE_DU_TELEPHONE) {
                return (160f * densiteTelephone / densite(ctx, paquet)).coerceIn(1f, 4f)
            }
            if (paquet !in DESSINEES_EN_GRAND) return 1f
            return (densiteTelephone / (hauteur * 1.5f / 424f)).coerceIn(1f, 4f)
        }

        val SOURDES_VERROUILLEES: Set<String>
        val REGLAGES_PAYSAGE: List<String>

        fun commandeShell(cmd: Array<String>): String = ServeurMaison.commande(cmd)
    }

    private class Defilement(
        val code: Int,
        val nom: String,
        val cadre: Rect,
        val dx: Int,
        val dy: Int
    )

    /**
     * Current session state, kept in etat. arreter always sets it back to ARRET.
     */
    enum class Etat { ARRET, SANS_SERVEUR, DEMARRAGE, ACTIVE, ERREUR }

    private class Selection(
        val boutons: List<Bouton>,
        val index: Int,
        val zones: List<Zone> = emptyList(),
        val carte: Point? = null
    ) {
        /**
         * Copy that keeps the buttons, zones and map point and changes only the index.
         */
        fun sur(index: Int) = Selection(boutons, index, zones, carte)
    }

    private class Zone(val cadre: Rect, val sens: String) {
        // H, B, G, D ouvrent le haut, le bas, la gauche, la droite ; r et a ouvrent
        // le haut et le bas quand ni G ni D n'y sont.
        fun peut(code: Int) = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> sens.contains('H') ||
                sens.contains('r') && !sens.contains('G') && !sens.contains('D')
            KeyEvent.KEYCODE_DPAD_DOWN -> sens.contains('B') ||
                sens.contains('a') && !sens.contains('G') && !sens.contains('D')
            KeyEvent.KEYCODE_DPAD_RIGHT -> sens.contains('D')
            KeyEvent.KEYCODE_DPAD_LEFT -> sens.contains('G')
            else -> false
        }
    }
}
