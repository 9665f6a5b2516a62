/*
 * The mirrored map as the app drives it: ServeurMaison hands CarteRepliquee the helper's screen
 * service (EcranSystemeService on Robolectric's display manager) through the content provider.
 * demarrer opens a virtual display and launches the navigation app on it, and arreter destroys it;
 * a JPEG frame reaches surJpeg untouched, then with the call banner and the weather badge drawn on
 * it; a D-pad key is injected into the virtual display.
 */
package com.fenmenex.solostrada.tft

import android.app.ActivityOptions
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.os.Bundle
import android.os.Looper
import android.view.InputEvent
import android.view.KeyEvent
import com.fenmenex.solostrada.attendreMain
import com.fenmenex.solostrada.serveur.FournisseurServeur
import com.fenmenex.solostrada.serveur.Serveur
import com.fenmenex.solostrada.serveur.ServeurBinder
import com.fenmenex.solostrada.serveur.ServicesDuTest
import com.fenmenex.solostrada.serveur.ServeurMaison
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowInputManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CarteRepliqueeTest.Injections::class])
class CarteRepliqueeTest {
    /** Le gestionnaire d'entrées de Robolectric, qui garde en plus les événements injectés. */
    @Implements(InputManager::class)
    class Injections : ShadowInputManager() {
        @Implementation
        override fun injectInputEvent(e: InputEvent, mode: Int): Boolean {
            vus += e
            return true
        }

        companion object {
            val vus = CopyOnWriteArrayList<InputEvent>()
        }
    }

    private lateinit var app: Application
    private lateinit var carte: CarteRepliquee
    private val recues = CopyOnWriteArrayList<ByteArray>()

    @Before
    fun preparer() {
        app = RuntimeEnvironment.getApplication()
        ServeurMaison.init(app)
        // Le binder des services remis par l'ouvrier du serveur, comme au lancement.
        Robolectric.setupContentProvider(FournisseurServeur::class.java, "${app.packageName}.serveur")
            .call(Serveur.METHODE_REMISE, null, Bundle().apply { putBinder(Serveur.CLE_BINDER, ServicesDuTest(ServeurBinder(app))) })
        Injections.vus.clear()
        carte = CarteRepliquee(app, 800, 480) { recues += it }
    }

    @After
    fun finir() = carte.arreter()

    private fun ecrans() = app.getSystemService(DisplayManager::class.java).displays.filter { it.name == "SoloStradaCarte" }

    @Test
    fun demarrerOuvreLEcranEtYLanceLAppliArreterLeDetruit() {
        carte.demarrer("com.exemple.carte", "geo:0,0?q=Lyon")
        attendreMain("écran actif") { carte.etat.value == CarteRepliquee.Etat.ACTIVE }
        var lance: ShadowActivity.IntentForResult? = null
        attendreMain("appli lancée") { lance = lance ?: shadowOf(app).nextStartedActivityForResult; lance != null }
        assertEquals("geo:0,0?q=Lyon", lance!!.intent.dataString)
        assertEquals("com.exemple.carte", lance!!.intent.`package`)
        assertEquals(ecrans().single().displayId, ActivityOptions.fromBundle(lance!!.options).launchDisplayId)

        carte.arreter()
        assertEquals(CarteRepliquee.Etat.ARRET, carte.etat.value)
        attendreMain("écran détruit") { ecrans().isEmpty() }
    }

    @Test
    fun uneImageArriveTelleQuellePuisAvecLeBandeauEtLaPastille() {
        carte.demarrer("")
        attendreMain("écran nu actif") { carte.etat.value == CarteRepliquee.Etat.ACTIVE }
        val gris = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) }
        val jpeg = ByteArrayOutputStream().also { gris.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val embarquee = CarteRepliquee::class.java.getDeclaredMethod("surImageEmbarquee", ByteArray::class.java)
            .apply { isAccessible = true }

        embarquee.invoke(carte, jpeg)
        attendreMain("image passée") { recues.size == 1 }
        // Rien à dessiner par-dessus : les octets passent tels quels.
        assertSame(jpeg, recues[0])

        // Chacun redessine la dernière image, puis vient une image nouvelle.
        carte.bandeauAppel("Appel de Marc")
        carte.pastilleMeteo("Pluie faible · dans 10 min", false)
        embarquee.invoke(carte, jpeg)
        attendreMain("images redessinées") { recues.size == 4 }
        val b = BitmapFactory.decodeByteArray(recues[3], 0, recues[3].size)
        assertEquals(800, b.width)
        fun gris(p: Int) = listOf(p shr 16, p shr 8, p).all { (it and 0xff) in 0x70..0x90 }
        fun sombre(p: Int) = listOf(p shr 16, p shr 8, p).all { (it and 0xff) < 0x50 }
        fun clair(p: Int) = listOf(p shr 16, p shr 8, p).all { (it and 0xff) > 0xc0 }
        fun texteDans(x: IntRange, y: IntRange) = y.any { j -> x.any { i -> clair(b.getPixel(i, j)) } }
        assertTrue(gris(b.getPixel(400, 240)))
        // Le bandeau d'appel en bas, avec son texte clair.
        assertTrue(sombre(b.getPixel(10, 470)) && sombre(b.getPixel(790, 440)))
        assertTrue(texteDans(200..600, 436..476))
        // La pastille météo en haut à gauche, avec son texte.
        assertTrue(sombre(b.getPixel(8, 19)))
        assertTrue(texteDans(16..120, 8..30))
        assertTrue(gris(b.getPixel(8, 60)))
    }

    @Test
    fun uneToucheDuPaveEstInjecteeDansLEcran() {
        carte.demarrer("")
        attendreMain("écran nu actif") { carte.etat.value == CarteRepliquee.Etat.ACTIVE }
        carte.touche(KeyEvent.KEYCODE_DPAD_DOWN)
        attendreMain("touche injectée") { Injections.vus.size >= 2 }
        val touches = Injections.vus.map { it as KeyEvent }
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), touches.map { it.action })
        assertTrue(touches.all { it.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && it.displayId == ecrans().single().displayId })
    }
}
