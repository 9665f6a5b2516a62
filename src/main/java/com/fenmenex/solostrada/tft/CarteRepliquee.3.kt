/*
 * Mirrors an app onto a secondary display (the motorcycle screen) through an IEcranSysteme
 * service: it forwards key codes and deep links to that app, replays the last JPEG frame, and can
 * bring an assistant or dictation window onto the screen. If no screen is running, it opens a bare
 * one for them. Worker threads poll volatile state, while decisions that change state are posted
 * to the main looper. The counters tourAssistant and tourMicro let a late worker see that a newer
 * request or a dismissal has replaced it. All service calls that must keep their order go through
 * the single envoiTouches executor.
 */
package com.fenmenex.solostrada.tft

import android.content.Context
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.ui.MicroActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * surJpeg receives each frame. renvoyerDerniere calls it on the filLecture thread.
 */
class CarteRepliquee(
    private val ctx: Context,
    private val surJpeg: (ByteArray) -> Unit,
) {
    /**
     * Only ACTIVE allows keys, links, route relaunches and notices to go through.
     */
    enum class Etat { ARRET, SANS_SERVEUR, DEMARRAGE, ACTIVE, ERREUR }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Started at construction, so its looper exists before renvoyerDerniere posts to it.
     */
    private val filLecture = HandlerThread("carte-capture").apply { start() }

    /**
     * A single daemon thread keeps key codes and retirer calls in submission order and does not
     * keep the process alive.
     */
    private val envoiTouches: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "carte-touches").also { it.isDaemon = true }
    }

    private val etat = MutableStateFlow(Etat.ARRET)

    @Volatile private var actif = false
    @Volatile private var dernierJpeg: ByteArray? = null
    @Volatile private var service: IEcranSysteme? = null
    private var appli: String = ""

    private var uri: String? = null

    /**
     * -1 means no display id is known yet. accueillirMicro waits until it is 0 or more.
     */
    @Volatile private var idEcran: Int = -1

    @Volatile private var assistant = false
    @Volatile private var bulle: Pair<String, String>? = null
    @Volatile private var ecranNu = false
    /**
     * Each accueillirAssistant and each congedierAssistant increments this, so a worker that
     * captured an older value knows it has been replaced.
     */
    @Volatile private var tourAssistant = 0
    @Volatile private var avis: String? = null

    /**
     * When set, the next annoncerMaintenant shows the "previous route" notice instead of the usual
     * hint, then clears the flag.
     */
    private var avisReprise = false

    private val finAvis = Runnable { avis = null }

    private val debutAvis = Runnable { annoncerMaintenant() }

    /**
     * Posted 25 s after the hint when a locked destination is not yet being guided.
     */
    private val avisVerrouTardif = Runnable { annoncerVerrou(true) }

    /**
     * Returns whether the given package is guiding. A null callback counts as not guiding, because
     * callers compare the result with true.
     */
    private var guidageEnCours: ((String) -> Boolean)? = null

    private var destinationVerrouillee = false

    /**
     * When true, Ok (23) calls rapatrier instead of reaching the mirrored app.
     */
    @Volatile private var ailleurs = false

    private var eveil: PowerManager.WakeLock? = null

    @Volatile private var tourMicro = 0

    /**
     * Records that dictation opened the bare screen, so congedierMicro only closes a screen it
     * opened.
     */
    private var ecranNuMicro = false

    @Volatile private var selection: Selection? = null

    private var ligne = ""

    @Volatile private var micro = false

    private val filSelection = Executors.newSingleThreadExecutor { r ->
        Thread(r, "carte-selection").also { it.isDaemon = true }
    }

    private val finSelection = Runnable { masquerSelection("10 s sans geste") }

    private val suiviSelection = Runnable {
        // Copied to a local so the null check and the call use the same instance.
        val service = service
        if (service != null && selection != null) relireSelection(service)
    }

    private val texteRetour by lazy { ctx.getString(R.string.carte_selection_retour) }

    private val texteCarte by lazy { ctx.getString(R.string.carte_selection_carte) }

    private val cadreCarte by lazy { RectF() }

    /**
     * Cases are tried in order. A pending resume notice wins and stays 15 s. A silent app with a
     * locked, unguided destination gets only the lock notice. Otherwise the 6 s hint is shown.
     * Nothing is shown while inactive or while the assistant is on screen.
     */
    private fun annoncerMaintenant() {
        if (!actif || etat.value != Etat.ACTIVE || assistant) return
        if (avisReprise) {
            avisReprise = false
            // Falls back to the raw package name if the label cannot be read.
            val nom = runCatching {
                ctx.packageManager.getApplicationLabel(
                    ctx.packageManager.getApplicationInfo(appli, 0)).toString()
            }.getOrDefault(appli)
            Journal.log("Carte : nouvelle destination pour $nom" +
                    ", rappel « itinéraire précédent : → puis Ok pour l'annuler » affiché 15 s")
            poserAvis(ctx.getString(R.string.carte_avis_reprise, nom))
            main.postDelayed(finAvis, 15000L)
            return
        }
        val prise = guidageEnCours?.invoke(appli) == true
        if (destinationVerrouillee && !prise && appli in SOURDES_VERROUILLEES) {
            annoncerVerrou(false)
            return
        }
        Journal.log("Carte : rappel « ↑ maintenu puis Ok : destinations » affiché 6 s")
        poserAvis(ctx.getString(R.string.carte_avis_retour))
        main.postDelayed(finAvis, 6000L)
        if (destinationVerrouillee && !prise && ligne !in EMBARQUEES) {
            // Removed before reposting so repeated calls leave only one late notice pending.
            main.removeCallbacks(avisVerrouTardif)
            main.postDelayed(avisVerrouTardif, 25000L)
        }
    }

    /**
     * Requires a service, a stored uri and ACTIVE state, and skips apps already guiding. The
     * binder call runs on its own thread so the caller is not blocked.
     */
    private fun relancerItineraire(raison: String = "ne guide pas après 35 s") {
        val s = service ?: return
        val u = uri ?: return
        if (!actif || etat.value != Etat.ACTIVE) return
        if (guidageEnCours?.invoke(appli) == true) {
            Journal.log("Carte : $appli guide, pas de relance")
            return
        }
        Thread {
            try {
                Journal.log("Carte : $appli $raison, itinéraire $u renvoyé : ${s.lancerUri(appli, u)}")
            } catch (e: Exception) {
                Journal.erreur("Carte : relance de l'itinéraire", e)
            }
        }.start()
    }

    /**
     * The service and package are captured before queueing, so a later change of appli does not
     * redirect the link. For example, the reply "Starting: Intent …" selects envoye, while a null
     * reply caused by an exception selects echec.
     */
    fun envoyerLien(lien: String, envoye: String, echec: String) {
        val s = service
        val paquet = appli
        if (actif && s != null && etat.value == Etat.ACTIVE) {
            envoiTouches.execute {
                val resultat = runCatching { s.lancerUri(paquet, lien) }
                resultat.exceptionOrNull()?.let { Journal.erreur("Carte : envoi de $lien", it) }
                val r = resultat.getOrNull()
                Journal.log("Carte : $lien pour $paquet : $r")
                avisPassager(
                    if (r != null && r.startsWith("Starting") && !r.contains("Error")) envoye else echec,
                    6000L)
            }
            return
        }
        Journal.log("Carte : $lien non envoyé (carte ${etat.value})")
    }

    fun accueillirAssistant(paquet: String, activite: String, microCasque: Boolean,
                            suite: (Boolean) -> Unit) {
        // The captured tour identifies this request for every later check.
        val tour = ++tourAssistant
        bulle = paquet to activite
        Thread {
            try {
                main.post {
                    // The bare screen is opened only if nothing is running, and ecranNu records
                    // that so dismissal closes it.
                    if (tour != tourAssistant || actif) return@post
                    ecranNu = true
                    demarrer("")
                }
                var n = 0
                // Polls at most 40 times at 100 ms, roughly 4 s, for the screen and service.
                while (n++ < 40 && (etat.value != Etat.ACTIVE || service == null)) Thread.sleep(100)
                val s = service
                if (s == null || etat.value != Etat.ACTIVE || tour != tourAssistant) {
                    Journal.log("Carte : pas d'écran pour l'assistant (${etat.value}), il reste sur le téléphone")
                    main.post { if (tour == tourAssistant) congedierAssistant() }
                    suite(false)
                    return@Thread
                }
                val r = s.amener(paquet, activite)!!
                // Counts as success when the reply contains "amenée" or "déjà" and contains
                // neither "Exception" nor "échec".
                val ok = (r.contains("amenée") || r.contains("déjà")) &&
                        !r.contains("Exception") && !r.contains("échec")
                Journal.log("Carte : assistant ${
                    if (ok) "amené sur l'écran de la moto" else "resté sur le téléphone"} : $r")
                main.post {
                    if (tour != tourAssistant) {
                        // Superseded while moving: a window that did arrive is sent back.
                        if (ok) envoiTouches.execute { runCatching { s.retirer(paquet, activite) } }
                        return@post
                    }
                    if (!ok) { congedierAssistant(); return@post }
                    assistant = true
                    tenirEveille(true)
                    // Pending hints are cancelled so the assistant help text replaces them.
                    main.removeCallbacks(debutAvis)
                    main.removeCallbacks(finAvis)
                    avis = null
                    poserAvis(ctx.getString(if (microCasque) R.string.assistant_aide
                    else R.string.assistant_aide_telephone))
                }
                suite(ok && tour == tourAssistant)
            } catch (e: Exception) {
                Journal.erreur("Carte : accueil de l'assistant", e)
                main.post { if (tour == tourAssistant) congedierAssistant() }
                suite(false)
            }
        }.apply { name = "assistant-ecran" }.start()
    }

    fun congedierAssistant() {
        // Incrementing first makes in-flight accueillirAssistant posts see a mismatch and back
        // off.
        ++tourAssistant
        val s = service
        if (assistant) {
            assistant = false
            val nu = ecranNu
            val b = bulle
            if (s != null && b != null) envoiTouches.execute {
                val r = runCatching { s.retirer(b.first, b.second) }
                    .getOrElse { "erreur : $it" }
                Journal.log("Carte : assistant congédié" +
                        (if (nu) ", écran nu refermé" else "") + " ($r)")
            } else Journal.log("Carte : assistant congédié" +
                    if (nu) ", écran nu refermé" else "")
        }
        // Runs even when no assistant was shown, so the wake lock and notice are always cleared.
        tenirEveille(false)
        main.removeCallbacks(finAvis)
        poserAvis(null)
        // Any bare screen is stopped here, whichever request opened it.
        if (ecranNu) {
            ecranNu = false
            arreter()
        }
    }

    fun accueillirMicro(suite: (Boolean) -> Unit) {
        val tour = ++tourMicro
        Thread {
            try {
                main.post {
                    if (tour != tourMicro || actif) return@post
                    ecranNu = true
                    ecranNuMicro = true
                    demarrer("")
                }
                var n = 0
                // Unlike the assistant path, this also waits for a display id, because the launch
                // targets that display.
                while (n++ < 40 && (etat.value != Etat.ACTIVE || service == null || idEcran < 0)) Thread.sleep(100)
                val s = service
                val id = idEcran
                if (s == null || etat.value != Etat.ACTIVE || id < 0 || tour != tourMicro) {
                    Journal.log("Carte : pas d'écran pour la fenêtre de dictée (${etat.value})")
                    main.post { if (tour == tourMicro) congedierMicro() }
                    suite(false)
                    return@Thread
                }
                // Set before launching so MicroActivity can tell that this start was expected.
                MicroActivity.attendue = true
                val r = commandeShell("am", "start", "--display", id.toString(),
                    "-n", "${ctx.packageName}/com.fenmenex.solostrada.ui.MicroActivity").trim()
                var essais = 0
                // Waits up to 25 checks at 100 ms for the activity to report it is in place.
                while (essais++ < 25 && !MicroActivity.enPlace) Thread.sleep(100)
                val ok = MicroActivity.enPlace && tour == tourMicro
                Journal.log("Carte : fenêtre de dictée ${
                    if (ok) "au premier plan sur l'écran $id en ${essais * 100} ms" else "pas en place sur l'écran $id"}${
                    if (ok) "" else " : ${r.take(160)}"}")
                main.post {
                    if (tour != tourMicro) return@post
                    if (!ok) { congedierMicro(); return@post }
                    micro = true
                    tenirEveille(true)
                }
                suite(ok)
            } catch (e: Exception) {
                Journal.erreur("Carte : fenêtre de dictée", e)
                main.post { if (tour == tourMicro) congedierMicro() }
                suite(false)
            }
        }.apply { name = "micro-ecran" }.start()
    }

    /**
     * The activity is closed on every call. The wake lock and bare screen are kept while the
     * assistant still needs them.
     */
    fun congedierMicro() {
        ++tourMicro
        MicroActivity.fermer()
        if (micro) {
            micro = false
            if (!assistant) tenirEveille(false)
        }
        if (ecranNuMicro) {
            ecranNuMicro = false
            if (!assistant && ecranNu) {
                ecranNu = false
                Journal.log("Carte : écran nu de la dictée refermé")
                arreter()
            }
        }
    }

    /**
     * Acquires at most once. The 200 000 ms timeout releases the lock by itself after 200 s.
     */
    private fun tenirEveille(oui: Boolean) {
        val v = eveil
        if (oui) {
            if (v == null) runCatching {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
                @Suppress("DEPRECATION")
                eveil = pm.newWakeLock(
                    android.os.PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "SoloStrada:assistant"
                ).also { it.acquire(200_000L) }
            }.onFailure { Journal.erreur("Carte : verrou d'éveil de l'assistant", it) }
        } else {
            // isHeld is checked because the timeout may already have released the lock.
            if (v != null) runCatching { if (v.isHeld) v.release() }
            eveil = null
        }
    }

    /**
     * actif is checked again on the capture thread because the mirror may stop before the post
     * runs.
     */
    fun renvoyerDerniere() {
        if (!actif) return
        Handler(filLecture.looper).post {
            if (actif) {
                val dernier = dernierJpeg
                if (dernier != null) surJpeg(dernier)
            }
        }
    }

    /**
     * Ok while ailleurs is handled first, then toucheEmbarquee and toucheSelection may consume the
     * key. Only after that is it forwarded through the executor, and failures are logged, not
     * rethrown.
     */
    fun touche(code: Int) {
        val s = service ?: return
        if (etat.value != Etat.ACTIVE) return
        // 23 : touche Ok du pavé directionnel
        if (ailleurs && code == 23) {
            rapatrier("Ok sur la moto")
            return
        }
        if (toucheEmbarquee(code)) return
        if (toucheSelection(s, code)) return
        envoiTouches.execute {
            try {
                s.touche(code)
            } catch (e: Exception) {
                Journal.erreur("Carte : touche $code", e)
            }
        }
    }

}
