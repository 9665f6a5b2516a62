/*
 * Pairing with the phone's own adb and launching the helper, against the stand-in adb daemon
 * (hotes.DemonAdb) on loopback. Android's mDNS announcements go through Robolectric's NsdManager
 * shadow, which the test feeds with the daemon's ports once the code looks for them. The helper is
 * Serveur's listener in this JVM, with the token surefire gives it: this machine has no
 * app_process, so the test starts the listener when the daemon has received the launch line.
 */
package com.fenmenex.solostrada.serveur

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.ui.AccesAvanceActivity
import hotes.DemonAdb
import java.io.File
import java.net.InetAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class JumelageTest {
    private lateinit var app: Application
    private lateinit var demon: DemonAdb
    private val jeton = System.getenv(Serveur.ENV_JETON)!!

    @Before
    fun preparer() {
        app = RuntimeEnvironment.getApplication()
        // L'APK que la veille déclare est celui de l'appli : pas de relance.
        app.applicationInfo.sourceDir = System.getenv("CLASSPATH").orEmpty()
        // Un Wi-Fi présent, sans quoi le débogage sans fil n'est pas tenté.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val reseau = ShadowNetwork.newInstance(7)
        shadowOf(cm).addNetwork(reseau, cm.activeNetworkInfo ?: NetworkInfo(ConnectivityManager.TYPE_WIFI, 0, "WIFI", ""))
        shadowOf(cm).setNetworkCapabilities(reseau, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        ServeurMaison.init(app)
        AdbMaison.init(app)
        demon = DemonAdb()
    }

    /** Arrête les fils d'annonce du test, pour qu'ils ne servent pas le suivant. */
    @Volatile private var fini = false

    @After
    fun finir() {
        fini = true
        demon.close()
    }

    private fun garderJeton(j: String) = app.getSharedPreferences("serveur", 0).edit().putString("jeton", j).commit()

    /** Annonce [port] aux recherches mDNS de [type], en tâche de fond, jusqu'à [ms]. */
    private fun annoncer(type: String, port: Int, ms: Long = 20_000) = Thread {
        val ombre = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
        val servis = HashSet<NsdManager.DiscoveryListener>()
        val limite = System.currentTimeMillis() + ms
        while (!fini && System.currentTimeMillis() < limite) {
            for (ecoute in ombre.getDiscoveryListeners(type).orEmpty().filter { servis.add(it) }) {
                val info = NsdServiceInfo().apply { serviceName = "adb-demon-$port"; serviceType = type }
                ecoute.onServiceFound(info)
                info.port = port
                @Suppress("DEPRECATION")
                info.host = InetAddress.getLoopbackAddress()
                ombre.getResolveListeners(info).orEmpty().forEach { it.onServiceResolved(info) }
            }
            Thread.sleep(20)
        }
    }.apply { isDaemon = true; start() }

    /**
     * Tient le rôle d'app_process : démarre la veille dans ce JVM quand le démon a reçu la ligne
     * de lancement, si aucune ne répond déjà.
     */
    private fun lancerVeilleSurLigne() = Thread {
        val limite = System.currentTimeMillis() + 30_000
        while (!fini && demon.lignes.isEmpty() && System.currentTimeMillis() < limite) Thread.sleep(20)
        if (demon.lignes.isNotEmpty() && !ServeurMaison.attendreVeille(1))
            Thread { Serveur.main(emptyArray()) }.apply { isDaemon = true }.start()
    }.apply { isDaemon = true; start() }

    private fun attendre(condition: () -> Boolean) {
        val limite = System.currentTimeMillis() + 40_000
        while (!condition() && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Les nœuds de l'écran, après une image qui applique les changements d'état. */
    private fun ImageComposeScene.noeuds(): List<SemanticsNode> {
        render()
        return semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun SemanticsNode.texte() =
        config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: ""

    private fun ImageComposeScene.toucher(res: Int) {
        val texte = app.getString(res)
        noeuds().first { it.texte() == texte }.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Recompose d'abord : l'état change sur d'autres fils. */
    private fun ImageComposeScene.montre(res: Int): Boolean {
        render()
        return noeuds().any { it.texte() == app.getString(res) }
    }

    /** Le parcours de l'écran : commencer, service trouvé, code saisi, « Jumeler ». */
    private fun jumelerParLEcran(code: String): ImageComposeScene {
        val scene = Robolectric.buildActivity(AccesAvanceActivity::class.java).setup().get().composeScene!!
        scene.toucher(R.string.avance_commencer)
        assertEquals(Jumelage.Phase.RECHERCHE, Jumelage.phase.value)
        annoncer("_adb-tls-pairing._tcp", demon.portJumelage)
        attendre { Jumelage.phase.value == Jumelage.Phase.CODE }
        assertTrue(scene.montre(R.string.jumelage_code_attendu))
        val champ = scene.noeuds().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        champ.config[SemanticsActions.SetText].action!!(AnnotatedString(code))
        shadowOf(Looper.getMainLooper()).idle()
        scene.toucher(R.string.avance_jumeler)
        return scene
    }

    @Test
    fun lEcranJumelleAvecLeCodeSaisiPuisLanceLaVeille() {
        garderJeton(jeton)
        annoncer(SERVICE_CONNEXION, demon.portConnexion)
        lancerVeilleSurLigne()
        val scene = jumelerParLEcran(demon.code)
        attendre { Jumelage.phase.value == Jumelage.Phase.REUSSI }
        assertEquals(Jumelage.Phase.REUSSI, Jumelage.phase.value)
        assertEquals(AdbMaison.Resultat.PRET, Jumelage.resultat.value)
        assertTrue(AdbMaison.jumele)
        assertTrue(scene.montre(R.string.jumelage_reussi))
    }

    @Test
    fun unMauvaisCodeFinitEnEchec() {
        val faux = if (demon.code == "123456") "654321" else "123456"
        val scene = jumelerParLEcran(faux)
        attendre { Jumelage.phase.value == Jumelage.Phase.ECHEC }
        assertEquals(Jumelage.Phase.ECHEC, Jumelage.phase.value)
        assertNull(Jumelage.resultat.value)
        assertFalse(AdbMaison.jumele)
        assertTrue(scene.montre(R.string.jumelage_echec))
        assertTrue(demon.lignes.isEmpty())
    }

    @Test
    fun lancerVeilleEnvoieLaLigneEtAttendLaVeille() {
        assertTrue(AdbMaison.jumeler(demon.portJumelage, demon.code))
        garderJeton(jeton)
        val dejaLa = ServeurMaison.attendreVeille(1)
        annoncer(SERVICE_CONNEXION, demon.portConnexion)
        lancerVeilleSurLigne()
        assertEquals(AdbMaison.Resultat.PRET, AdbMaison.lancerVeille(notifier = false))
        // Une veille qui répond déjà se passe d'adb.
        if (dejaLa) { assertTrue(demon.lignes.isEmpty()); return }
        val ligne = demon.lignes.single()
        assertTrue(ligne, ligne.startsWith("pm grant ${app.packageName} android.permission.WRITE_SECURE_SETTINGS"))
        assertTrue(ligne, "SOLOSTRADA_JETON=$jeton " in ligne)
        assertTrue(ligne, "nohup app_process /system/bin --nice-name=solostrada_veille ${Serveur::class.java.name}" in ligne)
        assertTrue(ligne, ligne.endsWith("\necho FIN_SOLOSTRADA"))
    }

    @Test
    fun unDemonQuiNeConnaitPasLaCleDemandeUnJumelage() {
        assertTrue(AdbMaison.jumeler(demon.portJumelage, demon.code))
        // Un autre téléphone, jamais jumelé ; le jeton de l'appli n'est pas celui d'une veille.
        DemonAdb().use { autre ->
            annoncer(SERVICE_CONNEXION, autre.portConnexion)
            assertEquals(AdbMaison.Resultat.JUMELAGE_REQUIS, AdbMaison.lancerVeille(notifier = false))
            assertTrue(autre.lignes.isEmpty())
        }
        assertFalse(AdbMaison.jumele)
    }

    @Test
    fun laCleEtLeCertificatSontCreesPuisReutilises() {
        assertTrue(AdbMaison.jumeler(demon.portJumelage, demon.code))
        val fCle = File(app.filesDir, "adb_cle.der")
        val fCert = File(app.filesDir, "adb_cert.der")
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(fCert.inputStream()) as X509Certificate
        // Auto-signé, au nom de SoloStrada, pour trente ans.
        cert.verify(cert.publicKey)
        assertEquals("CN=SoloStrada", cert.subjectX500Principal.name)
        assertEquals(cert.subjectX500Principal, cert.issuerX500Principal)
        assertEquals("SHA512withRSA", cert.sigAlgName)
        assertTrue(cert.notAfter.time - System.currentTimeMillis() > 29L * 365 * 86_400_000L)
        // La clé privée gardée est celle du certificat.
        val cle = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(fCle.readBytes()))
        val signe = Signature.getInstance("SHA256withRSA").run { initSign(cle); update(byteArrayOf(1, 2)); sign() }
        assertTrue(Signature.getInstance("SHA256withRSA").run { initVerify(cert.publicKey); update(byteArrayOf(1, 2)); verify(signe) })

        // Un second jumelage reprend la même clé, et le jumelage tient.
        val avant = fCle.readBytes()
        assertTrue(AdbMaison.jumeler(demon.portJumelage, demon.code))
        assertArrayEquals(avant, fCle.readBytes())
        assertTrue(AdbMaison.jumele)

        // Sans certificat, une nouvelle clé est faite, et l'ancien jumelage ne vaut plus.
        fCert.delete()
        val faux = if (demon.code == "123456") "654321" else "123456"
        assertFalse(AdbMaison.jumeler(demon.portJumelage, faux))
        assertFalse(avant.contentEquals(fCle.readBytes()))
        assertTrue(fCert.exists())
        assertFalse(AdbMaison.jumele)
    }

    private companion object {
        const val SERVICE_CONNEXION = "_adb-tls-connect._tcp"
    }
}
