/*
 * GardeVolumes over Robolectric's audio shadow, driven by BANC_VOLUMES' banc call: the ride's levels
 * reach the audio manager at the start and the earlier ones come back at the end; during the ride a
 * changed stream goes back to its kept level while garde is on.
 */
package com.fenmenex.solostrada.audio

import android.app.Application
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GardeVolumesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(AudioManager::class.java)!!

    // Un GardeVolumes par processus : chaque test repart d'un neuf, sur son application.
    @After
    fun oublier() {
        GardeVolumes::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Le système change le volume d'un flux et le diffuse. */
    private fun changer(flux: Int, niveau: Int) {
        am.setStreamVolume(flux, niveau, 0)
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", flux))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lesNiveauxDeLaSortieSAppliquentAuDebutEtCeuxDAvantRevienentALaFin() {
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        val volumes = GardeVolumes.obtenir(app)
        assertNull(volumes.parametresAnnonce())

        // BANC_VOLUMES appel=6 media=5 annonces=40 : hors sortie, rien ne bouge encore.
        volumes.banc(appel = 6, media = 5, annonces = 40, garde = null, phase = null)
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(0.4f, volumes.parametresAnnonce()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f)

        // BANC_VOLUMES phase=debut, puis media=99 : plafonné au maximum du flux.
        volumes.banc(appel = null, media = null, annonces = null, garde = null, phase = "debut")
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        volumes.banc(appel = null, media = 99, annonces = null, garde = null, phase = null)
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC))

        // BANC_VOLUMES phase=fin.
        volumes.banc(appel = null, media = null, annonces = null, garde = null, phase = "fin")
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun unVolumeGardeTientPendantLaSortieTantQueLaGardeEstMise() {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        val volumes = GardeVolumes.obtenir(app)
        volumes.banc(appel = null, media = 5, annonces = null, garde = true, phase = "debut")

        // Le système remonte la musique : elle revient au niveau gardé.
        changer(AudioManager.STREAM_MUSIC, 12)
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Le flux des appels n'a pas de niveau réglé : il reste libre.
        changer(AudioManager.STREAM_VOICE_CALL, 3)
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL))

        // BANC_VOLUMES garde=false : le changement tient.
        volumes.banc(appel = null, media = null, annonces = null, garde = false, phase = null)
        changer(AudioManager.STREAM_MUSIC, 12)
        assertEquals(12, am.getStreamVolume(AudioManager.STREAM_MUSIC))

        // Après la sortie, plus rien n'est tenu, même garde remise.
        volumes.banc(appel = null, media = null, annonces = null, garde = true, phase = "fin")
        changer(AudioManager.STREAM_MUSIC, 7)
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
