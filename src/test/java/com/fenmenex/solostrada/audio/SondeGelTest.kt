/*
 * SondeGel: an audio call that stops answering (Android's AudioManager frozen in a shadow) opens a
 * capture past the threshold, with our thread stacks showing the frozen call, and its end is noted
 * once it answers again. The trial capture: without the helper only our own thread stacks are
 * captured; with the helper in place, logcat, the four dumpsys and the full report are asked through
 * it and land in the capture folder, which keeps only the five newest capture folders.
 */
package com.fenmenex.solostrada.audio

import android.app.Application
import android.media.AudioManager
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.attendre
import com.fenmenex.solostrada.serveur.ServeurMaison
import com.fenmenex.solostrada.serveur.garderJeton
import com.fenmenex.solostrada.serveur.veilleEnPlace
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

@RunWith(RobolectricTestRunner::class)
class SondeGelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private fun racine() = app.getExternalFilesDir(null) ?: app.filesDir
    private fun dossiers() = racine().listFiles { f -> f.name.startsWith("gel-") }!!.sortedBy { it.name }

    @Before
    fun preparer() = Journal.effacer()

    /** L'AudioManager d'Android, figé tant que [verrou] est posé. */
    @Implements(AudioManager::class)
    class AudioFige : ShadowAudioManager() {
        companion object { @Volatile var verrou: CountDownLatch? = null }

        @Implementation
        override fun getMode(): Int {
            verrou?.await()
            return super.getMode()
        }
    }

    @Test
    @Config(shadows = [AudioFige::class])
    fun unAppelAudioFigeOuvreUneCaptureEtSaFinEstNotee() {
        veilleEnPlace(app)
        AudioFige.verrou = CountDownLatch(1)
        SondeGel.demarrer(app)
        try {
            attendre("le gel noté", 15_000) {
                Regex("Gel : mode audio sans réponse depuis \\d+ s, capture dans gel-").containsMatchIn(Journal.texteComplet())
            }
            val piles = File(dossiers().last(), "fils-solostrada.txt")
            attendre("nos piles capturées") { piles.exists() && piles.readText().contains("SondeGelTest\$AudioFige.getMode") }
            AudioFige.verrou!!.countDown()
            attendre("la fin du gel", 15_000) { "Gel : fini après " in Journal.texteComplet() }
        } finally {
            SondeGel.arreter()
            AudioFige.verrou?.countDown()
        }
    }

    @Test
    fun sansLaVeilleSeulesNosPilesSontCapturees() {
        veilleEnPlace(app)
        garderJeton(app, "pas-le-jeton-de-la-veille")
        ServeurMaison.sonder(prevenir = false)
        SondeGel.essayer(app, rapport = false)
        attendre("la veille vue absente") { "Gel : serveur maison absent, seules nos piles" in Journal.texteComplet() }
        val d = dossiers().single()
        assertTrue(File(d, "fils-solostrada.txt").readText().contains("\"sonde-gel-capture\" RUNNABLE"))
        assertFalse(File(d, "bluetooth.txt").exists())
    }

    @Test
    fun laCaptureDEssaiPasseParLaVeilleEtNeGardeQueCinqDossiers() {
        veilleEnPlace(app)
        val anciens = (1..6).map { File(racine(), "gel-20200101-00000$it").apply { mkdirs() } }
        SondeGel.essayer(app, rapport = true)
        attendre("les captures faites") {
            Journal.texteComplet().let { "Gel : logcat-fin.txt" in it && "Gel : audio-policy.txt" in it && "Gel : rapport complet" in it }
        }
        val d = dossiers().last()
        for (f in listOf("fils-solostrada.txt", "logcat-debut.txt", "bluetooth.txt", "audio.txt",
                "audio-flinger.txt", "audio-policy.txt", "logcat-fin.txt"))
            assertTrue(f, File(d, f).exists())
        // Les deux plus anciens partent, le dossier de la capture reste.
        assertEquals(anciens.drop(2).map { it.name } + d.name, dossiers().map { it.name })
    }
}
