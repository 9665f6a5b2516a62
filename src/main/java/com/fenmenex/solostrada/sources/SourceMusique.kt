/*
 * Watches the phone's active media sessions through a notification-listener component, picks one
 * to show, publishes its metadata and playback state as a flow, sends it play, pause and skip
 * commands, and browses the owning app's media tree. Session-list changes and per-controller
 * callbacks all lead into choisir, which decides the displayed controller, publishes it and keeps
 * a connection to that app. Commands set the priority fields (derniereCommande, choisie with its
 * deadline, attendue) that later runs of choisir read. Browsing uses its own ArbreMedia
 * connection, whose state is exposed in parcours; playing an item hands that connection over to
 * become the held one.
 */
package com.fenmenex.solostrada.sources

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.serveur.ServeurMaison
import com.fenmenex.solostrada.tft.CarteRepliquee
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Suit les sessions média du téléphone : affiche celle qui joue, la commande, et parcourt
 * l'arbre de médias de son application.
 */
class SourceMusique(private val ctx: Context) {

    /**
     * Null when no session is shown; otherwise rebuilt by publier on every choice, so on every
     * metadata or playback change of any known controller.
     */
    val etat = MutableStateFlow<EtatMusique?>(null)

    /**
     * Needs notification-listener access; without it the calls in demarrer throw
     * SecurityException.
     */
    private val gestionnaire =
        ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    /**
     * Passed to the session manager with every request; both getActiveSessions and the change
     * listener are tied to this listener component.
     */
    private val composant =
        ComponentName(ctx, EcouteurNotifications::class.java)
    /**
     * Controller callbacks, the session-change listener and all delayed checks are delivered on
     * this main-looper Handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** La session affichée, les sessions connues, et les rappels posés dessus. */
    private var courant: MediaController? = null
    /**
     * Replaced wholesale by adopter with the manager's latest list; choisir only picks among
     * these.
     */
    private var controleurs: List<MediaController> = emptyList()
    /**
     * One callback per controller, kept so they can all be unregistered before the list is
     * replaced.
     */
    private val rappels = HashMap<MediaController, MediaController.Callback>()

    /** Le paquet de l'application préférée, départage des sessions qui jouent. */
    var preferee: () -> String? = { null }

    /**
     * A null list from the manager is treated as no sessions, which clears the display.
     */
    private val surSessions = MediaSessionManager.OnActiveSessionsChangedListener {
        adopter(it ?: emptyList())
    }

    /** La session demandée à la main reste affichée jusqu'à [choisieJusqua]. */
    private var choisie: String? = null
    /**
     * Elapsed-realtime deadline; once it is passed, choisir forgets choisie.
     */
    private var choisieJusqua = 0L

    /** Le paquet qui a reçu la dernière commande, prioritaire parmi les sessions qui jouent. */
    private var derniereCommande: String? = null

    /** Jeton de la dernière demande de lecture : une demande plus récente ou une pause l'annule. */
    private var lectureEnCours: Any? = null

    /** L'appli demandée dont la session n'existe pas encore. */
    private var attendue: String? = null

    /** Lève le « chargement » si rien n'arrive, pour ne pas bloquer l'interface pour toujours. */
    private val finAttente = Runnable {
        // Acts only if a session is still awaited; if it appeared in time, sessionAttendueApparue
        // has already nulled attendue and removed this runnable.
        attendue?.let { attendue = null; lancement.value = null; Journal.log("Musique : $it n'a pas publié de session en 20 s") }
    }

    /**
     * Registers the listener before reading the current list, so a session that appears between
     * the two calls still reaches adopter through the listener.
     */
    fun demarrer() {
        // A launch still awaited when arreter dropped its timeout gets the timeout again.
        if (attendue != null) main.postDelayed(finAttente, ATTENTE_MS)
        try {
            gestionnaire.addOnActiveSessionsChangedListener(surSessions, composant, main)
            adopter(gestionnaire.getActiveSessions(composant))
            Journal.log("Musique : écoute des sessions média active (${controleurs.size} session(s))")
        } catch (e: SecurityException) {
            // Nothing is registered in this case, so etat stays null and commands fall through to
            // launching an app.
            Journal.log("Musique : accès aux notifications non accordé, pas de sessions média")
        }
    }

    fun arreter() {
        // Closes the browse and held connections before dropping the listeners, so no ArbreMedia
        // stays bound.
        fermerParcours()
        maintien?.fermer()
        maintien = null
        // Re-choices, checks and timeouts still queued would otherwise run after the stop.
        main.removeCallbacksAndMessages(null)
        try { gestionnaire.removeOnActiveSessionsChangedListener(surSessions) } catch (_: Exception) {}
        rappels.forEach { (c, r) -> c.unregisterCallback(r) }
        rappels.clear()
    }

    private fun adopter(liste: List<MediaController>) {
        // Old callbacks go first, so a controller present in both lists ends up with exactly one
        // callback; each one re-runs choisir on a playback or metadata change.
        rappels.forEach { (c, r) -> c.unregisterCallback(r) }
        rappels.clear()
        controleurs = liste
        for (c in liste) {
            val r = object : MediaController.Callback() {
                override fun onPlaybackStateChanged(state: PlaybackState?) = choisir()
                override fun onMetadataChanged(metadata: MediaMetadata?) = choisir()
            }
            c.registerCallback(r, main)
            rappels[c] = r
        }
        choisir()
    }

    /** Choisit la session à afficher parmi celles des autres applications. */
    private fun choisir() {
        // The packages in PAQUETS_IGNORES are never shown or controlled.
        val candidats = controleurs.filter { it.packageName !in PAQUETS_IGNORES }
        // A session counts as playing only if it also has a non-blank title, so a playing session
        // without metadata cannot win.
        val jouent = candidats
            .filter { it.playbackState?.state == PlaybackState.STATE_PLAYING && aUnTitre(it) }

        // Parmi celles qui jouent : la dernière commandée, puis la préférée, puis la première.
        val jouante = jouent.firstOrNull { it.packageName == derniereCommande }
            ?: jouent.firstOrNull { it.packageName == preferee() }
            ?: jouent.firstOrNull()

        // La session choisie passe avant tout tant que sa fenêtre court ; sinon on garde
        // l'actuelle si elle existe encore, ou la première qui a un titre.
        if (choisie != null && SystemClock.elapsedRealtime() > choisieJusqua) choisie = null
        // Example: lancer pinned X for 8 s; if X's controller is listed it wins even over another
        // app that is playing; if it is not listed, the current one is kept only when it already
        // belongs to X.
        val exigee = choisie?.let { p -> candidats.firstOrNull { it.packageName == p } }
        val qualifiee = courant?.takeIf { it.packageName == choisie }
        // Priority: the pinned app's session, the current one if it is the pinned app, the playing
        // session picked above, the current one if still listed, then the first with a title; null
        // when none qualifies, which clears etat.
        val nouveau = exigee
            ?: qualifiee
            ?: jouante
            ?: courant?.takeIf { it in candidats }
            ?: candidats.firstOrNull { aUnTitre(it) }

        // Logs only on a package change; the controller object may still be swapped for a new one
        // of the same package.
        if (nouveau?.packageName != courant?.packageName) {
            Journal.log("Musique : session affichée = ${nouveau?.packageName ?: "aucune"} " +
                "(${jouent.size} en lecture : ${jouent.joinToString { it.packageName }})")
        }
        courant = nouveau
        // publier runs on every call, even without a change, so metadata and position updates
        // reach etat.
        publier()
        // tenir returns early when this package already has the held connection, so calling it on
        // every choice costs little.
        tenir(courant?.packageName)

        // Une application vient d'être lancée : sa session est-elle enfin là ?
        attendue?.let { p ->
            candidats.firstOrNull { it.packageName == p }?.let { c ->
                sessionAttendueApparue(p, c)
            }
        }
    }

    /**
     * Reached from choisir when the awaited package's controller shows up: ends the launch wait,
     * pins that package for 8 s and starts playback unless it is already playing.
     */
    private fun sessionAttendueApparue(p: String, c: MediaController) {
        attendue = null
        lancement.value = null
        main.removeCallbacks(finAttente)
        choisie = p
        // The choisir posted 100 ms after the 8 000 ms window runs once the pin has expired, so it
        // is dropped and the normal priorities apply again.
        choisieJusqua = SystemClock.elapsedRealtime() + CHOIX_MS
        // On réévalue le choix une fois la fenêtre passée.
        main.postDelayed({ choisir() }, 8_100)
        // Sets courant directly instead of re-running choisir, which is already on the stack;
        // identity is compared because a new controller for the same package is a different
        // object.
        if (courant !== c) {
            courant = c
            Journal.log("Musique : session affichée = $p (choisie, tout juste apparue)")
            publier()
        }
        // Buffering and connecting also take the else branch; demanderLecture's check loop then
        // waits for them.
        when (val etat = c.playbackState?.state) {
            PlaybackState.STATE_PLAYING ->
                Journal.log("Musique : session de $p apparue, en lecture")
            else -> {
                Journal.log("Musique : session de $p apparue (état $etat), lecture demandée")
                demanderLecture(c)
            }
        }
    }

    /**
     * True only for a non-null, non-blank title.
     */
    private fun aUnTitre(c: MediaController): Boolean =
        c.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)?.isNotBlank() == true

    /**
     * Reads everything from the current controller at call time; position is the value stored in
     * the PlaybackState, not advanced by elapsed time.
     */
    private fun publier() {
        val c = courant
        if (c == null) { etat.value = null; return }
        val m = c.metadata
        val p = c.playbackState
        // Artist falls back to album artist, then empty; cover falls back from album art to
        // generic art; a missing duration gives 0.
        etat.value = EtatMusique(
            appli = c.packageName,
            nomAppli = try {
                // If the package cannot be resolved, its package name is shown instead of the
                // label.
                @Suppress("DEPRECATION")
                ctx.packageManager.getApplicationLabel(
                    ctx.packageManager.getApplicationInfo(c.packageName, 0)).toString()
            } catch (_: Exception) { c.packageName },
            titre = m?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty(),
            artiste = m?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: m?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST).orEmpty(),
            album = m?.getString(MediaMetadata.METADATA_KEY_ALBUM).orEmpty(),
            pochette = m?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: m?.getBitmap(MediaMetadata.METADATA_KEY_ART),
            enLecture = p?.state == PlaybackState.STATE_PLAYING,
            positionMs = p?.position ?: 0L,
            dureeMs = m?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
        )
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Commander la lecture — par la session de l'application elle-même.
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Demande la lecture à [c], puis vérifie qu'elle a suivi : on patiente tant qu'elle charge,
     * et, avec le serveur, on insiste par la touche média si c'est bien elle qui la recevrait.
     */
    private fun demanderLecture(c: MediaController) {
        val appli = c.packageName
        // A fresh object per request; a later request or a pause replaces lectureEnCours, and
        // encoreVoulu compares by identity, so every pending check of older requests stops.
        val jeton = Any()
        lectureEnCours = jeton
        c.transportControls.play()

        // These read the controller's state afresh on each call, not once at the start.
        fun etat() = c.playbackState?.state
        fun joue() = etat() == PlaybackState.STATE_PLAYING
        fun charge() = etat() == PlaybackState.STATE_BUFFERING || etat() == PlaybackState.STATE_CONNECTING
        // Also stops when the controller has left the session list.
        fun encoreVoulu() = lectureEnCours === jeton && c in controleurs

        // Counts checks that found the app still loading.
        var essais = 0
        val verif = object : Runnable {
            override fun run() {
                // The first check runs 900 ms after play(); while buffering or connecting it
                // re-checks every 900 ms, and at the 8th loading check, about 7.2 s in, it stops
                // waiting and treats play() as ignored.
                if (!encoreVoulu() || joue()) return
                if (charge()) {
                    essais++
                    if (essais < ESSAIS_CHARGEMENT) {
                        main.postDelayed(this, REPLI_LECTURE_MS)
                        return
                    }
                }
                // Without ServeurMaison.pret there is no shell route, so the failure is only
                // logged.
                if (!ServeurMaison.pret) {
                    Journal.log("Musique : $appli n'a pas suivi l'ordre de lecture (état ${etat()}), " +
                        "et sans l'accès avancé on ne peut pas insister")
                    return
                }
                // State taken on the main thread for the log lines written from the worker.
                val vu = etat()
                // Shell commands block, so they run on a worker thread; the follow-up check is
                // posted back to main.
                Thread {
                    try {
                        // La touche média ne part que si elle irait à cette application.
                        val boutons = CarteRepliquee.commandeShell(arrayOf("dumpsys", "media_session"))
                            .lineSequence()
                            .firstOrNull { it.contains("Media button session is") }
                            ?.substringAfter("is ")?.trim()
                            .orEmpty()
                        // The media-button line is expected to start with the package followed by
                        // a slash; if it names another app, a play key could start that app
                        // instead, so nothing is sent.
                        if (!boutons.startsWith("$appli/")) {
                            Journal.log("Musique : $appli n'a pas suivi l'ordre de lecture (état $vu), " +
                                "mais la touche média irait à « ${boutons.substringBefore(' ')} » : on s'abstient")
                            return@Thread
                        }
                        Journal.log("Musique : $appli n'a pas suivi l'ordre de lecture (état $vu), " +
                            "touche média envoyée par le shell")
                        // Sent once; the check 2 s later only logs the outcome and never retries.
                        CarteRepliquee.commandeShell(arrayOf("cmd", "media_session", "dispatch", "play"))
                        main.postDelayed({
                            if (encoreVoulu()) {
                                if (!joue() && !charge()) {
                                    Journal.log("Musique : $appli n'a pas démarré (état ${etat()}), malgré la touche média")
                                } else {
                                    Journal.log("Musique : $appli joue, après la touche média")
                                }
                            }
                        }, VERIF_LECTURE_MS)
                    } catch (e: Exception) {
                        Journal.erreur("Musique : touche média par le shell", e)
                    }
                }.start()
            }
        }
        // Starts the check loop described above.
        main.postDelayed(verif, REPLI_LECTURE_MS)
    }

    /** Lecture ou pause. S'il n'y a pas de session, on lance l'application préférée. */
    fun lecturePause(appliPreferee: String?) {
        val c = courant
        if (c != null) {
            // Any command here makes this package the preferred playing session in choisir.
            derniereCommande = c.packageName
            if (c.playbackState?.state == PlaybackState.STATE_PLAYING) {
                // La pause annule toute vérification de lecture en cours.
                lectureEnCours = null
                c.transportControls.pause()
            } else demanderLecture(c)
            return
        }
        // No session at all: launch the given app; with null nothing happens.
        if (appliPreferee != null) lancer(appliPreferee)
    }

    fun suivant() {
        // No-op without a current session; the skip goes through that app's own transport
        // controls.
        val c = courant ?: return
        Journal.log("Musique : piste suivante demandée à ${c.packageName}")
        c.transportControls.skipToNext()
    }

    fun precedent() {
        val c = courant ?: return
        Journal.log("Musique : piste précédente demandée à ${c.packageName}")
        c.transportControls.skipToPrevious()
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Tenir une connexion à l'application qui joue.
    // ═══════════════════════════════════════════════════════════════════════

    /** La connexion tenue sur l'application qui joue, pour que son son ne soit pas coupé. */
    private var maintien: ArbreMedia? = null

    /**
     * Tenir une connexion à [paquet], sauf s'il est connu pour ne pas publier de liste ; autoriser
     * aussi son son en arrière-plan.
     */
    private fun tenir(paquet: String?) {
        paquet ?: return
        // Background audio is granted even when no connection ends up held.
        autoriserSon(paquet)
        // Known list-less apps get no connection; apps with an unknown (null) or known list are
        // connected.
        val arbre = when {
            aUneListe(paquet) == false -> null
            else -> paquet
        }
        // Already holding this package, or nothing to hold and nothing held: nothing changes.
        if (arbre == maintien?.paquet) return
        // Any other held connection is closed before a new one opens, so at most one is held.
        maintien?.fermer(); maintien = null
        if (arbre == null) return
        val a = ArbreMedia(ctx, arbre)
        maintien = a
        // Success marks the app as publishing a list; failure records it as list-less, which is
        // persisted so later calls skip it, and drops the held connection only if it is still this
        // one.
        a.connecter(
            surPret = {
                noterListe(arbre, true)
                Journal.log("Musique : connexion tenue avec $arbre, pour que son son ne soit pas coupé")
            },
            surEchec = {
                noterListe(arbre, false)
                if (maintien === a) maintien = null
            },
        )
    }

    /** Les applis dont le son a déjà été autorisé ; retirées si l'autorisation échoue. */
    private val sonAutorise: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Autorise [paquet] à jouer en arrière-plan, par le shell, une fois par paquet. */
    private fun autoriserSon(paquet: String) {
        if (paquet in sonAutorise) return
        if (!ServeurMaison.pret) return
        // Added before the thread runs, so repeated calls do not start a second shell; a failure
        // removes it so a later call tries again.
        sonAutorise += paquet
        Thread {
            try {
                // One shell loop sets three app-ops to allow for the package; stderr is merged so
                // any error text ends up in the log.
                @Suppress("SpellCheckingInspection")
                val o = CarteRepliquee.commandeShell(arrayOf("sh", "-c",
                    "for o in CONTROL_AUDIO CONTROL_AUDIO_PARTIAL TAKE_AUDIO_FOCUS; do " +
                    "appops set $paquet \$o allow 2>&1; done")).trim()
                Journal.log("Musique : son en arrière-plan autorisé pour $paquet" +
                    (if (o.isEmpty()) "" else " ($o)"))
            } catch (e: Exception) {
                synchronized(sonAutorise) { sonAutorise -= paquet }
                Journal.erreur("Musique : autorisation du son pour $paquet", e)
            }
        }.start()
    }

    /**
     * Faire jouer [appli] : met en pause l'application qui joue, puis demande la lecture à sa
     * session si elle existe, sinon lance l'application (par le shell si le serveur est prêt)
     * et attend que sa session apparaisse.
     */
    fun lancer(appli: String) {
        // Only another app that is playing is paused; the target itself is left alone.
        courant?.takeIf { it.packageName != appli && it.playbackState?.state ==
            PlaybackState.STATE_PLAYING }?.let {
            Journal.log("Musique : ${it.packageName} mise en pause, on passe à $appli")
            it.transportControls.pause()
        }
        // Both priority fields point at the target and the pin lasts 8 s, so choisir shows it as
        // soon as its session is listed.
        derniereCommande = appli
        choisie = appli
        choisieJusqua = SystemClock.elapsedRealtime() + CHOIX_MS
        // An existing session, even a paused one, is driven directly without relaunching the app.
        val existant = controleurs.firstOrNull { it.packageName == appli }
        if (existant != null) {
            Journal.log("Musique : lecture demandée à $appli (session présente, état ${existant.playbackState?.state})")
            demanderLecture(existant)
            // The delayed choisir runs after the 8 s pin has expired and re-evaluates with normal
            // priorities; the immediate one shows the target now.
            main.postDelayed({ choisir() }, 8_100)
            choisir()
            return
        }
        main.postDelayed({ choisir() }, 8_100)
        // From here choisir watches for this package; any earlier timeout is removed so only this
        // launch's 20 s finAttente can clear the loading name.
        attendue = appli
        lancement.value = nomDe(appli)
        main.removeCallbacks(finAttente)
        main.postDelayed(finAttente, ATTENTE_MS)
        val pm = ctx.packageManager
        val recherche = Intent(android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
            .setPackage(appli)
        // The play-from-search intent is preferred when the app declares an activity for it, since
        // it asks the app to start playing rather than only to open.
        val rechercheSait = pm.queryIntentActivities(recherche, 0).isNotEmpty()
        val cible = pm.getLaunchIntentForPackage(appli)?.component
        // Lecture par recherche si l'application la connaît, sinon son activité de lancement.
        val commande = when {
            rechercheSait -> arrayOf(
                "am", "start", "--display", "0", "-a", android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH,
                "-p", appli, "--es", "query", "")
            cible != null -> arrayOf(
                "am", "start", "--display", "0", "-n", cible.flattenToShortString())
            else -> {
                Journal.log("Musique : $appli n'a ni lecture par recherche ni activité de lancement")
                // Returns before any launch; finAttente clears attendue and lancement on the next
                // pass of the main loop.
                main.post(finAttente)
                return
            }
        }
        // Without the shell the activity is started from this context, using the same choice
        // between the two intents; a failure is only logged.
        if (!ServeurMaison.pret) {
            ServeurMaison.sonderPlusTard()
            Journal.log("Musique : serveur absent, lancement direct de $appli (souvent refusé en arrière-plan)")
            (if (rechercheSait) recherche.putExtra(android.app.SearchManager.QUERY, "") else pm.getLaunchIntentForPackage(appli))
                ?.let { i -> try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Throwable) {
                    Journal.erreur("Musique : lancement de $appli", e) } }
            return
        }
        // The shell launch runs on a worker; only the first line of its output is logged.
        Thread {
            try {
                val ret = CarteRepliquee.commandeShell(commande)
                Journal.log("Musique : réveil de $appli par " +
                    (if (rechercheSait) "lecture par recherche" else "son activité") + " (shell) : " +
                    ret.trim().lines().firstOrNull().orEmpty())
            } catch (e: Exception) {
                Journal.erreur("Musique : réveil de $appli", e)
            }
        }.start()
    }

    /**
     * L'application publie-t-elle une liste ? `false` si elle n'a pas de service de navigation
     * ou si elle est connue pour ne pas en publier, `true` si elle en a déjà publié une, `null`
     * si on ne le sait pas encore.
     */
    private fun aUneListe(paquet: String): Boolean? {
        // Three-valued: false when ArbreMedia.service returns null or the package is in sansListe,
        // true once a connection succeeded during this run, null otherwise. Example: a new app
        // with a browse service gives null, so tenir and droite still try to connect.
        if (ArbreMedia.service(ctx, paquet) == null || paquet in sansListe) return false
        return if (paquet in avecListe) true else null
    }

    /** Les applications qui ont publié une liste. */
    private val avecListe = HashSet<String>()

    /**
     * Private preferences file holding the persisted list-less set.
     */
    private val memoire: SharedPreferences = ctx.getSharedPreferences("musique", Context.MODE_PRIVATE)

    /** Les applications qui n'en publient pas, gardées d'un lancement à l'autre. */
    private val sansListe: HashSet<String> =
        HashSet(memoire.getStringSet(CLE_SANS_LISTE, emptySet()) ?: emptySet())

    /**
     * A success is kept in memory only; a failure is persisted, saved and logged only the first
     * time for a package, and aUneListe checks sansListe first.
     */
    private fun noterListe(paquet: String, liste: Boolean) {
        if (liste) { avecListe += paquet; return }
        if (sansListe.add(paquet)) {
            // Writes a copy of the set, not the live one.
            memoire.edit().putStringSet(CLE_SANS_LISTE, HashSet(sansListe)).apply()
            Journal.log("Musique : $paquet ne publie pas de liste, ← et → y changent de piste")
        }
    }

    /** Parcourir la liste de l'application si elle en a une, sinon piste suivante. */
    fun droite(appliPreferee: String?) {
        // Falls back to the given app when nothing is current; returns when both are null.
        val appli = courant?.packageName ?: appliPreferee ?: return
        val liste = aUneListe(appli)
        // Known list-less: next track if a session exists; null and true both open the browser,
        // whose connection failure also records the answer.
        if (liste == false) {
            if (courant != null) suivant() else
                Journal.log("Musique : $appli ne publie pas de liste et rien ne joue")
            return
        }
        ouvrirParcours(appli)
    }

    /**
     * Piste précédente si l'application ne publie pas de liste ; si on ne le sait pas encore,
     * on la sonde d'abord.
     */
    fun gauche() {
        // Acts only when a session is current.
        val appli = courant?.packageName ?: return
        val liste = aUneListe(appli)
        if (liste == false) { precedent(); return }
        // Known to have a list: left does nothing here.
        if (liste == true) return
        // Unknown: a short-lived connection probes the app; success only records the answer, so
        // the next press stops at the check above, while failure goes back a track if the same app
        // is still current.
        val arbre = ArbreMedia(ctx, appli)
        arbre.connecter(surPret = {
            noterListe(appli, true)
            arbre.fermer()
        }, surEchec = {
            noterListe(appli, false)
            arbre.fermer()
            if (courant?.packageName == appli) precedent()
        })
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Parcours de l'arbre de médias de l'application.
    // ═══════════════════════════════════════════════════════════════════════

    /** La connexion à l'arbre en cours de parcours. */
    private var arbre: ArbreMedia? = null

    /** L'état du parcours affiché, ou null hors parcours. */
    val parcours = MutableStateFlow<EtatParcours?>(null)

    private fun ouvrirParcours(appli: String) {
        // Replaces any previous browse connection; every callback checks arbre === a, so replies
        // from a closed or replaced connection are dropped.
        fermerParcours()
        val a = ArbreMedia(ctx, appli)
        arbre = a
        val nomAppli = nomDe(appli)
        parcours.value = EtatParcours(appli, nomAppli, message = ctx.getString(R.string.musique_connexion, nomAppli))
        a.connecter(surPret = {
            noterListe(appli, true)
            if (arbre === a) chercherFavoris(a)
        }, surEchec = {
            noterListe(appli, false)
            if (arbre === a) {
                // Failure closes the browser and falls back to the next track, as droite does for
                // list-less apps.
                fermerParcours()
                if (courant?.packageName == appli) suivant()
            }
        })
    }

    /**
     * Ouvre directement les favoris s'ils sont à la racine ou dans un de ses dossiers ; sinon,
     * ou faute de réponse en 2,5 s, affiche la racine.
     */
    private fun chercherFavoris(a: ArbreMedia) {
        // Set by whichever path ends the search first; all later replies and the timeout then do
        // nothing.
        var fini = false
        a.enfants(null) { racine ->
            if (fini || arbre !== a) return@enfants
            // Favourites at the root: the path holds just that node.
            val direct = racine.firstOrNull { it.estFavoris() }
            if (direct != null) {
                fini = true
                ouvrirDossier(a, listOf(direct), racine)
                return@enfants
            }
            val dossiers = racine.filter { it.parcourable }
            if (dossiers.isEmpty()) {
                fini = true
                afficher(a, emptyList(), racine)
                return@enfants
            }
            // Counts folders that have not answered; when the last one has no favourites the root
            // is shown. Example: 3 folders without favourites count 3, 2, 1, 0 and then show the
            // root. A folder whose callback fires again counts only once.
            var restants = dossiers.size
            for (dossier in dossiers) {
                var premier = true
                a.enfants(dossier.id) { contenu ->
                    if (fini || arbre !== a) return@enfants
                    val f = contenu.firstOrNull { it.estFavoris() }
                    if (f != null) {
                        fini = true
                        // The path holds the folder and its favourites node, so going back returns
                        // to that folder.
                        ouvrirDossier(a, listOf(dossier, f), racine)
                        return@enfants
                    }
                    if (premier) restants--
                    premier = false
                    if (restants <= 0) {
                        fini = true
                        afficher(a, emptyList(), racine)
                    }
                }
            }
            // 2.5 s after the root arrived, the root is shown if no folder answered with
            // favourites; later answers are ignored.
            main.postDelayed({
                if (!fini && arbre === a) {
                    fini = true
                    afficher(a, emptyList(), racine)
                }
            }, 2_500)
        }
    }

    /**
     * Matched on title or id, case-insensitive; only browsable nodes qualify.
     */
    private fun NoeudMedia.estFavoris(): Boolean =
        parcourable && (titre.contains("favori", ignoreCase = true)
            || titre.contains("favourite", ignoreCase = true)
            || id.contains("FAVORITE", ignoreCase = true)
            || id.contains("favori", ignoreCase = true))

    /**
     * Ouvre le dossier au bout de [chemin]. Si ce premier contenu est vide et que [sinonRacine]
     * est donnée, c'est elle qu'on affiche.
     */
    private fun ouvrirDossier(a: ArbreMedia, chemin: List<NoeudMedia>, sinonRacine: List<NoeudMedia>? = null) {
        // Null for an empty path, which asks for the root's children.
        val dossier = chemin.lastOrNull()
        // Clears the list and shows loading; parcours must already be non-null, as set by
        // ouvrirParcours, or it stays null.
        parcours.value = parcours.value?.copy(chemin = chemin, elements = emptyList(), index = 0, chargement = true, message = "")
        // The children callback may fire more than once for the same folder; only the first reply
        // resets the index and may fall back to the root.
        var premier = true
        a.enfants(dossier?.id) { enfants ->
            if (arbre !== a) return@enfants
            val p = parcours.value ?: return@enfants
            if (p.chemin != chemin) return@enfants                     // l'utilisateur est allé ailleurs
            // Only with sinonRacine, from the favourites search: an empty first reply shows the
            // root list instead.
            if (premier && enfants.isEmpty() && sinonRacine != null) {
                Journal.log("Musique : ${chemin.last().titre} vide, racine affichée")
                afficher(a, emptyList(), sinonRacine)
                return@enfants
            }
            // Une mise à jour du même dossier garde la position, bornée au nouveau contenu.
            val index = if (premier) 0 else p.index.coerceIn(0, maxOf(0, enfants.size - 1))
            premier = false
            // Example: a later update with 3 items while index was 5 moves it to 2; an empty
            // update gives 0 and the empty-folder message.
            parcours.value = p.copy(elements = enfants, index = index, chargement = false,
                message = if (enfants.isEmpty()) ctx.getString(R.string.musique_dossier_vide) else "")
            Journal.log("Musique : parcours ${chemin.joinToString(" › ") { it.titre }.ifEmpty { "racine" }}, ${enfants.size} élément(s)")
        }
    }

    private fun afficher(a: ArbreMedia, chemin: List<NoeudMedia>, contenu: List<NoeudMedia>) {
        // Ignored once the browser closed or switched connection; the path is always empty because
        // this shows the root.
        if (arbre !== a) return
        parcours.value = parcours.value?.copy(chemin = chemin, elements = contenu, index = 0, chargement = false,
            message = if (contenu.isEmpty()) ctx.getString(R.string.musique_rien_parcourir) else "")
        Journal.log("Musique : parcours racine, ${contenu.size} élément(s)")
    }

    fun parcoursDeplacer(delta: Int) {
        val p = parcours.value ?: return
        if (p.elements.isEmpty()) return
        // Wraps around both ends: with 5 items, -1 from 0 gives (0 - 1 + 5) % 5 = 4, and +1 from 4
        // gives 0.
        parcours.value = p.copy(index = (p.index + delta + p.elements.size) % p.elements.size)
    }

    fun parcoursOk() {
        val p = parcours.value ?: return
        val a = arbre ?: return
        val n = p.elements.getOrNull(p.index) ?: return
        // Playable items are played through the browse connection and the browser closes; a
        // browsable item opens one level deeper.
        if (n.lisible) {
            // Marks the app as last commanded so choisir prefers it among playing sessions.
            derniereCommande = a.paquet
            a.jouer(n)
            parcours.value = null
            // La connexion du parcours devient celle qu'on tient.
            if (maintien !== a) { maintien?.fermer(); maintien = a }
            // Cleared without closing, because the same connection is now held in maintien.
            arbre = null
            autoriserSon(a.paquet)
            choisir()
        } else if (n.parcourable) ouvrirDossier(a, p.chemin + n)
    }

    fun parcoursRetour() {
        val p = parcours.value ?: return
        val a = arbre ?: return
        // At the root, back leaves the browser.
        if (p.chemin.isEmpty()) { fermerParcours(); return }
        val chemin = p.chemin.dropLast(1)
        if (chemin.isEmpty()) {
            // Retour à la racine : on la redemande à l'application.
            parcours.value = p.copy(chemin = emptyList(), elements = emptyList(), index = 0, chargement = true, message = "")
            // The reply is used only if the user is still at the root when it arrives.
            a.enfants(null) { racine -> if (arbre === a && parcours.value?.chemin?.isEmpty() == true) afficher(a, emptyList(), racine) }
        } else ouvrirDossier(a, chemin)
    }

    /** Peut-on proposer le parcours ? Oui, sauf pour une application connue sans liste. */
    fun peutParcourir(appliPreferee: String?): Boolean {
        val appli = courant?.packageName ?: appliPreferee ?: return false
        // True while the answer is unknown, so the option is offered until a failed connection
        // says otherwise.
        return aUneListe(appli) != false
    }

    fun fermerParcours() {
        // Closes only the browse connection; one already handed to maintien is untouched because
        // arbre was cleared at that point.
        arbre?.fermer()
        arbre = null
        parcours.value = null
    }

    /**
     * Same label lookup as in publier, falling back to the package name.
     */
    private fun nomDe(paquet: String): String = try {
        @Suppress("DEPRECATION")
        ctx.packageManager.getApplicationLabel(
            ctx.packageManager.getApplicationInfo(paquet, 0)).toString()
    } catch (_: Exception) { paquet }

    /** Le nom de l'application dont on attend la session, ou null. */
    val lancement = MutableStateFlow<String?>(null)

    /**
     * Delays in milliseconds: REPLI_LECTURE_MS spaces the checks of demanderLecture,
     * ESSAIS_CHARGEMENT caps its loading checks, and VERIF_LECTURE_MS is the wait after the media
     * key.
     */
    companion object {
        const val ATTENTE_MS = 20_000L
        const val VERIF_LECTURE_MS = 2_000L
        const val ESSAIS_CHARGEMENT = 8
        const val REPLI_LECTURE_MS = 900L

        const val CHOIX_MS = 8_000L

        // Preference key of the persisted list-less set.
        private const val CLE_SANS_LISTE = "sansListe"

        // Packages that choisir never considers.
        val PAQUETS_IGNORES = setOf(
            "com.fenmenex.citizenband",
            "com.fenmenex.solostrada",
        )
    }
}
