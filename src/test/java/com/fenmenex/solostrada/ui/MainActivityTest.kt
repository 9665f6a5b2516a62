/*
 * Tests the phone's main screen through MainActivity, opened as the user opens it under
 * Robolectric: the state line and the three tabs show, and the journal tab its lines (the screens
 * are saved as PNG); start sends DEMARRER to ProtoService once the permissions are granted; the TCP
 * field sends host and port and shows the correction toast on a host alone; a map quality chosen
 * in the settings reaches Reglages' preferences. Nodes are found and touched through the helpers of Scene.kt.
 */
package com.fenmenex.solostrada.ui

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.ImageComposeScene
import com.fenmenex.solostrada.GenreEtat
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.ProtoService
import com.fenmenex.solostrada.R
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val appli = shadowOf(RuntimeEnvironment.getApplication())

    private fun ouvrir(): ImageComposeScene {
        val scene = Robolectric.buildActivity(MainActivity::class.java).setup().get().composeScene!!
        scene.calme()
        // Ce que l'ouverture a pu lancer d'elle-même ne compte pas.
        appli.clearStartedServices()
        return scene
    }

    private fun ImageComposeScene.png(nom: String): File {
        val f = File("target/screenshots/$nom.png")
        f.parentFile.mkdirs()
        f.writeBytes(render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        return f
    }

    private fun permettre() = appli.grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
        Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.NEARBY_WIFI_DEVICES,
    )

    @Test
    fun etatOngletsEtJournal() {
        Journal.etat(ctx.getString(R.string.serveur_est_arrete), GenreEtat.ARRET)
        Journal.apercu(Bitmap.createBitmap(80, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        val scene = ouvrir()
        assertTrue(scene.png("telephone-moto").length() > 1000)
        for (t in listOf(R.string.serveur_est_arrete, R.string.demarrer, R.string.onglet_moto, R.string.reglages_titre,
                R.string.onglet_journal, R.string.acces_titre, R.string.apercu_desc))
            assertTrue(ctx.getString(t), scene.montre(ctx.getString(t)))

        scene.toucher(ctx.getString(R.string.onglet_journal))
        scene.png("telephone-journal")
        // La ligne d'état, journalisée avant l'ouverture, est parmi les lignes montrées.
        assertTrue(scene.montre("ÉTAT " + ctx.getString(R.string.serveur_est_arrete)))
    }

    @Test
    fun demarrerEnvoieDemarrerAuService() {
        permettre()
        Journal.etat(ctx.getString(R.string.serveur_est_arrete), GenreEtat.ARRET)
        val scene = ouvrir()
        scene.toucher(ctx.getString(R.string.demarrer))
        val i = appli.nextStartedService
        assertEquals(ProtoService::class.java.name, i.component?.className)
        assertEquals("com.fenmenex.solostrada.DEMARRER", i.action)
    }

    @Test
    fun connexionTcpEnvoieHoteEtPortOuDemandeUneCorrection() {
        val scene = ouvrir()
        scene.toucher(ctx.getString(R.string.reglages_titre))
        scene.toucher(ctx.getString(R.string.avance))
        scene.png("telephone-avance")

        scene.saisir(0, "box:5555")
        scene.toucher(ctx.getString(R.string.connecter))
        val i = appli.nextStartedService
        assertEquals("com.fenmenex.solostrada.TCP", i.action)
        assertEquals("box", i.getStringExtra("hote"))
        assertEquals(5555, i.getIntExtra("port", 0))

        scene.saisir(0, "box")
        scene.toucher(ctx.getString(R.string.connecter))
        assertNull(appli.nextStartedService)
        assertEquals(ctx.getString(R.string.saisir_hote_port), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun qualiteDeCarteChoisieVaAuxReglages() {
        val scene = ouvrir()
        scene.toucher(ctx.getString(R.string.reglages_titre))
        scene.toucher(ctx.getString(R.string.carte_qualite_titre))
        scene.toucher(ctx.getString(R.string.carte_nette))
        scene.png("telephone-carte")
        assertEquals(95, ctx.getSharedPreferences("reglages", Context.MODE_PRIVATE).getInt("qualiteCarte", 0))
    }
}
