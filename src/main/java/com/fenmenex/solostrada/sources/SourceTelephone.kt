/*
 * Holds the fixed assistant entry and a test that tells whether a message entry with a number
 * belongs to an app other than the default SMS app.
 *
 * SourceTelephone is the phone as the launcher sees it. It follows the call from the phone-state
 * broadcast (ringing, answered, ended), names the caller from the contacts, and acts on the call
 * through the telecom and audio services. It builds the list of the phone tile: the assistant
 * entry, the received messages handed in by poserMessages, missed and recent calls from the call
 * log (rebuilt whenever the log changes) and starred contacts. It sends a text by SMS, or by the
 * messaging app's own reply through SourceMessages, and publishes the send in envoi. A dictation
 * runs on the platform's SpeechRecognizer, fed back by EcouterDicteeListener; jetonDictee changes
 * with each new dictation or cancel, so a stale recognizer's callbacks are ignored.
 */
package com.fenmenex.solostrada.sources

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.audio.GardeVolumes
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow

// « Dire un nom… » : l'entrée de l'assistant vocal.
val ENTREE_ASSISTANT = EntreeAppel("Dire un nom…", "", GenreEntree.ASSISTANT)

/**
 * Vrai pour une entrée de messagerie avec numéro dont l'application (second champ de la
 * clé) est inconnue ou n'est pas l'application de SMS par défaut.
 */
fun parMessagerie(ctx: Context, e: EntreeAppel): Boolean {
	if (e.genre != GenreEntree.MESSAGE || e.numero.isEmpty())
		return false
	// Example: the key "x|pkg" gives "pkg", and a key without '|' returns true.
	val paquet = e.cle.split('|').getOrNull(1) ?: return true
	// If the lookup throws, courant is null, so any known package differs from it and the result
	// is true.
	val courant = runCatching { Telephony.Sms.getDefaultSmsPackage(ctx) }.getOrNull()
	return paquet != courant
}

/**
 * Le téléphone vu du lanceur : l'appel en cours, la liste d'appels, l'envoi des textos et la
 * dictée d'une réponse.
 */
class SourceTelephone(private val ctx: Context) {

	/** L'appel en cours (qui sonne ou décroché), null sans appel. */
	val etat = MutableStateFlow<EtatAppel?>(null)

	/** La liste de l'écran d'appels : l'assistant, les messages, les appels manqués et récents, les favoris. */
	val liste = MutableStateFlow(listOf(ENTREE_ASSISTANT))

	/** Le texto en cours d'envoi ou son résultat, null une fois effacé. */
	val envoi = MutableStateFlow<EnvoiTexto?>(null)

	/** La dictée en cours, null sans dictée. */
	val dictee = MutableStateFlow<EtatDictee?>(null)

	/** Jeton de la dictée courante : change à chaque dictée et à chaque annulation. */
	val jetonDictee = AtomicInteger()

	/** Pendant une session : l'assistant lancé (paquet, activité) va sur l'écran de la moto. */
	var surAssistant: ((String, String) -> Unit)? = null

	/** Pendant une session : la fenêtre de dictée va sur l'écran de la moto, puis l'écoute commence. */
	var avantDictee: ((() -> Unit) -> Unit)? = null

	/** Pendant une session : la dictée finie, sa fenêtre quitte l'écran de la moto. */
	var apresDictee: (() -> Unit)? = null

	/** Nombre de messages en tête de liste, juste après l'assistant. */
	val nombreMessages get() = messages.size

	private val main = Handler(Looper.getMainLooper())
	private val audio = ctx.getSystemService(AudioManager::class.java)

	/** Les derniers messages reçus, du plus récent au plus ancien. */
	private var messages = emptyList<MessageRecu>()

	/** Les appels manqués avant cet instant sont vus : ils passent parmi les récents. */
	private var acquitteMs = 0L

	private var jetonEnvoi = 0
	private var reconnaisseur: SpeechRecognizer? = null
	private var voix: TextToSpeech? = null
	private var voixPrete = false
	private var bip: ToneGenerator? = null

	// Sonnerie, décroché, raccroché : l'état du téléphone tel que le système le diffuse.
	private val recepteur = object : BroadcastReceiver() {
		override fun onReceive(c: Context, i: Intent) {
			// Since Android 9 the broadcast comes twice, with and without the number (the number
			// needs READ_CALL_LOG); the second one adds nothing.
			val numero = i.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER).orEmpty()
			when (i.getStringExtra(TelephonyManager.EXTRA_STATE)) {
				TelephonyManager.EXTRA_STATE_RINGING -> sonnerie(numero)
				TelephonyManager.EXTRA_STATE_OFFHOOK -> decroche(numero)
				TelephonyManager.EXTRA_STATE_IDLE -> fini()
			}
		}
	}

	// Le journal d'appels change à la fin de chaque appel : la liste est refaite.
	private val journalAppels = object : ContentObserver(main) {
		override fun onChange(selfChange: Boolean) = rafraichir()
	}

	init {
		ctx.registerReceiver(recepteur, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
			Context.RECEIVER_EXPORTED)
		runCatching { ctx.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, journalAppels) }
		rafraichir()
	}

	// --- Appel --------------------------------------------------

	private fun sonnerie(numero: String) {
		val a = etat.value
		if (a != null && (numero.isEmpty() || numero == a.numero)) return
		val nom = nomDe(numero)
		etat.value = EtatAppel(PhaseAppel.ENTRANT, numero, nom)
		Journal.log("Téléphone : appel entrant de ${nom.ifEmpty { numero.ifEmpty { "numéro masqué" } }}")
		// The second broadcast of the same call is said again only if it brings a name.
		if (a == null || nom.isNotEmpty()) dire(if (nom.isNotEmpty()) ctx.getString(R.string.appel_annonce, nom)
			else ctx.getString(R.string.appel_annonce_inconnu))
	}

	private fun decroche(numero: String) {
		val a = etat.value
		if (a?.phase == PhaseAppel.EN_COURS) return
		// An outgoing call has no ringing phase and, since Android 10, no number in the broadcast.
		val n = a?.numero ?: numero
		etat.value = EtatAppel(PhaseAppel.EN_COURS, n, a?.nom ?: nomDe(n), System.currentTimeMillis(),
			audio.isMicrophoneMute)
		Journal.log("Téléphone : appel en cours")
	}

	private fun fini() {
		val a = etat.value ?: return
		etat.value = null
		Journal.log("Téléphone : appel ${if (a.phase == PhaseAppel.ENTRANT) "non décroché" else "terminé"}")
	}

	/** Décroche l'appel qui sonne ; un appel factice du banc d'essai passe simplement en cours. */
	fun decrocher() {
		val a = etat.value
		if (a?.factice == true) { etat.value = a.copy(phase = PhaseAppel.EN_COURS, debutMs = System.currentTimeMillis()); return }
		telecom("décroché") { it.acceptRingingCall() }
	}

	/** Refuse l'appel qui sonne. */
	fun refuser() = raccrocher()

	/** Refuse l'appel qui sonne et envoie [texte] à l'appelant. */
	fun refuserAvecTexto(texte: String) {
		val a = etat.value ?: return
		refuser()
		envoyerTexto(EntreeAppel(a.nom, a.numero, GenreEntree.RECENT), texte)
	}

	/** Met fin à l'appel ; un appel factice du banc d'essai s'efface simplement. */
	fun raccrocher() {
		if (etat.value?.factice == true) { etat.value = null; return }
		telecom("raccroché") { it.endCall() }
	}

	/** Monte ou baisse le volume de l'appel ; le nouveau volume s'affiche dans l'état de l'appel. */
	fun volume(plus: Boolean) {
		audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
			if (plus) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER, 0)
		etat.value = etat.value?.copy(volume = ctx.getString(R.string.appel_volume_valeur,
			audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)))
	}

	/** Coupe ou rend le micro pendant l'appel. */
	fun basculerMicro() {
		audio.isMicrophoneMute = !audio.isMicrophoneMute
		etat.value = etat.value?.copy(muet = audio.isMicrophoneMute)
		Journal.log("Téléphone : micro ${if (audio.isMicrophoneMute) "coupé" else "rendu"}")
	}

	@SuppressLint("MissingPermission")
	private fun telecom(quoi: String, action: (TelecomManager) -> Unit) {
		try {
			action(ctx.getSystemService(TelecomManager::class.java)!!)
			Journal.log("Téléphone : $quoi")
		} catch (e: Exception) {
			// Without ANSWER_PHONE_CALLS the telecom service throws SecurityException.
			Journal.erreur("Téléphone : $quoi", e)
		}
	}

	// --- Liste --------------------------------------------------

	/** Reçoit les messages gardés ; [nouveau] s'il y en a un qu'on n'avait pas vu, qui est alors annoncé. */
	fun poserMessages(recus: List<MessageRecu>, nouveau: Boolean) {
		messages = recus
		rafraichir()
		val m = recus.firstOrNull()
		if (nouveau && m != null) dire(ctx.getString(R.string.message_annonce, m.de))
	}

	/** Les appels manqués sont vus : ils rejoignent les appels récents. */
	fun acquitterManques() {
		if (liste.value.none { it.genre == GenreEntree.MANQUE }) return
		acquitteMs = System.currentTimeMillis()
		rafraichir()
	}

	private fun rafraichir() {
		val appels = appelsRecents()
		liste.value = listOf(ENTREE_ASSISTANT) + messages.map {
			EntreeAppel(it.de, it.appel, GenreEntree.MESSAGE, it.texte, it.cle, it.repondable, it.appel)
		} + appels.filter { it.genre == GenreEntree.MANQUE } + appels.filter { it.genre == GenreEntree.RECENT } +
			favoris()
	}

	/** Les derniers numéros du journal d'appels, un par numéro, le plus récent d'abord. */
	private fun appelsRecents(): List<EntreeAppel> {
		if (!permis(Manifest.permission.READ_CALL_LOG)) return emptyList()
		val vus = LinkedHashMap<String, EntreeAppel>()
		try {
			ctx.contentResolver.query(
				CallLog.Calls.CONTENT_URI,
				arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
					CallLog.Calls.NEW, CallLog.Calls.DATE),
				null, null, "${CallLog.Calls.DATE} DESC",
			)?.use { c ->
				while (c.moveToNext() && vus.size < MAX_RECENTS) {
					val numero = c.getString(0)?.trim().orEmpty()
					if (numero.isEmpty() || numero in vus) continue
					// Missed, still flagged new by the dialer, and not yet seen on the motorcycle.
					val manque = c.getInt(2) == CallLog.Calls.MISSED_TYPE && c.getInt(3) == 1 && c.getLong(4) > acquitteMs
					vus[numero] = EntreeAppel(c.getString(1)?.trim().orEmpty().ifEmpty { numero }, numero,
						if (manque) GenreEntree.MANQUE else GenreEntree.RECENT)
				}
			}
		} catch (e: Exception) {
			Journal.erreur("Téléphone : journal d'appels", e)
		}
		return vus.values.toList()
	}

	/** Les contacts marqués favoris qui ont un numéro. */
	private fun favoris(): List<EntreeAppel> {
		if (!permis(Manifest.permission.READ_CONTACTS)) return emptyList()
		val vus = LinkedHashMap<String, EntreeAppel>()
		try {
			ctx.contentResolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
				"${ContactsContract.CommonDataKinds.Phone.STARRED} = ?", arrayOf("1"),
				"${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
			)?.use { c ->
				while (c.moveToNext() && vus.size < MAX_FAVORIS) {
					val nom = c.getString(0)?.trim().orEmpty()
					val numero = c.getString(1)?.trim().orEmpty()
					if (nom.isNotEmpty() && numero.isNotEmpty()) vus.putIfAbsent(nom, EntreeAppel(nom, numero, GenreEntree.FAVORI))
				}
			}
		} catch (e: Exception) {
			Journal.erreur("Téléphone : contacts favoris", e)
		}
		return vus.values.toList()
	}

	/** Le nom du contact qui porte ce numéro, vide s'il est inconnu. */
	private fun nomDe(numero: String): String {
		if (numero.isEmpty() || !permis(Manifest.permission.READ_CONTACTS)) return ""
		return try {
			ctx.contentResolver.query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numero)),
				arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
			)?.use { c -> if (c.moveToFirst()) c.getString(0)?.trim() else null }.orEmpty()
		} catch (e: Exception) {
			Journal.erreur("Téléphone : nom de l'appelant", e)
			""
		}
	}

	/** Appelle l'entrée ; l'entrée de l'assistant lance l'assistant vocal. */
	fun appeler(e: EntreeAppel) {
		if (e.genre == GenreEntree.ASSISTANT) { assistant(); return }
		if (e.numero.isEmpty()) return
		// Banc d'essai : le rappel d'un faux message donne un faux appel.
		if (e.numero == SourceMessages.NUMERO_BANC) {
			etat.value = EtatAppel(PhaseAppel.EN_COURS, e.numero, e.nom, System.currentTimeMillis(), factice = true)
			return
		}
		if (!permis(Manifest.permission.CALL_PHONE)) {
			Journal.log("Téléphone : appel de ${e.nom} impossible sans la permission d'appeler")
			return
		}
		Journal.log("Téléphone : appel de ${e.nom}")
		lancer(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", e.numero, null)), "appel")
	}

	/** Lance l'assistant vocal du téléphone. */
	fun assistant() {
		Journal.log("Téléphone : assistant vocal")
		val i = Intent(Intent.ACTION_VOICE_COMMAND)
		lancer(i, "assistant vocal")
		val a = ctx.packageManager.resolveActivity(i, 0)?.activityInfo ?: return
		surAssistant?.invoke(a.packageName, a.name)
	}

	private fun lancer(i: Intent, quoi: String) {
		try {
			ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
		} catch (e: Exception) {
			Journal.erreur("Téléphone : $quoi", e)
		}
	}

	/** Lit le message à voix haute. */
	fun lireMessage(e: EntreeAppel) {
		val m = messages.firstOrNull { it.cle == e.cle } ?: return
		dire("${ctx.getString(R.string.message_annonce, m.de)}. ${m.texte}")
	}

	// --- Textos -------------------------------------------------

	/**
	 * Envoie [texte] à l'entrée : par la réponse directe de l'application pour un message d'une
	 * messagerie (ou sans numéro), sinon par SMS. Le résultat est publié dans [envoi].
	 */
	fun envoyerTexto(e: EntreeAppel, texte: String) {
		val jeton = ++jetonEnvoi
		val parAppli = e.genre == GenreEntree.MESSAGE && (e.numero.isEmpty() || parMessagerie(ctx, e))
		val appli = if (parAppli) messages.firstOrNull { it.cle == e.cle }?.appli.orEmpty() else ""
		if (!parAppli && !permis(Manifest.permission.SEND_SMS)) {
			Journal.log("Téléphone : texto à ${e.nom} refusé, pas de permission d'envoyer des SMS")
			poserEnvoi(EnvoiTexto(e.nom, PhaseTexto.ECHEC, jeton, sansPermission = true))
			return
		}
		envoi.value = EnvoiTexto(e.nom, PhaseTexto.ENVOI, jeton, appli = appli)
		val ok = if (parAppli) SourceMessages.repondre(ctx, e.cle, texte) else try {
			ctx.getSystemService(SmsManager::class.java).sendTextMessage(e.numero, null, texte, null, null)
			Journal.log("Téléphone : texto envoyé à ${e.nom} (${texte.length} caractères)")
			true
		} catch (x: Exception) {
			Journal.erreur("Téléphone : texto à ${e.nom}", x)
			false
		}
		poserEnvoi(EnvoiTexto(e.nom, if (ok) PhaseTexto.ENVOYE else PhaseTexto.ECHEC, jeton, appli = appli))
	}

	// Le résultat reste affiché quelques secondes, sauf si un autre envoi l'a remplacé.
	private fun poserEnvoi(x: EnvoiTexto) {
		envoi.value = x
		main.postDelayed({ if (envoi.value?.jeton == x.jeton) envoi.value = null }, DUREE_ENVOI_MS)
	}

	/** Efface le résultat de l'envoi. */
	fun effacerEnvoi() {
		envoi.value = null
	}

	// --- Dictée -------------------------------------------------

	/** Dicte une réponse à l'entrée : la reconnaissance vocale écoute, puis on relit avant d'envoyer. */
	fun dicter(e: EntreeAppel) {
		val jeton = jetonDictee.incrementAndGet()
		arreterReconnaisseur()
		if (!permis(Manifest.permission.RECORD_AUDIO)) { echec(e, R.string.dictee_echec_permission); return }
		if (!SpeechRecognizer.isRecognitionAvailable(ctx)) { echec(e, R.string.dictee_echec_absente); return }
		dictee.value = EtatDictee(e, PhaseDictee.PREPARATION)
		val ecouter = { if (jeton == jetonDictee.get()) ecouter(e, jeton) }
		avantDictee?.invoke(ecouter) ?: ecouter()
	}

	private fun ecouter(e: EntreeAppel, jeton: Int) {
		try {
			reconnaisseur = SpeechRecognizer.createSpeechRecognizer(ctx).apply {
				setRecognitionListener(EcouterDicteeListener(jeton, this@SourceTelephone, e))
				startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
					.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
					.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
					.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.packageName))
			}
			Journal.log("Téléphone : dictée pour ${e.nom}")
		} catch (x: Exception) {
			Journal.erreur("Téléphone : dictée", x)
			echec(e, R.string.dictee_echec_autre)
		}
	}

	/** Petit bip : l'écoute commence. */
	fun bipDictee() {
		try {
			(bip ?: ToneGenerator(AudioManager.STREAM_MUSIC, 80).also { bip = it })
				.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
		} catch (e: Exception) {
			Journal.erreur("Téléphone : bip de dictée", e)
		}
	}

	/**
	 * Fin de l'écoute : le texte reconnu passe en relecture ; sans texte, ou sur une [erreur] du
	 * reconnaisseur, la dictée échoue avec sa raison.
	 */
	fun finDictee(e: EntreeAppel, texte: String, erreur: Int) {
		arreterReconnaisseur()
		apresDictee?.invoke()
		if (erreur == 0 && texte.isNotEmpty()) {
			dictee.value = EtatDictee(e, PhaseDictee.RELECTURE, texte)
			return
		}
		echec(e, when (erreur) {
			0, SpeechRecognizer.ERROR_NO_MATCH -> R.string.dictee_echec_rien
			SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> R.string.dictee_echec_muette
			SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
			SpeechRecognizer.ERROR_SERVER -> R.string.dictee_echec_reseau
			SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> R.string.dictee_echec_permission
			SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
			SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> R.string.dictee_echec_langue
			SpeechRecognizer.ERROR_SERVER_DISCONNECTED, SpeechRecognizer.ERROR_CLIENT -> R.string.dictee_echec_coupee
			else -> R.string.dictee_echec_autre
		})
	}

	private fun echec(e: EntreeAppel, motif: Int) {
		Journal.log("Téléphone : dictée échouée (${ctx.getString(motif)})")
		dictee.value = EtatDictee(e, PhaseDictee.ECHEC, motif = motif)
	}

	/** Arrête d'écouter : le reconnaisseur rend ce qu'il a entendu. */
	fun terminerEcoute() {
		reconnaisseur?.stopListening()
	}

	/** Relit à voix haute le texte dicté. */
	fun relireDictee() {
		dictee.value?.takeIf { it.phase == PhaseDictee.RELECTURE }?.let { dire(it.texte) }
	}

	/** Envoie le texte dicté ; faux s'il n'y a pas de texte relu à envoyer. */
	fun envoyerDictee(): Boolean {
		val d = dictee.value?.takeIf { it.phase == PhaseDictee.RELECTURE && it.texte.isNotEmpty() } ?: return false
		jetonDictee.incrementAndGet()
		dictee.value = null
		envoyerTexto(d.entree, d.texte)
		return true
	}

	/** Abandonne la dictée ([motif] pour le journal). */
	fun annulerDictee(motif: String = "geste") {
		jetonDictee.incrementAndGet()
		arreterReconnaisseur()
		apresDictee?.invoke()
		if (dictee.value == null) return
		dictee.value = null
		Journal.log("Téléphone : dictée annulée ($motif)")
	}

	private fun arreterReconnaisseur() {
		reconnaisseur?.let { runCatching { it.cancel(); it.destroy() } }
		reconnaisseur = null
	}

	// --- Voix ---------------------------------------------------

	// Says a phrase. The engine is built on first use and says that first phrase once ready;
	// a phrase that comes while it is still starting is dropped.
	fun dire(phrase: String) {
		val v = voix
		if (v != null) {
			if (voixPrete) v.speak(phrase, TextToSpeech.QUEUE_FLUSH, GardeVolumes.obtenir(ctx).parametresAnnonce(), "telephone")
			return
		}
		voix = try {
			TextToSpeech(ctx) { code ->
				voixPrete = code == TextToSpeech.SUCCESS
				if (voixPrete) voix?.speak(phrase, TextToSpeech.QUEUE_FLUSH, GardeVolumes.obtenir(ctx).parametresAnnonce(), "telephone")
			}
		} catch (e: Exception) {
			Journal.erreur("Téléphone : synthèse vocale", e)
			null
		}
	}

	private fun permis(p: String) = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

	companion object {
		/** Nombre d'appels récents gardés dans la liste. */
		const val MAX_RECENTS = 10

		/** Nombre de contacts favoris gardés dans la liste. */
		const val MAX_FAVORIS = 10

		/** Durée d'affichage du résultat d'un envoi. */
		const val DUREE_ENVOI_MS = 5000L
	}
}
