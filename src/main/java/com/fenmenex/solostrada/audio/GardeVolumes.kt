/*
 * One per process: the volumes the rider sets for a ride, kept in the "volumes" preferences. The
 * call level (voice call stream) and the media level (music stream, music and guidance) are stream
 * indexes, applied when the ride starts; the levels from before the ride come back when it ends.
 * While the ride goes on and garde is on, a change of either stream (the system's volume-changed
 * broadcast) is undone, so the levels are kept for the whole ride. The announcement level is a
 * percentage, handed to TextToSpeech through parametresAnnonce; unset, Android's level stays.
 * ProtoService starts and ends the ride; banc sets the levels, garde and the ride phase ("debut",
 * "fin") from the test bench.
 */
package com.fenmenex.solostrada.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import com.fenmenex.solostrada.Journal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Les volumes d'une sortie : appels, média et annonces, gardés pendant la sortie.
 */
class GardeVolumes private constructor(context: Context) {

    companion object {
        /** Diffusion du système à chaque changement de volume, et son flux. */
        private const val ACTION_VOLUME = "android.media.VOLUME_CHANGED_ACTION"
        private const val EXTRA_FLUX = "android.media.EXTRA_VOLUME_STREAM_TYPE"

        @Volatile private var instance: GardeVolumes? = null

        /** L'unique [GardeVolumes] du processus. */
        @Synchronized
        fun obtenir(ctx: Context): GardeVolumes = instance ?: GardeVolumes(ctx).also { instance = it }
    }

    private val ctx = context.applicationContext
    private val am = ctx.getSystemService(AudioManager::class.java)
    private val prefs = ctx.getSharedPreferences("volumes", Context.MODE_PRIVATE)

    private val _appel = MutableStateFlow(lire("appel"))
    /** Le volume des appels dans le casque, null tant qu'il n'est pas réglé. */
    val appel: StateFlow<Int?> = _appel
    private val _media = MutableStateFlow(lire("media"))
    /** Le volume de la musique et du guidage, null tant qu'il n'est pas réglé. */
    val media: StateFlow<Int?> = _media
    private val _annonces = MutableStateFlow(lire("annonces"))
    /** Le volume des annonces lues (météo, messages), en pour cent ; null : celui d'Android. */
    val annonces: StateFlow<Int?> = _annonces
    private val _garde = MutableStateFlow(prefs.getBoolean("garde", true))
    /** Les niveaux sont-ils tenus pendant la sortie ? */
    val garde: StateFlow<Boolean> = _garde

    /** Les niveaux d'avant la sortie, par flux ; null hors sortie. */
    private var avant: Map<Int, Int>? = null

    // Un flux changé pendant la sortie reprend le niveau gardé.
    private val recepteur = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            if (_garde.value) tenir(i.getIntExtra(EXTRA_FLUX, -1))
        }
    }

    /** Les paramètres d'une annonce lue, null quand le volume des annonces n'est pas réglé. */
    fun parametresAnnonce(): Bundle? = _annonces.value?.let {
        Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, it.coerceIn(0, 100) / 100f) }
    }

    /** Banc d'essai : règle les volumes et la garde donnés, puis passe à la [phase] donnée. */
    fun banc(appel: Int?, media: Int?, annonces: Int?, garde: Boolean?, phase: String?) {
        appel?.let { regler("appel", _appel, it, AudioManager.STREAM_VOICE_CALL) }
        media?.let { regler("media", _media, it, AudioManager.STREAM_MUSIC) }
        annonces?.let { regler("annonces", _annonces, it, null) }
        garde?.let {
            _garde.value = it
            prefs.edit().putBoolean("garde", it).apply()
        }
        when (phase) {
            "debut" -> debuterSortie()
            "fin" -> finirSortie()
        }
        Journal.log("Volumes : banc appel=$appel media=$media annonces=$annonces garde=$garde phase=$phase")
    }

    private fun lire(cle: String): Int? = prefs.getInt(cle, -1).takeIf { it >= 0 }

    /** Retient un niveau ; en sortie, il s'applique aussitôt à son flux audio. */
    private fun regler(cle: String, etat: MutableStateFlow<Int?>, niveau: Int, flux: Int?) {
        etat.value = niveau
        prefs.edit().putInt(cle, niveau).apply()
        flux?.let { tenir(it) }
    }

    /** Début de sortie : on note les niveaux en place et on impose ceux de la sortie. */
    fun debuterSortie() {
        if (avant != null) return
        avant = listOf(AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_MUSIC)
            .associateWith { am.getStreamVolume(it) }
        ctx.registerReceiver(recepteur, IntentFilter(ACTION_VOLUME), Context.RECEIVER_NOT_EXPORTED)
        tenir(AudioManager.STREAM_VOICE_CALL)
        tenir(AudioManager.STREAM_MUSIC)
        Journal.log("Volumes : début de sortie, appels ${_appel.value ?: "-"}, média ${_media.value ?: "-"}")
    }

    /** Fin de sortie : les niveaux d'avant reviennent. */
    fun finirSortie() {
        val a = avant ?: return
        avant = null
        ctx.unregisterReceiver(recepteur)
        for ((flux, niveau) in a) am.setStreamVolume(flux, niveau, 0)
        Journal.log("Volumes : fin de sortie, niveaux d'avant remis")
    }

    /** Remet le niveau de la sortie sur [flux] s'il en a un et qu'il a changé. */
    private fun tenir(flux: Int) {
        if (avant == null) return
        val voulu = when (flux) {
            AudioManager.STREAM_VOICE_CALL -> _appel.value
            AudioManager.STREAM_MUSIC -> _media.value
            else -> null
        }?.coerceIn(0, am.getStreamMaxVolume(flux)) ?: return
        if (am.getStreamVolume(flux) == voulu) return
        am.setStreamVolume(flux, voulu, 0)
        Journal.log("Volumes : flux $flux remis à $voulu")
    }
}
