/*
 * The service from its own starts: the TCP action against the stand-in motorcycle reaches the
 * session and the dashboard gets frames; a joystick key from the motorcycle moves the launcher; the
 * ride's volumes hold from its start, and ARRET ends the session and gives back the earlier levels;
 * over Bluetooth, the handshake's JSON lines lead to the Wi-Fi connector asking for the
 * motorcycle's access point; a simulated call puts its banner on the map's frame; a reminder is
 * spoken at the announcement volume and put in the map's banner; a long Down brings the voice
 * assistant onto the dashboard.
 */
package com.fenmenex.solostrada

import android.Manifest
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.speech.tts.TextToSpeech
import com.fenmenex.solostrada.audio.GardeVolumes
import com.fenmenex.solostrada.bt.BtServer
import com.fenmenex.solostrada.lanceur.Destination
import com.fenmenex.solostrada.lanceur.GenreDestination
import com.fenmenex.solostrada.serveur.FournisseurServeur
import com.fenmenex.solostrada.serveur.Serveur
import com.fenmenex.solostrada.serveur.ServeurBinder
import com.fenmenex.solostrada.serveur.ServicesDuTest
import com.fenmenex.solostrada.sources.Rappel
import com.fenmenex.solostrada.sources.SourceCb
import com.fenmenex.solostrada.sources.SourceRappel
import com.fenmenex.solostrada.tft.CarteRepliquee
import moto.Moto
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ProtoServiceTest.Ecoutes::class])
class ProtoServiceTest {
    /** L'adaptateur Bluetooth de Robolectric, qui garde en plus les écoutes RFCOMM ouvertes. */
    @Implements(BluetoothAdapter::class)
    class Ecoutes : ShadowBluetoothAdapter() {
        @Implementation
        public override fun listenUsingRfcommWithServiceRecord(nom: String, uuid: UUID): BluetoothServerSocket =
            super.listenUsingRfcommWithServiceRecord(nom, uuid).also { if (uuid == BtServer.UUID_MYSPIN) ouvertes += it }

        companion object {
            val ouvertes = CopyOnWriteArrayList<BluetoothServerSocket>()
        }
    }

    @get:Rule val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private var controleur: ServiceController<ProtoService>? = null
    private var moto: Moto? = null

    @Before
    fun preparer() {
        // Un pont CB muet, que la source CB peut relier puis délier.
        val cb = ComponentName(SourceCb.PAQUET, SourceCb.SERVICE)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(cb), cb,
            Messenger(Handler(Looper.getMainLooper())).binder)
    }

    @After
    fun finir() {
        controleur?.destroy()
        moto?.fermer()
        // Un GardeVolumes par processus : le test suivant en refait un sur son application.
        GardeVolumes::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Envoie [action] au service, qu'on crée au premier envoi comme le ferait Android. */
    private fun commande(action: String, extras: Intent.() -> Unit = {}): ProtoService {
        val i = Intent(app, ProtoService::class.java).setAction(action).apply(extras)
        val c = controleur ?: Robolectric.buildService(ProtoService::class.java, i).create().also { controleur = it }
        c.withIntent(i).startCommand(0, 1)
        return c.get()
    }

    /** Une session TCP vers la moto factice, jusqu'au RUNTIME. */
    private fun session(): Pair<ProtoService, Moto> {
        val m = Moto(tmp.newFolder("moto")).demarrer().also { moto = it }
        val service = commande(ProtoService.ACTION_TCP) {
            putExtra("hote", "127.0.0.1")
            putExtra("port", m.port)
        }
        attendreMain("la session") { service.carte != null && m.runtime.value }
        return service to m
    }

    @Test
    fun uneSessionTcpArriveEnSessionEtLaMotoRecoitDesImages() {
        val (service, m) = session()
        assertEquals(GenreEtat.SESSION, Journal.genreEtat)
        m.demanderImage()
        attendreMain("une image sur la moto") { m.images.value.isNotEmpty() }
        assertTrue(m.images.value[0].name.endsWith(".jpg"))
    }

    @Test
    fun uneToucheDuJoystickChangeLEtatDuLanceur() {
        val (service, m) = session()
        // L'accueil du lanceur ignore les gestes tant qu'il dure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val avant = service.lanceur.etat.value
        assertTrue(!avant.accueil)
        m.touche(31, 4)
        attendreMain("le geste reçu par le lanceur") { service.lanceur.etat.value != avant }
    }

    @Test
    fun arretFinitLaSessionEtRevientALArret() {
        // La musique réglée à 5 pour la sortie, à 10 avant.
        app.getSharedPreferences("volumes", 0).edit().putInt("media", 5).commit()
        val am = app.getSystemService(AudioManager::class.java)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        val (service, m) = session()
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        commande(ProtoService.ACTION_ARRET)
        assertNull(service.session)
        assertNull(service.carte)
        assertEquals(GenreEtat.ARRET, Journal.genreEtat)
        assertEquals(app.getString(R.string.etat_arrete), Journal.etat)
        assertTrue(Demarrage.enPause(app))
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        attendreMain("la moto déconnectée") { !m.runtime.value }
    }

    @Test
    fun leDialogueBluetoothMeneAuPointDAccesDeLaMoto() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val moto = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(moto).setName("DUCATI Multistrada")
        shadowOf(moto).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(moto))

        commande(ProtoService.ACTION_DEMARRER)
        assertEquals(app.getString(R.string.etat_attente_bt), Journal.etat)
        attendreMain("l'écoute RFCOMM") { Ecoutes.ouvertes.isNotEmpty() }
        val socket = shadowOf(Ecoutes.ouvertes.last()).deviceConnected(moto)
        val lecture = BufferedReader(InputStreamReader(shadowOf(socket).outputStreamSink, Charsets.UTF_8))
        val ecriture = shadowOf(socket).inputStreamFeeder
        fun attendreType(type: String): JSONObject {
            while (true) {
                val m = JSONObject(lecture.readLine())
                if (m.optString("type") == type) return m
            }
        }
        fun repondre(type: String, id: String, payload: JSONObject = JSONObject()) {
            ecriture.write((JSONObject().put("type", type).put("id", id).put("payload", payload).toString() + "\n").toByteArray())
            ecriture.flush()
        }

        repondre("iviDetectResponse", attendreType("phoneDetectRequest").getString("id"))
        repondre("iviInitResponse", attendreType("phoneInitRequest").getString("id"),
            JSONObject().put("connectionType", "AP").put("authenticationType", "WPA2").put("customerID", "c1"))
        repondre("iviWlanStateResponse", attendreType("phoneWlanStateRequest").getString("id"),
            JSONObject().put("iviWlanState", "READY"))
        repondre("iviWlanAPConnectionResponse", attendreType("phoneWlanAPConnectionRequest").getString("id"),
            JSONObject().put("ssid", "DUCATI-AP").put("frequencyBand", "5GHz").put("password", "secret12"))

        val cm = app.getSystemService(ConnectivityManager::class.java)
        attendreMain("la demande du réseau de la moto") { shadowOf(cm).networkCallbacks.isNotEmpty() }
        assertTrue(Journal.texteComplet().contains("point d'accès « DUCATI-AP »"))
    }

    @Test
    fun unRappelEstDitAuVolumeDesAnnoncesEtMisEnBandeauSurLaCarte() {
        app.getSharedPreferences("volumes", 0).edit().putInt("annonces", 40).commit()
        val service = commande(ProtoService.ACTION_MUSIQUE)
        val carte = CarteRepliquee(app, 800, 480) {}.also { service.carte = it }
        SourceRappel.surRappel!!(Rappel("Agenda", "Dentiste", ""))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.rappel_bandeau, "Dentiste"),
            CarteRepliquee::class.java.getDeclaredField("avis").apply { isAccessible = true }.get(carte))
        // La synthèse vocale prête dit le rappel.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(app.getString(R.string.rappel_annonce, "Dentiste"), tts.lastSpokenText)
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
        carte.liberer()
    }

    /** Le serveur maison, qui prête son écran virtuel à la carte. */
    private fun remettreServeur() {
        Robolectric.setupContentProvider(FournisseurServeur::class.java, "${app.packageName}.serveur")
            .call(Serveur.METHODE_REMISE, null, Bundle().apply { putBinder(Serveur.CLE_BINDER, ServicesDuTest(ServeurBinder(app))) })
    }

    @Test
    fun basMaintenuAmeneLAssistantSurLaMotoEtOkLeCongedie() {
        remettreServeur()
        // L'assistant vocal du téléphone, dont la tâche tourne sur le téléphone.
        val assistant = ComponentName("org.exemple.assistant", "org.exemple.assistant.Voix")
        shadowOf(app.packageManager).addActivityIfNotPresent(assistant)
        shadowOf(app.packageManager).addIntentFilterForActivity(assistant,
            IntentFilter(Intent.ACTION_VOICE_COMMAND).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            taskId = 7
            baseActivity = assistant
            topActivity = assistant
        }))
        val (service, m) = session()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        m.touche(31, 1)
        m.touche(31, 3)
        m.touche(31, 2)
        attendreMain("l'assistant sur la moto") { service.lanceur.etat.value.assistant }
        assertTrue(Journal.texteComplet().contains("tâche 7 amenée sur l'écran"))
        m.touche(12, 4)
        attendreMain("l'assistant congédié") { !service.lanceur.etat.value.assistant }
    }

    @Test
    fun unAppelSimuleMetSonBandeauSurLImageDeLaCarte() {
        // Le serveur maison, qui prête son écran virtuel à la carte, et une appli de navigation.
        remettreServeur()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.waze"
            applicationInfo = ApplicationInfo().apply { packageName = "com.waze" }
        })
        val (service, m) = session()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // La carte ouverte vers une destination, sur la tuile de navigation.
        service.lanceur.etat.value = service.lanceur.etat.value.copy(
            carte = true, destination = Destination("Gare", "Place Bellecour, Lyon", GenreDestination.LIEU))
        val carte = service.carte!!
        attendreMain("la carte active") { carte.etat.value == CarteRepliquee.Etat.ACTIVE }

        commande(ProtoService.ACTION_APPEL) {
            putExtra("phase", "entrant")
            putExtra("nom", "Marc")
            putExtra("numero", "0601020304")
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.lanceur.etat.value.appelCapte)
        // Une image de l'appli sur l'écran virtuel : grise, sans rien dessus.
        val gris = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) }
        val jpeg = ByteArrayOutputStream().also { gris.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        CarteRepliquee::class.java.getDeclaredMethod("surImageEmbarquee", ByteArray::class.java)
            .apply { isAccessible = true }.invoke(carte, jpeg)
        fun gris(p: Int) = listOf(p shr 16, p shr 8, p).all { (it and 0xff) in 0x70..0x90 }
        fun sombre(p: Int) = listOf(p shr 16, p shr 8, p).all { (it and 0xff) < 0x50 }
        fun clair(p: Int) = listOf(p shr 16, p shr 8, p).all { (it and 0xff) > 0xc0 }
        // La moto redemande l'écran jusqu'à recevoir l'image de l'appli, grise au milieu.
        var recue: Bitmap? = null
        attendreMain("l'image de la carte sur la moto") {
            m.demanderImage()
            Thread.sleep(100)
            recue = m.images.value.lastOrNull()?.readBytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            recue?.let { gris(it.getPixel(400, 240)) } == true
        }
        val b = recue!!
        // En bas, le bandeau d'appel sombre avec son texte clair.
        assertTrue(sombre(b.getPixel(10, 470)))
        assertTrue((436..476).any { j -> (200..600).any { i -> clair(b.getPixel(i, j)) } })
    }
}
