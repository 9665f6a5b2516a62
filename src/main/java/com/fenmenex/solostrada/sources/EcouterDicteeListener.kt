/*
 * Feeds speech-recognition callbacks for one dictation into the owning SourceTelephone: readiness
 * and partial text update owner.dictee, and a final result or an error ends the dictation through
 * finDictee. Each listener keeps the token it was created with and ignores every callback once
 * owner.jetonDictee has moved on, so a stale recognizer cannot overwrite a newer dictation.
 */
package com.fenmenex.solostrada.sources

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

/**
 * Écoute de la dictée : les résultats partiels mettent à jour l'état, le résultat final
 * ou l'erreur termine la dictée. Tout rappel dont le jeton n'est plus le jeton courant
 * est ignoré.
 */
class EcouterDicteeListener(
	private val jeton: Int,
	private val owner: SourceTelephone,
	private val e: EntreeAppel,
) : RecognitionListener {

	/**
	 * Keeps only the first hypothesis; a null bundle or an empty list gives an empty string.
	 */
	private fun texteDe(b: Bundle?) =
		b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()

	override fun onReadyForSpeech(params: Bundle?) {
		if (jeton != owner.jetonDictee.get()) return
		owner.dictee.value = EtatDictee(e, PhaseDictee.ECOUTE)
		owner.bipDictee() // signale que l'écoute commence
	}

	override fun onPartialResults(partialResults: Bundle?) {
		if (jeton != owner.jetonDictee.get()) return
		val t = texteDe(partialResults)
		// Empty partial results are skipped, so the last non-empty text stays in the state.
		if (t.isNotEmpty())
			owner.dictee.value = EtatDictee(e, PhaseDictee.ECOUTE, t)
	}

	override fun onResults(results: Bundle?) {
		if (jeton == owner.jetonDictee.get()) owner.finDictee(e, texteDe(results), 0)
	}

	override fun onError(error: Int) {
		// An error ends the dictation with empty text and the recognizer's error code, whereas
		// onResults passes 0 as the code.
		if (jeton == owner.jetonDictee.get()) owner.finDictee(e, "", error)
	}

	override fun onBeginningOfSpeech() {}
	override fun onRmsChanged(rmsdB: Float) {}
	override fun onBufferReceived(buffer: ByteArray?) {}
	override fun onEndOfSpeech() {}
	override fun onEvent(eventType: Int, params: Bundle?) {}
}
