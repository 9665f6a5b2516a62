/*
 * The phone through the launcher, as ProtoService joins them: the phone-state broadcast drives
 * SourceTelephone, the service hands calls and received messages on to the launcher, the
 * motorcycle's keys go through Clavier to Lanceur, and the launcher acts on the phone. Covers answering a ringing call, a canned reply to a received message (by SMS,
 * refused without the permission, and by the messaging app's own reply), and a dictated reply sent
 * after review or ended by a recognizer error with its reason.
 */
package com.fenmenex.solostrada.lanceur

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.fenmenex.solostrada.ProtoService
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.sources.EtatAppel
import com.fenmenex.solostrada.sources.GenreEntree
import com.fenmenex.solostrada.sources.MessageRecu
import com.fenmenex.solostrada.sources.PhaseAppel
import com.fenmenex.solostrada.sources.PhaseDictee
import com.fenmenex.solostrada.sources.PhaseTexto
import com.fenmenex.solostrada.sources.SourceMessages
import com.fenmenex.solostrada.sources.SourceTelephone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowTelephony
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LanceurTelephoneTest.TelecomDecroche::class])
class LanceurTelephoneTest {

    /** Compte les appels décrochés (Robolectric n'en garde aucune trace). */
    @Implements(TelecomManager::class)
    class TelecomDecroche : ShadowTelecomManager() {
        @Implementation
        override fun acceptRingingCall() { decroches++ }

        companion object { var decroches = 0 }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<ProtoService>
    private lateinit var telephone: SourceTelephone
    private lateinit var reglages: Reglages
    private lateinit var lanceur: Lanceur
    private lateinit var clavier: Clavier

    @Before
    fun demarrer() {
        TelecomDecroche.decroches = 0
        SourceMessages.vider()
        service = Robolectric.buildService(ProtoService::class.java).create()
        telephone = service.get().telephone
        reglages = service.get().reglages
        lanceur = service.get().lanceur
        // Les touches de la moto passent par un Clavier, comme celui que le service branche sur la session.
        clavier = Clavier(lanceur::surGeste)
        lanceur.demarrer()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Lanceur.ACCUEIL_MS))
    }

    @After
    fun finir() { service.destroy() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun code(t: Touche) = (0..99).first { Clavier.touche(it) == t }

    /** Appuis courts, tels que la moto les envoie (appui suivi d'un relâchement). */
    private fun court(vararg touches: Touche) = touches.forEach { clavier.evenementMoto(code(it), 4); idle() }

    /** Appui maintenu au-delà du délai d'un appui long, puis relâché. */
    private fun long(t: Touche) {
        clavier.evenementMoto(code(t), 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Clavier.DELAI_LONG_MS))
        clavier.evenementMoto(code(t), 2)
        idle()
    }

    private fun etatTelephone(etat: String, numero: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, etat)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, numero))
        idle()
    }

    /** ↑ maintenu ouvre la barre, → → va à l'onglet Téléphone, Ok le choisit. */
    private fun ongletTelephone() {
        long(Touche.HAUT)
        court(Touche.DROITE, Touche.DROITE, Touche.OK)
        assertEquals(Tuile.TELEPHONE, lanceur.etat.value.tuile)
    }

    /** Ouvre l'onglet Téléphone sur le message reçu, que le service a remis au téléphone et au lanceur. */
    private fun ouvrirMessage() {
        idle()
        ongletTelephone()
        assertEquals(GenreEntree.MESSAGE, telephone.liste.value[lanceur.etat.value.indexAppel].genre)
    }

    @Test
    fun unAppelEntrantSAfficheEtOkDecroche() {
        etatTelephone(TelephonyManager.EXTRA_STATE_RINGING, "0611223344")
        assertEquals(EtatAppel(PhaseAppel.ENTRANT, "0611223344", ""), telephone.etat.value)
        assertEquals(Tuile.TELEPHONE, lanceur.etat.value.tuile)
        court(Touche.OK)
        assertEquals(1, TelecomDecroche.decroches)

        etatTelephone(TelephonyManager.EXTRA_STATE_OFFHOOK, "0611223344")
        assertEquals(PhaseAppel.EN_COURS, telephone.etat.value?.phase)
        // ↓ maintenu pendant l'appel coupe le micro.
        long(Touche.BAS)
        assertTrue(telephone.etat.value!!.muet)
        etatTelephone(TelephonyManager.EXTRA_STATE_IDLE, "")
        assertNull(telephone.etat.value)
    }

    @Test
    fun uneReponseToutePretePartParSmsSaufSansPermission() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging")
        // Un SMS de l'appli par défaut, publié comme SourceMessages publie ce qu'il reçoit.
        val m = MessageRecu("0|com.android.messaging|7|null|10001", "com.android.messaging", "Messages", "Ana",
            "On se voit ?", System.currentTimeMillis(), repondable = true, appel = "0611223344")
        SourceMessages.recus.value = listOf(m)
        SourceMessages.surMessage?.invoke(m)
        ouvrirMessage()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        // → ouvre les réponses (Appeler, Dicter, puis les phrases) ; ↓ ↓ va à la première phrase,
        // Ok demande confirmation, Ok envoie.
        court(Touche.DROITE, Touche.BAS, Touche.BAS, Touche.OK, Touche.OK)
        assertEquals(PhaseTexto.ECHEC, telephone.envoi.value?.phase)
        assertTrue(telephone.envoi.value!!.sansPermission)
        assertNull(sms.lastSentTextMessageParams)

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // Le premier geste efface le compte rendu de l'envoi.
        court(Touche.OK, Touche.DROITE, Touche.BAS, Touche.BAS, Touche.OK, Touche.OK)
        assertEquals(PhaseTexto.ENVOYE, telephone.envoi.value?.phase)
        assertEquals("0611223344", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals(reglages.textos.value.first(), sms.lastSentTextMessageParams.text)
    }

    @Test
    fun uneReponseAUneMessageriePartParSaPropreAction() {
        SourceMessages.banc("Ana", "On se voit ?", "WhatsApp")
        ouvrirMessage()
        court(Touche.DROITE, Touche.BAS, Touche.BAS, Touche.OK, Touche.OK)
        assertEquals(PhaseTexto.ENVOYE, telephone.envoi.value?.phase)
        assertEquals("WhatsApp", telephone.envoi.value?.appli)
        // La réponse factice du banc retire le message, sans SMS.
        assertTrue(SourceMessages.recus.value.isEmpty())
        assertNull(shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams)
    }

    @Test
    fun uneDicteeSEnvoieApresRelectureEtUneErreurLaTermineAvecSaRaison() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.exemple.voix"; name = "Voix" } })
        SourceMessages.banc("Ana", "On se voit ?", "WhatsApp")
        ouvrirMessage()

        // → ouvre les réponses, ↓ va à « Dicter », Ok lance l'écoute.
        court(Touche.DROITE, Touche.BAS, Touche.OK)
        assertEquals(PhaseDictee.PREPARATION, telephone.dictee.value?.phase)
        val reconnaisseur = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        reconnaisseur.triggerOnReadyForSpeech(Bundle())
        assertEquals(PhaseDictee.ECOUTE, telephone.dictee.value?.phase)
        reconnaisseur.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" On arrive dans dix minutes "))
        })
        assertEquals(PhaseDictee.RELECTURE, telephone.dictee.value?.phase)
        assertEquals("On arrive dans dix minutes", telephone.dictee.value?.texte)
        // Ok envoie le texte relu et referme les réponses.
        court(Touche.OK)
        assertNull(telephone.dictee.value)
        assertNull(lanceur.etat.value.texto)
        assertEquals(PhaseTexto.ENVOYE, telephone.envoi.value?.phase)
        assertTrue(SourceMessages.recus.value.isEmpty())

        // Une seconde dictée, pour un autre message, que le réseau fait échouer : la raison est gardée.
        SourceMessages.banc("Bruno", "Tu es où ?", "WhatsApp")
        idle()
        court(Touche.OK, Touche.DROITE, Touche.BAS, Touche.OK)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals(PhaseDictee.ECHEC, telephone.dictee.value?.phase)
        assertEquals(R.string.dictee_echec_reseau, telephone.dictee.value?.motif)
    }
}
