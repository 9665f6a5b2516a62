/*
 * The test bench: each BANC_* broadcast, sent to the app as `am broadcast -a … -p` would send it,
 * reaches its module, grouped here by module: the service's actions start ProtoService with the
 * action and extras it reads; the sources' actions fill or clear the messages list, post the
 * reminder that the notification listener announces, set or clear the guidance, start and end the
 * battery outing, probe a media tree; the audio, helper, update and launcher actions reach AudioBt,
 * GardeVolumes, ScansBluetooth, BancServeur, AdbMaison, ReveilWifi, Usage, MiseAJour and Reglages;
 * the probes' trials run.
 */
package com.fenmenex.solostrada

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import banc.SiteMiseAJour
import com.fenmenex.solostrada.audio.GardeVolumes
import com.fenmenex.solostrada.maj.MiseAJour
import com.fenmenex.solostrada.maj.Usage
import com.fenmenex.solostrada.serveur.AdbMaison
import com.fenmenex.solostrada.serveur.FournisseurServeur
import com.fenmenex.solostrada.serveur.ScansBluetooth
import com.fenmenex.solostrada.serveur.Serveur
import com.fenmenex.solostrada.serveur.ServeurBinder
import com.fenmenex.solostrada.serveur.ServicesDuTest
import com.fenmenex.solostrada.serveur.ServeurMaison
import com.fenmenex.solostrada.serveur.veilleEnPlace
import com.fenmenex.solostrada.sources.EcouteurNotifications
import com.fenmenex.solostrada.sources.SourceGuidage
import com.fenmenex.solostrada.sources.SourceMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test drives the app only through BANC_ broadcasts and then reads what they left behind: the
 * journal text, the sources' state flows, the shadow's recorded service starts, notifications and
 * shared preferences.
 */
@RunWith(RobolectricTestRunner::class)
class BancReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the main looper's shadow; posted tasks run only when idle() or
     * idleFor() is called on it.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Read afresh on each call, so a condition polled by attendre sees lines other threads add
     * while it waits.
     */
    private fun journal() = Journal.texteComplet()

    // Le journal du processus, vidé avant chaque test : seules ses lignes y restent.
    @Before
    fun preparer() = Journal.effacer()

    /** Diffuse BANC_[action] comme `am broadcast -a … -p <paquet>` avec ces extras, puis la laisse arriver. */
    private fun banc(action: String, vararg extras: Pair<String, Any>) {
        // For example banc("GUIDAGE") sends com.fenmenex.solostrada.BANC_GUIDAGE, restricted to
        // this app's own receivers.
        val i = Intent("com.fenmenex.solostrada.BANC_$action").setPackage(app.packageName)
        // Only String, Int, Float and Boolean values are put; a value of another type matches no
        // branch and is not sent.
        for ((cle, v) in extras) when (v) {
            is String -> i.putExtra(cle, v)
            is Int -> i.putExtra(cle, v)
            is Float -> i.putExtra(cle, v)
            is Boolean -> i.putExtra(cle, v)
        }
        app.sendBroadcast(i)
        // Runs the queued delivery so the receiver's onReceive has finished before the caller
        // asserts; work it hands to other threads is not waited for, hence the attendre calls
        // below.
        main.idle()
    }

    /** L'intention du dernier service démarré : ProtoService, avec [action]. */
    private fun service(action: String): Intent {
        // Takes the oldest recorded start off the shadow's queue, so each banc that starts the
        // service must be followed by exactly one service call to keep them in step.
        val i = shadowOf(app).nextStartedService
        assertEquals(ProtoService::class.java.name, i.component!!.className)
        assertEquals("com.fenmenex.solostrada.$action", i.action)
        return i
    }

    @Test
    fun lesActionsDuServiceLeDemarrentAvecSesExtras() {
        banc("DEMARRER"); service("DEMARRER")
        banc("ARRET"); service("ARRET")
        // The CARTE short name starts the service with a different action, BANC_CARTE_REFAIRE.
        banc("CARTE"); service("BANC_CARTE_REFAIRE")
        banc("ASSISTANT"); service("ASSISTANT")
        // No extra is sent, so the app name comes from the receiver's own default.
        banc("MUSIQUE"); assertEquals("deezer.android.app", service("MUSIQUE").getStringExtra("appli"))
        banc("APPEL", "phase" to "debut", "nom" to "Paul")
        service("APPEL").let {
            // The absent numero arrives as an empty string, not null, so the receiver fills it in.
            assertEquals(listOf("debut", "Paul", ""), listOf("phase", "nom", "numero").map(it::getStringExtra))
        }
        // Only the port is given; the host and the false groupe flag are supplied by the receiver.
        banc("TCP", "port" to 5555)
        service("TCP").let {
            assertEquals("127.0.0.1", it.getStringExtra("hote"))
            assertEquals(5555, it.getIntExtra("port", 0))
            assertTrue(it.hasExtra("groupe") && !it.getBooleanExtra("groupe", true))
        }
        // Une latitude sans longitude : seule la donnée présente passe, les autres ont leur défaut.
        banc("METEO", "lat" to 45.5f, "mmh" to 4f)
        service("METEO").let {
            assertEquals(45.5f, it.getFloatExtra("lat", 0f))
            assertFalse(it.hasExtra("lon") || it.hasExtra("cle"))
            // The fallbacks passed to the getters differ from the expected values (0 against -1, 9
            // against 0), so a pass proves the receiver wrote these extras itself.
            assertEquals(-1, it.getIntExtra("dans", 0))
            assertEquals(0, it.getIntExtra("duree", 9))
            assertEquals(4f, it.getFloatExtra("mmh", 0f))
            assertTrue(it.hasExtra("mf") && !it.getBooleanExtra("mf", true))
        }
    }

    @Test
    fun lesMessagesEtLesRappelsDuBancArriventDansLesListes() {
        banc("MESSAGE", "de" to "Paul", "texte" to "J'arrive dans dix minutes")
        // The message built from the extras carries the app name Banc and is flagged as fake and
        // repliable.
        SourceMessages.recus.value.first().let {
            assertEquals(listOf("Paul", "J'arrive dans dix minutes", "Banc"), listOf(it.de, it.texte, it.appli))
            assertTrue(it.factice && it.repondable)
        }
        // Sans texte, la liste est vidée.
        banc("MESSAGE")
        assertEquals(emptyList<Any>(), SourceMessages.recus.value)

        // Only the text is given; the title Dentiste checked below comes from the receiver.
        banc("RAPPEL", "texte" to "À quinze heures")
        val nm = app.getSystemService(NotificationManager::class.java)
        // single fails if no notification, or more than one, carries this tag.
        val publiee = nm.activeNotifications.single { it.tag == "banc-rappel" }
        assertEquals("Dentiste", publiee.notification.extras.getCharSequence("android.title").toString())
        // L'écouteur de notifications la reçoit comme Android la lui passerait, pendant une session.
        SourceGuidage.activer(true)
        // The StatusBarNotification is rebuilt from the posted one's package, id, tag, uid and
        // user, with the current time as post time.
        Robolectric.setupService(EcouteurNotifications::class.java).onNotificationPosted(StatusBarNotification(
            publiee.packageName, publiee.opPkg, publiee.id, publiee.tag, publiee.uid, 0, publiee.notification,
            publiee.user, null, System.currentTimeMillis()))
        // Switched off again right away, since SourceGuidage's state outlives this test in the
        // process.
        SourceGuidage.activer(false)
        // The parentheses are escaped and .* lets any text follow the category before the closing
        // one.
        assertTrue(Regex("Rappel ← ${app.packageName} \\(catégorie reminder.*\\) : annoncé").containsMatchIn(journal()))
    }

    @Test
    fun leGuidageDuBancSAfficheEtSEfface() {
        banc("GUIDAGE", "distance" to "200 m")
        // Fails if the broadcast left no guidance; the street is empty because none was sent.
        SourceGuidage.etat.value!!.let {
            assertEquals(listOf("banc", "Banc", "200 m", ""), listOf(it.appli, it.nomAppli, it.distance, it.rue))
        }
        banc("GUIDAGE")
        assertNull(SourceGuidage.etat.value)
    }

    @Test
    fun laBatterieEtLArbreMediaSontEssayes() {
        banc("BATTERIE")
        // Polled for up to ten seconds without running the main looper.
        attendre("la sortie commencée") { "Batterie : début de sortie" in journal() }
        banc("BATTERIE", "etape" to "fin")
        attendre("la sortie résumée") { "Batterie : RÉSUMÉ de sortie (banc)" in journal() }
        banc("ARBRE")
        // Checked straight after the broadcast, with no polling.
        assertTrue("Arbre : service de de.radio.android.prime = null" in journal())
    }

    @Test
    fun leSonEtLesVolumesDuBanc() {
        banc("SON", "casque" to "00:11:22:33:44:55", "moto" to false)
        attendre("le réglage du son") {
            "Son : banc casque=00:11:22:33:44:55 moto=false silence=null connecter=true mainsLibres=null" in journal()
        }
        banc("VOLUMES", "media" to 5)
        assertTrue(journal().contains("Volumes : banc appel=null media=5 annonces=null garde=null phase=null"))
        // The stored level also reaches the process-wide GardeVolumes instance.
        assertEquals(5, GardeVolumes.obtenir(app).media.value)
    }

    @Test
    fun leServeurLesScansEtLeJumelageDuBanc() {
        veilleEnPlace(app)
        // Les services de l'ouvrier, remis comme il le fait au fournisseur.
        Robolectric.setupContentProvider(FournisseurServeur::class.java, "${app.packageName}.serveur").call(
            Serveur.METHODE_REMISE, null, Bundle().apply { putBinder(Serveur.CLE_BINDER, ServicesDuTest(ServeurBinder(app))) })
        banc("SERVEUR")
        attendre("la commande par la veille") { Regex("Banc serveur : commande id : uid=\\d+").containsMatchIn(journal()) }
        attendre("les services essayés") { "Banc serveur : services v${Serveur.VERSION}, radio " in journal() }
        // With the Google package now installed, the second SERVEUR broadcast takes the path that
        // tries to put its scans to sleep, logged here as a failure.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = ScansBluetooth.PAQUET_GOOGLE
            applicationInfo = ApplicationInfo().apply { packageName = ScansBluetooth.PAQUET_GOOGLE }
        })
        banc("SERVEUR", "google" to true)
        attendre("le sommeil tenté") { "services Google, scan mis en sommeil (banc) : ÉCHEC" in journal() }

        banc("REJUMELAGE", "mdns" to false)
        assertTrue(AdbMaison.sansMdns)
        banc("REJUMELAGE", "reglage" to false)
        assertTrue(AdbMaison.sansReglage)
        banc("REJUMELAGE", "mdns" to true)
        assertFalse(AdbMaison.sansMdns)
        // With no extras, the broadcast posts the notification with id 42.
        banc("REJUMELAGE")
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42) != null)
        // Reset by hand, since this flag lives on after the test and would change later ones.
        AdbMaison.sansReglage = false
        assertEquals(ServeurMaison.Etat.PRET, ServeurMaison.etat.value)
    }

    @Test
    fun lUsageEtLaMiseAJourSuiventLeSiteLocalDuBanc() {
        val site = SiteMiseAJour()
        try {
            // Un site qui n'est pas local est refusé.
            banc("MAJ", "base" to "http://exemple.org/")
            // A non-local base is refused, so MiseAJour.base keeps whatever it held before.
            assertFalse(MiseAJour.base == "http://exemple.org/")
            // Waits for the check started by the refused broadcast to end before the site
            // publishes version 99.
            attendre("la vérification finie") { MiseAJour.etat.value !is MiseAJour.Etat.Verification }
            site.publier(99, "9.9", "", "SoloStrada-9.9.apk", ByteArray(10))
            banc("MAJ", "base" to site.base)
            assertEquals(site.base, MiseAJour.base)
            attendre("la version du site") { MiseAJour.disponible.value?.nom == "9.9" }
            banc("USAGE", "moto" to true)
            // Each posted usage is a map; the test waits for one whose i equals this install's
            // number and which carries a v key.
            attendre("le compteur posté") { site.usages.any { it["i"] == Usage.numero && "v" in it } }
        } finally {
            // The local site is closed even when an assertion above fails.
            site.close()
        }
    }

    @Test
    fun lesSondesEtLEnregistrementDeLEcranMoto() {
        val avant = SystemClock.uptimeMillis()
        banc("LENTEUR")
        assertTrue("Lenteur : essai, fil principal occupé 5,0 s" in journal())
        // The uptime clock must have moved at least 5000 ms across the broadcast, matching the 5,0
        // s in the journal line.
        assertTrue(SystemClock.uptimeMillis() - avant >= 5000)

        banc("GEL")
        // A newline is appended so the pattern, which ends in one, also matches a capture line
        // that is the last line of the journal.
        assertTrue(Regex("Gel : capture d'essai dans gel-[\\d-]+\n").containsMatchIn(journal() + "\n"))

        banc("VIDEO")
        // With no actif extra, the setting is switched on; each getBoolean fallback is the
        // opposite of the expected value, so the stored value is proved.
        assertTrue(app.getSharedPreferences("reglages", 0).getBoolean("enregistrerEcranMoto", false))
        banc("VIDEO", "actif" to false)
        assertFalse(app.getSharedPreferences("reglages", 0).getBoolean("enregistrerEcranMoto", true))
    }
}
