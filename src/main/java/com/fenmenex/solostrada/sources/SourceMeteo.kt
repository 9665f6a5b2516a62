/*
 * Tracks the rain forecast at the device's position and turns it into a display state plus spoken
 * warnings, all on one background thread. Every public entry point posts to h, and the minute tick
 * runs cycle(). cycle() picks a position and refetches when data is missing, over five minutes old
 * or the device moved more than 3 km, then publier() derives an EtatMeteo from the stored slices.
 * lire() tries the 5-minute Météo-France grid first when a key is set and the point lies in the
 * France box, else the 15-minute Open-Meteo series. Radar alerts from other apps and the test
 * bench share the same voice, log and banner callback; demarrer() must run first.
 */
package com.fenmenex.solostrada.sources

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.speech.tts.TextToSpeech
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.audio.GardeVolumes
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * Pluie prévue à la position actuelle.
 *
 * Lecture au départ, toutes les 5 minutes au plus tard, et dès qu'on
 * a bougé de plus de 3 km depuis la dernière lecture : Météo-France si
 * une clé est enregistrée, sinon Open-Meteo.
 *
 * Annonce vocale au plus une fois par épisode, dans l'heure, sans
 * renouvellement avant 20 minutes de beau temps, jamais par-dessus
 * quelqu'un qui parle déjà.
 */
class SourceMeteo(
    private val ctx: Context,
    private val muet: Boolean = false
) {
    /**
     * Dedicated thread whose looper runs every tick, network read, location callback and radar
     * retry, so the mutable fields below are changed from this thread by the code shown, voixPrete
     * excepted.
     */
    private val fil = HandlerThread("meteo").also { it.start() }
    /**
     * Posting here serializes all work; network calls block this thread, so a slow server delays
     * the next tick instead of overlapping it.
     */
    private val h = Handler(fil.looper)

    /** État prêt à afficher, null sans prévision. */
    val etat = MutableStateFlow<EtatMeteo?>(null)

    /** Vrai quand quelqu'un parle déjà : on ne parle pas par-dessus. */
    var occupe: () -> Boolean = { false }

    /** Reçoit le texte du bandeau à chaque annonce. */
    var surAnnonce: (String) -> Unit = {}

    /** Clé du portail Météo-France, vide si aucune. */
    var cleMeteoFrance: () -> String = { "" }

    /**
     * Created once by preparerVoix() when not muet; stopped, shut down and cleared by arreter().
     */
    private var voix: TextToSpeech? = null
    @Volatile private var voixPrete = false

    // Prévision brute en mm/h : tranches de 15 min (Open-Meteo) ou de
    // 5 min (Météo-France).
    private data class Tranche(val debutMs: Long, val finMs: Long, val mmh: Double)

    /**
     * Slices in time order, replaced whole by each successful read; empty makes publier() clear
     * etat and makes cycle() read at once.
     */
    private var tranches = emptyList<Tranche>()
    /**
     * Time of the read that produced tranches; publier() flags the state stale once this is more
     * than PEREMPTION_MS old.
     */
    private var recuMs = 0L
    /** Heure de la dernière demande de lecture. */
    private var demandeMs = 0L
    /** Force de pluie dite pour la dernière alerte radar : la même
     *  zone ne reparle que si elle devient plus forte. Remise à zéro
     *  par [oublierRadar]. */
    private var radarForce: IntensitePluie? = null
    /**
     * Provider label shown with the state; the value "banc" also lets publier() announce without a
     * confirming read.
     */
    private var source = ""
    /**
     * Position of the last successful read, origin of the 3 km move test; while null no move is
     * ever detected.
     */
    private var lieuLecture: Pair<Double, Double>? = null
    /**
     * Position imposed by banc(); while set it short-circuits position() entirely.
     */
    private var lieuBanc: Pair<Double, Double>? = null
    /**
     * Newest fix seen, from cached locations or a fresh request; it only moves forward in time.
     */
    private var derniere: Location? = null
    /** Pluie de l'épisode déjà annoncée. */
    private var annoncee = false
    /**
     * Start of the current dry spell, 0 while rain is inside the horizon; annoncee is cleared once
     * the spell passes 20 min.
     */
    private var secDepuisMs = 0L
    /**
     * recuMs of the read that first showed the current rain; a different recuMs later means a
     * second read confirmed it.
     */
    private var vueParLectureMs = 0L
    /**
     * Until this time Météo-France is skipped after an auth or quota refusal.
     */
    private var mfReposMs = 0L

    private var demarre = false

    /**
     * Self-rescheduling tick: an exception in one cycle is logged and never stops the next, and it
     * stops once demarre is false. Example: run at 12:00:42.500 gives a delay of 60000 − 42500 +
     * 300 = 17800 ms, so the next run is at 12:01:00.300.
     */
    private val tic: Runnable = Runnable {
        if (demarre) {
            runCatching { cycle() }.onFailure { Journal.erreur("Météo", it) }
            // Tic calé sur la minute, 300 ms après.
            h.postDelayed(tic, 60_000L - System.currentTimeMillis() % 60_000L + 300)
        }
    }

    /**
     * A second call while running is ignored; the first tick runs immediately on h.
     */
    fun demarrer() {
        h.post {
            if (demarre) return@post
            demarre = true
            if (!muet) preparerVoix()
            tic.run()
        }
    }

    /**
     * Resets forecast and announcement memory and releases speech; removeCallbacksAndMessages also
     * drops the queued tick and any radar retry.
     */
    fun arreter() {
        h.post {
            demarre = false
            h.removeCallbacksAndMessages(null)
            etat.value = null
            tranches = emptyList()
            recuMs = 0L
            demandeMs = 0L
            lieuLecture = null
            annoncee = false
            radarMs = 0L
            radarForce = null
            radarEnAttente = null
            runCatching { voix?.stop(); voix?.shutdown() }
            voix = null
            voixPrete = false
        }
    }

    /**
     * Fetches only when needed, but always republishes, so staleness and announcement decisions
     * advance every minute even without new data.
     */
    private fun cycle() {
        val maintenant = System.currentTimeMillis()
        // While a bench forecast is frozen, no position is looked up and nothing is refetched.
        if (maintenant >= gelBancMs) {
            val lieu = position(maintenant)
            if (lieu != null) {
                val l0 = lieuLecture
                // No move is counted before the first read, since l0 is null then.
                val bouge = l0 != null && distanceM(l0, lieu) > DEPLACEMENT_M
                // On relit dès qu'on a bougé, au pire toutes les 5 min,
                // mais jamais plus d'une relecture par minute.
                if ((tranches.isEmpty() || maintenant - demandeMs >= RAFRAICHIR_MS || bouge) &&
                    maintenant - demandeMs >= ENTRE_LECTURES_MS
                ) {
                    // Example: data 2 min old and moved 3.2 km reads with reason déplacement; data
                    // 40 s old and moved waits until a full minute has passed since the last
                    // request.
                    lire(lieu, maintenant, if (bouge) "déplacement" else "échéance")
                }
            }
        }
        // Fresh clock, because lire() may have blocked on the network for several seconds.
        publier(System.currentTimeMillis())
    }

    /** Position récente la meilleure possible, null si rien d'utilisable. */
    private fun position(maintenant: Long): Pair<Double, Double>? {
        lieuBanc?.let { return it }
        // Either precise or approximate permission is enough; the missing-permission message is
        // logged once per run of refusals and rearmed as soon as one is granted.
        val fine = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val large = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!fine && !large) {
            if (!sansPermissionDit) {
                sansPermissionDit = true
                Journal.log("Météo : position non autorisée (écran du téléphone, ligne « Position »), pas de prévision de pluie")
            }
            return null
        }
        sansPermissionDit = false
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Newest cached location across enabled providers; an exception from one provider, or from
        // the whole lookup, just yields nothing.
        val connue = runCatching {
            lm.getProviders(true).mapNotNull {
                runCatching { lm.getLastKnownLocation(it) }.getOrNull()
            }.maxByOrNull { it.time }
        }.getOrNull()
        // Replaces derniere only with a newer fix, so an older cached location never overwrites a
        // fresh one.
        if (connue != null && (derniere == null || connue.time > derniere!!.time)) derniere = connue

        // Vieille de plus de 3 min : on redemande un vrai fix
        // (getCurrentLocation, API 30), au plus une fois toutes les 30 s.
        val age = if (derniere == null) Long.MAX_VALUE else maintenant - derniere!!.time
        // Example: last fix 4 min old and no request in the last 30 s on API 30 or later sends one
        // getCurrentLocation request; below API 30 only cached fixes are used.
        if (age > POSITION_FRAICHE_MS && maintenant - demandePositionMs > 30_000L &&
            Build.VERSION.SDK_INT >= 30
        ) {
            demandePositionMs = maintenant
            // Fused is chosen when the platform lists it, then the network provider if enabled,
            // else GPS.
            val fournisseur = when {
                Build.VERSION.SDK_INT >= 31 && "fused" in lm.allProviders -> LocationManager.FUSED_PROVIDER
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                else -> LocationManager.GPS_PROVIDER
            }
            runCatching {
                // The executor posts the result to h, so the callback changes state on the same
                // thread; a non-null fix reruns cycle() at once instead of waiting for the next
                // minute.
                lm.getCurrentLocation(fournisseur, null, { h.post(it) }) { frais ->
                    if (frais != null) {
                        derniere = frais
                        if (demarre) runCatching { cycle() }
                    }
                }
            }.onFailure { Journal.log("Météo : demande de position refusée (${it.javaClass.simpleName})") }
        }
        // En attendant le fix, la dernière position connue sert jusqu'à 20 min.
        val ancre = derniere
        val ageAncre = if (ancre == null) Long.MAX_VALUE else maintenant - ancre.time
        // Example: a fix 12 min old is still used while a fresh request is pending; at 25 min
        // position() returns null and this cycle reads nothing.
        if (ancre != null && ageAncre <= POSITION_MAX_MS) {
            if (sansPositionDit) { sansPositionDit = false; Journal.log("Météo : position retrouvée") }
            return ancre.latitude to ancre.longitude
        }
        // Pas de position récente : on le dit une fois.
        if (!sansPositionDit) {
            sansPositionDit = true
            Journal.log("Météo : pas de position récente (autorisation « toujours » accordée ?), prévision en attente")
        }
        return null
    }
    /**
     * These flags keep each position problem to a single log line until it clears.
     */
    private var sansPermissionDit = false
    private var sansPositionDit = false
    /**
     * Time of the last fresh-fix request, limiting them to one per 30 s.
     */
    private var demandePositionMs = 0L

    /**
     * Distance in meters from Location.distanceBetween, compared with DEPLACEMENT_M.
     */
    private fun distanceM(a: Pair<Double, Double>, b: Pair<Double, Double>): Float {
        val r = FloatArray(1)
        Location.distanceBetween(a.first, a.second, b.first, b.second, r)
        return r[0]
    }

    /**
     * demandeMs is stamped before any network work, so a failed read still counts toward the
     * one-per-minute limit.
     */
    private fun lire(position: Pair<Double, Double>, maintenant: Long, raison: String) {
        demandeMs = maintenant
        // Two decimals with Locale.US, so the query always uses a dot as decimal separator.
        val lat = "%.2f".format(Locale.US, position.first)
        val lon = "%.2f".format(Locale.US, position.second)
        // Rough latitude and longitude box: inside it Météo-France is tried first and the
        // Open-Meteo request adds a model parameter.
        val france = position.first in 41.2..51.3 && position.second in -5.3..9.7
        // Météo-France d'abord si une clé est enregistrée ; Open-Meteo
        // prend le relais (modèle meteofrance_seamless en France).
        if (france && lireMeteoFrance(position, maintenant, raison)) return
        // past_minutely_15=1 : un quart d'heure passé en plus des 10 à venir.
        val url =
            "$racineOpenMeteo/v1/forecast?latitude=$lat&longitude=$lon" +
                    "&minutely_15=precipitation&forecast_minutely_15=$TRANCHES&past_minutely_15=1&timeformat=unixtime" +
                    if (france) "&models=meteofrance_seamless" else ""
        try {
            // A non-200 answer or an exception leaves tranches, recuMs and lieuLecture untouched,
            // so the previous forecast stays in use and ages toward stale.
            val c = (URL(url).openConnection() as HttpURLConnection)
                .apply { connectTimeout = 8000; readTimeout = 8000 }
            val code = c.responseCode
            if (code != 200) {
                Journal.log("Météo : Open-Meteo répond $code ($raison)")
                c.disconnect(); return
            }
            val corps = c.inputStream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
            c.disconnect()
            val m = JSONObject(corps).getJSONObject("minutely_15")
            val t = m.getJSONArray("time")
            val p = m.getJSONArray("precipitation")
            // Each time value is the end of a 15-minute slice in Unix seconds; a null
            // precipitation counts as dry.
            val lu = (0 until t.length()).map {
                val fin = t.getLong(it) * 1000
                // Example: time 1000 s with 0.3 mm gives a slice from 100000 to 1000000 ms at 1.2
                // mm/h.
                Tranche(fin - QUART_MS, fin, (if (p.isNull(it)) 0.0 else p.getDouble(it)) * 4.0)  // mm/quart -> mm/h
            }
            // Stored only after parsing succeeded, so a malformed body keeps the old forecast.
            tranches = lu
            recuMs = maintenant
            lieuLecture = position
            source = if (france) "Open-Meteo (AROME)" else "Open-Meteo"
            // Une ligne par relevé : lue après une alerte, elle dit
            // ce que l'app a VU, pas ce qu'elle a pensé.
            val resume = lu.filter { it.finMs > maintenant }
                .joinToString(" ") { "%.1f".format(Locale.US, it.mmh) }
            Journal.log("Météo : ${source} lu ($raison), mm/h par quart d'heure : $resume")
        } catch (e: Exception) {
            Journal.log("Météo : Open-Meteo injoignable ($raison) : ${e.javaClass.simpleName} ${e.message?.take(60).orEmpty()}")
        }
    }

    /** État à afficher maintenant : périmé au-delà de 20 min sans
     *  nouvelles, pluie retenue jusqu'à 90 min devant. Annonce vocale
     *  décidée au même endroit. */
    private fun publier(maintenant: Long) {
        val t = tranches
        if (t.isEmpty()) { etat.value = null; return }
        // Stale data is still published for display but blocks the spoken announcement below.
        val perime = maintenant - recuMs > PEREMPTION_MS
        // Premier épisode au-dessus du seuil qui totalise au moins
        // 0,1 mm (ou qui touche la fin de la prévision).
        val q = t.filter { it.finMs > maintenant }
        // i and j will bound the first episode in q, both -1 if none; k scans forward.
        var i = -1; var j = -1; var k = 0
        while (k < q.size) {
            if (q[k].mmh < SEUIL_MMH) { k++; continue }
            var f = k
            while (f + 1 < q.size && q[f + 1].mmh >= SEUIL_MMH) f++
            val mmSerie = q.subList(k, f + 1).sumOf { it.mmh * (it.finMs - it.debutMs) / 3_600_000.0 }
            if (mmSerie >= EPISODE_MIN_MM || f == q.size - 1) { i = k; j = f; break }
            k = f + 1
        }
        val dans = if (i >= 0) q[i].debutMs else 0L
        // No episode, or one starting beyond HORIZON_MS, is treated as dry: the state carries no
        // rain.
        if (i < 0 || dans - maintenant > HORIZON_MS) {
            // Beau temps tenu 20 min : une nouvelle pluie pourra être annoncée.
            if (secDepuisMs == 0L) secDepuisMs = maintenant
            if (annoncee && maintenant - secDepuisMs > REPOS_ANNONCE_MS) {
                annoncee = false
            }
            // Resetting makes the next episode wait for its own confirming read.
            vueParLectureMs = 0L
            etat.value = EtatMeteo(perime, null, source = source)
            return
        }
        secDepuisMs = 0L
        // When the episode runs to the last slice its end is unknown, so duration and remaining
        // time become -1.
        val finConnue = j < q.size - 1
        val fin = q[j].finMs
        val episode = q.subList(i, j + 1)
        val picMmh = episode.maxOf { it.mmh }
        // Classified by the episode's peak rate. Example: peak 3.0 mm/h gives MODEREE, 8.0 gives
        // FORTE.
        val intensite = when {
            picMmh >= FORTE_MMH -> IntensitePluie.FORTE
            picMmh >= MODEREE_MMH -> IntensitePluie.MODEREE
            else -> IntensitePluie.FAIBLE
        }
        val enCours = dans <= maintenant
        // Rounded up to whole minutes: a start 61 s ahead gives 2, so rain still in the future
        // never shows 0 min.
        val dansMin = if (enCours) 0 else ((dans - maintenant + 59_999L) / 60_000L).toInt()
        // Truncated minutes from start to end; example: 12:10 to 12:40 gives 30.
        val dureeMin = if (!finConnue) -1 else ((fin - dans) / 60_000L).toInt()
        // Minutes restantes jusqu'à la fin de l'épisode, -1 si elle est
        // au-delà de la prévision.
        val resteMin = if (!finConnue) -1 else ((fin - maintenant + 59_999L) / 60_000L).toInt()
        val nouveau = EtatMeteo(perime, intensite, enCours, dansMin, dureeMin, resteMin, source)

        val avant = etat.value
        etat.value = nouveau

        // Journal au changement d'état seulement.
        if (avant?.pluie != nouveau.pluie || avant?.enCours != nouveau.enCours ||
            avant?.dureeMin != nouveau.dureeMin) {
            // Times in the log use the device time zone.
            val hhmm = SimpleDateFormat("HH:mm", Locale.FRANCE)
            val nomForce = when (intensite) {
                IntensitePluie.FAIBLE -> "faible"
                IntensitePluie.MODEREE -> "modérée"
                IntensitePluie.FORTE -> "forte"
            }
            Journal.log(
                "Météo : pluie $nomForce (${"%.1f".format(Locale.US, picMmh)} mm/h) de ${
                    hhmm.format(
                        Date(dans)
                    )
                } à ${if (finConnue) hhmm.format(Date(fin)) else "au-delà de l'horizon"}" +
                        (if (enCours) ", en cours" else ", dans $dansMin min")
            )
        }
        // Pluie lointaine : annoncée seulement si une lecture suivante la
        // confirme ; proche (15 min ou moins) ou au banc, tout de suite.
        if (vueParLectureMs == 0L) vueParLectureMs = recuMs
        // Example: rain 40 min away, first seen in the 12:00 read, is held; when the 12:05 read
        // still shows it, recuMs differs and it may be announced. Within 15 min it qualifies at
        // once.
        val nouveauRegard = recuMs != vueParLectureMs || dansMin <= ANNONCE_SANS_CONFIRMATION_MIN || source == "banc"
        // Une alerte radar dite il y a moins de 20 min suffit.
        val radarRecent = maintenant - radarMs < 20 * 60_000L
        // Every condition must hold; when only occupe() or radarRecent blocks it, annoncee stays
        // false and the next tick tries again.
        if (!muet && !enCours && !perime && dansMin <= ANNONCE_MIN && !annoncee
            && nouveauRegard && !radarRecent && !occupe()
        ) {
            annoncee = true
            annoncer(nouveau)
        }
        // Pluie déjà là : plus rien à annoncer pour cet épisode.
        if (enCours) annoncee = true
    }

    // --- Voix ---------------------------------------------------

    private fun preparerVoix() {
        // Keeps a single engine; arreter() clears it, so a restart builds a new one.
        if (voix != null) return
        runCatching {
            // Initialisation is asynchronous: until the listener reports success, speak is not
            // attempted, and a failure leaves voixPrete false for this engine.
            voix = TextToSpeech(ctx) { code ->
                voixPrete = (code == TextToSpeech.SUCCESS)
                // Attributes route the speech as navigation guidance.
                if (voixPrete) runCatching {
                    voix?.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                }
            }
        }.onFailure { Journal.erreur("Météo : synthèse vocale", it) }
    }

    /** « faible », « modérée », « forte » comme on les dirait de vive voix. */
    private fun nomPluie(i: IntensitePluie) = ctx.getString(
        when (i) {
            IntensitePluie.FAIBLE -> R.string.meteo_pluie_faible
            IntensitePluie.MODEREE -> R.string.meteo_pluie_moderee
            IntensitePluie.FORTE -> R.string.meteo_pluie_forte
        }
    )

    /** Annonce vocale de la pluie à venir, puis le texte du bandeau
     *  passé à [surAnnonce]. */
    private fun annoncer(e: EtatMeteo) {
        // A state without rain gives nothing to say.
        val niveau = nomPluie(e.pluie ?: return)
        val dans = e.dansMin.coerceAtLeast(5)  // « dans 2 min » ne se dit pas
        // Nearest multiple of 5: 12 becomes 10, 13 becomes 15, and a dansMin of 2 becomes 5 after
        // the floor above.
        val dans5 = ((dans + 2) / 5) * 5
        val phrase = ctx.getString(R.string.meteo_voix, niveau, dans5)
        val duree = if (e.dureeMin < 0) ctx.getString(R.string.meteo_longue)
        else ctx.getString(R.string.meteo_minutes, e.dureeMin)
        // speak is skipped when the engine is not ready, yet the log and banner still go out.
        // QUEUE_FLUSH drops anything this engine had queued.
        val code = if (voixPrete) runCatching {
            voix?.speak(phrase, TextToSpeech.QUEUE_FLUSH, GardeVolumes.obtenir(ctx).parametresAnnonce(), "pluie")
        }.getOrNull() else null
        Journal.log("Météo : pluie annoncée (voix ${if (code == TextToSpeech.SUCCESS) "lancée" else "indisponible"}) : « $phrase »")
        // The banner shows the exact dansMin, not the rounded spoken value.
        surAnnonce(ctx.getString(R.string.meteo_bandeau, niveau, e.dansMin, duree))
    }

    // --- Alertes de pluie externes (radar) ------------------------

    private var radarMs = 0L
    /**
     * Pending tenterRadar retry, kept so a newer alert or oublierRadar can cancel it.
     */
    private var radarEnAttente: Runnable? = null

    /** Alerte de pluie reçue d'une autre appli : rien à dire, déjà
     *  dite, ou une phrase (remise à plus tard si quelqu'un parle). */
    fun alerteRadar(a: AlertePluie) {
        // Ignored when stopped or muet.
        h.post {
            if (!demarre || muet) return@post
            // Nouvelle mesure, nouveau débat : ce qui se disait contre
            // l'ancien chiffre ne vaut plus.
            radarEnAttente?.let { h.removeCallbacks(it); radarEnAttente = null }
            // An empty distance is taken as rain already here, and nothing is said.
            if (a.distance.isEmpty()) {
                Journal.log("Alerte pluie : déjà là, rien à dire")
                return@post
            }
            // Within 20 min of the last spoken alert, only a stronger intensity by
            // IntensitePluie's ordering speaks again; example: FAIBLE was said, MODEREE arrives,
            // it is spoken.
            if (System.currentTimeMillis() - radarMs < 20 * 60_000L && radarForce != null) {
                if (a.intensite <= radarForce!!) {
                    Journal.log("Alerte pluie : déjà dite, pas plus forte")
                    return@post
                }
            }
            // Gives the retry loop ATTENTE_RADAR_MS to find a quiet moment.
            tenterRadar(a, System.currentTimeMillis() + ATTENTE_RADAR_MS)
        }
    }

    /**
     * Retries every 5 s while someone speaks or the engine is not ready. After limiteMs a busy
     * speaker drops the alert, while an unready engine no longer holds it back: it goes out as log
     * and banner only.
     */
    private fun tenterRadar(a: AlertePluie, limiteMs: Long) {
        val expire = System.currentTimeMillis() > limiteMs
        if (occupe() || (!voixPrete && !expire)) {
            if (expire) {
                Journal.log("Alerte pluie : occupé trop longtemps, abandonnée")
                return
            }
            val suite = Runnable { tenterRadar(a, limiteMs) }
            h.postDelayed(suite, 5_000)
            radarEnAttente = suite
            return
        }
        radarEnAttente = null
        // Stamped before speaking; it also holds back forecast announcements in publier() for 20
        // min.
        radarMs = System.currentTimeMillis()
        radarForce = a.intensite
        val niveau = nomPluie(a.intensite)
        // Distance rounded to whole units; a missing value counts as 0, and anything under 2 takes
        // the nearby phrasing.
        val d = a.valeur?.let { Math.round(it).toInt() } ?: 0
        val unite = when (a.unite.lowercase(Locale.ROOT)) {
            "km" -> ctx.getString(R.string.radar_km)
            "mi" -> ctx.getString(R.string.radar_mi)
            else -> a.unite
        }
        val phrase = if (d < 2) {
            ctx.getString(R.string.radar_voix_proche, niveau)
        } else {
            ctx.getString(R.string.radar_voix, niveau, d, unite)
        }
        val code = if (voixPrete) runCatching {
            voix?.speak(phrase, TextToSpeech.QUEUE_FLUSH, GardeVolumes.obtenir(ctx).parametresAnnonce(), "radar")
        }.getOrNull() else null
        Journal.log("Alerte pluie : dite (voix ${if (code == TextToSpeech.SUCCESS) "lancée" else "indisponible"}) : « $phrase »")
        // The banner receives the distance text and unit as received, not the rounded or
        // translated ones.
        surAnnonce(ctx.getString(R.string.radar_bandeau, niveau, a.distance, a.unite, a.appli))
    }

    /** La mémoire du radar repart à zéro. */
    fun oublierRadar() {
        // Cancels a pending retry and forgets the last spoken alert, so the next alert speaks even
        // if it is not stronger.
        h.post { radarEnAttente?.let { h.removeCallbacks(it); radarEnAttente = null }; radarMs = 0L; radarForce = null }
    }

    // --- Banc d'essai ----------------------------------------------

    private var gelBancMs = 0L

    /** Remplace la prévision vivante par une fausse pluie, gelée 10 min,
     *  pour essayer l'annonce. Position imposée si lat et lon sont
     *  donnés ; dansMin<0 sans position rend la main au vivant.
     * @param dureeMin 0 = pluie sans fin annoncée (la longue). */
    fun banc(lat: Double?, lon: Double?, dansMin: Int, dureeMin: Int, mmh: Double) {
        h.post {
            val maintenant = System.currentTimeMillis()
            // An imposed position also clears the freeze and the request time, so the next cycle
            // reads the live forecast there unless fake rain follows in the same call.
            if (lat != null && lon != null) { lieuBanc = lat to lon; demandeMs = 0L; gelBancMs = 0L; Journal.log("Météo (banc) : position imposée") }
            if (dansMin >= 0) {
                val debut = maintenant + dansMin * 60_000L
                // A dureeMin of 0 or less gives four hours of rain with no dry slice after it, so
                // publier() sees the episode reach the end of the data and reports an unknown end.
                val fin = if (dureeMin > 0) debut + dureeMin * 60_000L else maintenant + 4 * 3_600_000L
                // Example: dansMin 10, dureeMin 20, mmh 3 give a dry slice from one minute ago to
                // +10, rain at 3 mm/h to +30, dry to +90.
                val lu = listOf(
                    Tranche(maintenant - 60_000L, debut, 0.0),
                    Tranche(debut, fin, mmh),
                ) + (if (dureeMin > 0)
                    listOf(Tranche(fin, fin + 3_600_000L, 0.0))
                else listOf())
                tranches = lu; recuMs = maintenant; source = "banc"
                // Freezes live fetching for 10 min so cycle() does not replace the fake rain.
                gelBancMs = maintenant + 10 * 60_000L
                // Re-arms the announcement so the bench speaks even after an earlier one.
                annoncee = false; secDepuisMs = 0L
                Journal.log("Météo (banc) : fausse pluie à ${mmh} mm/h dans ${dansMin} min, ${if (dureeMin > 0) "$dureeMin min" else "sans fin"}")
            } else if (lat == null) {
                // A negative dansMin without latitude ends the bench: live position and forecast
                // return, and the empty list forces a read on the next cycle.
                gelBancMs = 0L; lieuBanc = null; demandeMs = 0L; tranches = emptyList()
                Journal.log("Météo (banc) : retour à la vraie prévision")
            }
            // Runs a cycle at once instead of waiting for the minute tick.
            if (demarre) runCatching { cycle() }
        }
    }

    // --- Météo-France : prévision à 5 min (clé du portail) --------
    // Couche _PT5M : le réseau le plus récent se retrouve depuis
    // l'horloge, une échéance = un point à un instant (GRIB2 -> mm/h).
    // Tout échec rend la main à Open-Meteo.
    private fun lireMeteoFrance(position: Pair<Double, Double>, maintenant: Long, raison: String): Boolean {
        // Returning false sends lire() to Open-Meteo; true only after at least 6 slices were
        // stored.
        val cle = cleMeteoFrance().trim()
        if (cle.isEmpty() || maintenant < mfReposMs) return false
        val lat = "%.2f".format(Locale.US, position.first)
        val lon = "%.2f".format(Locale.US, position.second)
        // Run times formatted in UTC with dots between hours, minutes and seconds, as embedded in
        // the layer name.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        val pas = PAS_MF_MS
        try {
            // First guess for the newest run: now minus 8 min, floored to the 5-minute step.
            // Example: now 12:07:30 gives 11:59:30, then run 11:55.
            var reseau = ((maintenant - 8 * 60_000) / pas) * pas
            val lu = mutableListOf<Tranche>()
            var k = 0
            // Jusqu'à 5 réseaux, en reculant de 5 min à chaque 404, pour
            // trouver le plus récent publié.
            var essais = 0
            while (lu.isEmpty() && essais < 5) {
                // One-based step containing now. Example: run 11:55 and now 12:07:30 give 12.5 min
                // / 5 = 2, plus 1 = step 3, the slice 12:05 to 12:10.
                k = (((maintenant - reseau) / pas).toInt()) + 1
                // Échéance hors de l'horizon du réseau : Open-Meteo prend le relais.
                if (k > MF_ECHEANCES) return false
                // Each step is a separate blocking HTTP request on this thread.
                val (code, grib) = demanderEcheance(iso, lat, lon, cle, reseau, k)
                when (code) {
                    200 -> {
                        val mmh = decoderGrib(grib) ?: run {
                            Journal.log("Météo : réponse de Météo-France illisible (${grib.size} octets), repli sur Open-Meteo")
                            return false
                        }
                        // Step k covers the 5 min ending at run plus k steps; the decoded value is
                        // scaled by 12, so 0.1 becomes 1.2 mm/h.
                        lu.add(Tranche(reseau + (k - 1) * pas, reseau + k * pas, mmh * 12))
                        k++
                    }
                    // Older run: k is recomputed from it on the next pass and grows by one.
                    404 -> { reseau -= pas; essais++ }
                    401, 403 -> {
                        // Sets a pause during which later reads skip Météo-France entirely.
                        mfReposMs = maintenant + 30 * 60_000L
                        Journal.log("Météo : clé Météo-France refusée ($code), Open-Meteo pendant 30 min")
                        return false
                    }
                    429 -> {
                        mfReposMs = maintenant + 5 * 60_000L
                        Journal.log("Météo : quota Météo-France dépassé, Open-Meteo pendant 5 min")
                        return false
                    }
                    else -> {
                        Journal.log("Météo : Météo-France répond $code, repli sur Open-Meteo")
                        return false
                    }
                }
            }
            if (lu.isNotEmpty()) {
                // Adds later steps while within MF_ECHEANCES and MF_HORIZON_MS ahead. Example: run
                // 11:55 and now 12:07:30 give steps 3 to 26, 24 slices ending 14:05.
                while (k <= MF_ECHEANCES && reseau + k * pas <= maintenant + MF_HORIZON_MS) {
                    val (code, grib) = demanderEcheance(iso, lat, lon, cle, reseau, k)
                    // A non-200 answer and an undecodable body both end the series.
                    val mmh = if (code == 200) decoderGrib(grib) else null
                    if (mmh == null) {
                        // Première échéance manquante : on s'arrête là.
                        Journal.log("Météo : Météo-France, échéance ${k * 5} min : réponse $code, on s'arrête là")
                        break
                    }
                    lu.add(Tranche(reseau + (k - 1) * pas, reseau + k * pas, mmh * 12))
                    k++
                }
            }
            // Also reached when five runs in a row answered 404.
            if (lu.size < 6) {
                // Moins de 30 min de prévision : Open-Meteo.
                Journal.log("Météo : Météo-France, ${lu.size} tranche(s) seulement, repli sur Open-Meteo")
                return false
            }
            // The forecast is replaced only on success, as in lire().
            tranches = lu
            recuMs = maintenant
            lieuLecture = position
            source = "Météo-France"
            val hhmm = SimpleDateFormat("HH:mm", Locale.FRANCE)
            Journal.log("Météo : Météo-France lu ($raison), réseau de ${hhmm.format(Date(reseau))}, ${lu.size} tranches de 5 min, mm/h : ${lu.joinToString(" ") { "%.1f".format(Locale.US, it.mmh) }}")
            return true
        } catch (e: Exception) {
            Journal.log("Météo : Météo-France injoignable ($raison) : ${e.javaClass.simpleName} ${e.message?.take(60).orEmpty()}, repli sur Open-Meteo")
            return false
        }
    }

    /** [code HTTP, corps] -- erreurs aussi (404 : réseau indisponible). */
    private fun demanderEcheance(
        iso: SimpleDateFormat, lat: String, lon: String, cle: String,
        reseau: Long, k: Int
    ): Pair<Int, ByteArray> {
        // The run time is part of the layer name; the step goes into the time subset as seconds
        // after the run, so step 3 asks for 900.
        val couche = "TOTAL_PRECIPITATION_RATE__GROUND_OR_WATER_SURFACE___" + iso.format(Date(reseau)) + "_PT5M"
        val instant = k * 300
        val url = "$racineMeteoFrance/GetCoverage?service=WCS&version=2.0.1" +
                "&coverageid=$couche&subset=lat($lat,$lat)&subset=long($lon,$lon)" +
                "&subset=time($instant)&format=application/wmo-grib"
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            // The key travels as a request header.
            setRequestProperty("apikey", cle)
        }
        val code = c.responseCode
        // Error bodies are read too so the caller always gets bytes; a read failure gives an empty
        // array, which decoderGrib rejects.
        val grib = runCatching { (if (code == 200) c.inputStream else c.errorStream)?.use { it.readBytes() } }
            .getOrNull() ?: ByteArray(0)
        c.disconnect()
        return code to grib
    }

    /** Décode la première valeur d'un message GRIB2 en simple packing
     *  (template 5.0), sans bitmap. Tout autre variant -> null
     *  (Open-Meteo prend). */
    private fun decoderGrib(g: ByteArray): Double? {
        // Section 0 (16 o) : 'GRIB', édition 2.
        if (g.size < 20 || !(g[0].toInt() == 'G'.code && g[1].toInt() == 'R'.code &&
                g[2].toInt() == 'I'.code && g[3].toInt() == 'B'.code) || g[7].toInt() != 2) return null
        // Filled from section 5; bits stays -1 until one is seen, which makes the final check
        // reject the message.
        var r = 0.0; var e = 0; var d = 0; var bits = -1
        var nbVal = 0L; var valBrute = 0L
        // Sections start after the 16-byte indicator; each begins with a 4-byte big-endian length
        // and a 1-byte section number.
        var p = 16
        while (p + 5 <= g.size) {
            // '7777' : fin du message.
            if (u8(g, p) == 55 && u8(g, p + 1) == 55 && u8(g, p + 2) == 55 && u8(g, p + 3) == 55) break
            // A length under 5 or past the end rejects the message, which also prevents an endless
            // loop on a zero length.
            val len = u32(g, p).toInt()
            if (len < 5 || p + len > g.size) return null
            when (u8(g, p + 4)) {
                5 -> { // représentation : simple-packing attendu
                    // Template number 0 at offset 9 is required; any other packing returns null.
                    if (len < 21 || u16(g, p + 9) != 0) return null
                    // Number of values at offset 5; reference value at offset 11, read as an IEEE
                    // float from its bits.
                    nbVal = u32(g, p + 5); r = Float.fromBits(u32(g, p + 11).toInt()).toDouble()
                    // Binary and decimal scale factors are sign-magnitude; bits per value at
                    // offset 19.
                    e = signe(u16(g, p + 15)); d = signe(u16(g, p + 17)); bits = u8(g, p + 19)
                }
                6 -> if (u8(g, p + 5) != 255) return null // bitmap : absente exigée
                // Section 7 is only decoded when a section 5 came first with a width of 1 to 32
                // bits.
                7 -> if (bits in 1..32) {
                    // Reads just enough whole bytes for the first value.
                    val octets = (bits + 7) / 8
                    if (len < 5 + octets) return null
                    var v = 0L
                    for (o in 0 until octets) v = (v shl 8) or u8(g, p + 5 + o).toLong()
                    // Example: 12 bits reads 2 bytes, 16 bits, shifted right 4 to keep the first
                    // 12.
                    valBrute = v ushr (octets * 8 - bits) // première valeur, alignée à gauche
                }
            }
            p += len
        }
        // Rejects messages with no section 5, no values or an unsupported width.
        if (bits < 0 || nbVal < 1 || bits > 32) return null
        // Y = (R + X * 2^E) / 10^D -> mm/h
        val mmh = (r + valBrute * Math.pow(2.0, e.toDouble())) / Math.pow(10.0, d.toDouble())
        // Example: R 0, X 25, E 0, D 1 give 2.5. NaN, negative or above 500 gives null, which
        // callers treat as an unreadable answer.
        return if (mmh.isNaN() || mmh < 0 || mmh > 500) null else mmh
    }

    private fun u8(g: ByteArray, i: Int) = g[i].toInt() and 0xFF
    /**
     * Big-endian readers; u32 returns a Long so values at or above 2^31 stay positive.
     */
    private fun u16(g: ByteArray, i: Int) = (u8(g, i) shl 8) or u8(g, i + 1)
    private fun u32(g: ByteArray, i: Int) =
        (u8(g, i).toLong() shl 24) or (u8(g, i + 1).toLong() shl 16) or
        (u8(g, i + 2).toLong() shl 8) or u8(g, i + 3).toLong()
    /** Entier GRIB = signe-magnitude sur 16 bits. */
    private fun signe(v: Int) = if (v and 0x8000 != 0) -(v and 0x7FFF) else v

    /** Essai de la clé : une lecture Météo-France sur une position de
     *  France, puis la prévision en cours est rétablie. */
    fun essaiMeteoFrance() {
        // Runs on h between ticks, so the saved state cannot change during the test.
        h.post {
            val cle = cleMeteoFrance()
            if (cle.isBlank()) {
                Journal.log("Météo-France : pas de clé enregistrée (écran du téléphone, puce « Météo »)")
                return@post
            }
            // Saves the fields lireMeteoFrance overwrites on success.
            val (sauveT, sauveR, sauveS) = Triple(tranches, recuMs, source)
            val sauveLieu = lieuLecture
            // Clears any refusal pause so the key is really tried.
            mfReposMs = 0L
            // Fixed point inside the France box, independent of the device position.
            val ok = lireMeteoFrance(48.85 to 2.35, System.currentTimeMillis(), "essai de la clé")
            Journal.log(if (ok) "Météo-France : clé acceptée, prévision de pluie à 5 minutes disponible"
                        else "Météo-France : l'essai n'a pas abouti (voir la ligne précédente)")
            // L'essai ne vole pas la prévision du jour : tableau et
            // source reviennent à l'état vécu, seule la ligne journal
            // reste comme témoin.
            tranches = sauveT; recuMs = sauveR; source = sauveS
            // Resetting demandeMs makes the next cycle read again; the cycle below runs at once.
            lieuLecture = sauveLieu; demandeMs = 0L
            if (demarre) runCatching { cycle() }
        }
    }

    companion object {
        /**
         * publier() treats rain starting later than this as dry weather.
         */
        const val HORIZON_MS = 90 * 60_000L
        const val REPOS_ANNONCE_MS = 20 * 60_000L   // 20 min sans pluie : la prochaine est à neuf
        const val PEREMPTION_MS = 20 * 60_000L
        const val ENTRE_LECTURES_MS = 60_000L   // au plus une lecture par minute
        const val RAFRAICHIR_MS = 5 * 60_000L   // relecture au plus tard toutes les 5 min
        /**
         * Meters, compared with distanceM().
         */
        const val DEPLACEMENT_M = 3_000f
        const val PAS_MF_MS = 5 * 60_000L
        const val ATTENTE_RADAR_MS = 3 * 60_000L
        const val MF_HORIZON_MS = 120 * 60_000L
        /**
         * Highest step requested; lireMeteoFrance also gives up when the step containing now lies
         * beyond it.
         */
        const val MF_ECHEANCES = 39
        const val MF_BASE = "https://api.meteofrance.fr/pro/piaf/1.0/wcs/MF-NWP-HIGHRES-PIAF-001-FRANCE-WCS"
        /** Racine d'Open-Meteo ; un essai la pointe sur un service local. */
        @Volatile var racineOpenMeteo = "https://api.open-meteo.com"
        /** Racine du service de Météo-France ; un essai la pointe sur un service local. */
        @Volatile var racineMeteoFrance = MF_BASE
        /** Position plus vieille : on redemande un fix. */
        const val POSITION_FRAICHE_MS = 3 * 60_000L

        val partage = MutableStateFlow<EtatMeteo?>(null)
        /**
         * Oldest fix position() still returns while a fresh one is pending.
         */
        const val POSITION_MAX_MS = 20 * 60_000L
        const val SEUIL_MMH = 0.4       // seuil du panneau : on se moque des gouttes du toit
        const val EPISODE_MIN_MM = 0.1  // épisode de moins de 0,1 mm : ignoré
        const val MODEREE_MMH = 2.5
        const val FORTE_MMH = 7.6
        const val ANNONCE_MIN = 60      // annonce dans l'heure
        const val ANNONCE_SANS_CONFIRMATION_MIN = 15  // en deçà, annonce sans attendre une seconde lecture
        const val QUART_MS = 15 * 60_000L
        const val TRANCHES = 10
    }
}
