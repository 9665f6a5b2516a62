/*
 * A mySPIN session of the app against the stand-in motorcycle over loopback: the handshake up to
 * RUNTIME, a full FrameRequest answered with the welcome screen at the client's size, then an
 * incremental one with the bitmap given to fournirImage, a joystick key passed to surTouche, and
 * the end of the connection reported through surFin.
 */
package com.fenmenex.solostrada.myspin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.fenmenex.solostrada.attendre
import moto.Moto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MySpinSessionTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun proche(c: Int, r: Int, g: Int, b: Int) =
        Math.abs(Color.red(c) - r) < 24 && Math.abs(Color.green(c) - g) < 24 && Math.abs(Color.blue(c) - b) < 24

    @Test
    fun laSessionRepondAuxDemandesDImageEtPasseLesTouches() {
        val moto = Moto(tmp.newFolder("moto"), 480, 272).demarrer()
        var finie = false
        val touches = CopyOnWriteArrayList<Pair<Int, Int>>()
        val session = MySpinSession("127.0.0.1", moto.port, FrameRenderer(RuntimeEnvironment.getApplication())) { finie = true }
        session.surTouche = { code, action -> touches += code to action }
        session.demarrer()
        attendre("RUNTIME des deux côtés") { session.phase == MySpinSession.Phase.RUNTIME && moto.runtime.value }

        moto.demanderImage()
        attendre("l'écran d'accueil") { moto.images.value.size == 1 }
        val accueil = moto.images.value[0].readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(480 to 272, accueil.width to accueil.height)
        assertTrue("fond sombre de l'accueil", proche(accueil.getPixel(2, 2), 18, 22, 30))

        session.fournirImage(Bitmap.createBitmap(480, 272, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        moto.demanderImage(incremental = true)
        attendre("l'image fournie") { moto.images.value.size == 2 }
        val fournie = moto.images.value[1].readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(480 to 272, fournie.width to fournie.height)
        assertTrue("l'image rouge fournie", proche(fournie.getPixel(240, 136), 255, 0, 0))

        moto.touche(30, 1)
        attendre("la touche") { touches.isNotEmpty() }
        assertEquals(listOf(30 to 1), touches)

        moto.fermer()
        attendre("la fin de session") { finie }
        assertEquals(MySpinSession.Phase.FERME, session.phase)
    }

    @Test
    fun laConnexionSAbandonneQuandLaSessionEstFermee() {
        // Un port libre où personne n'écoute : la connexion échoue et se retente jusqu'à fermer().
        val port = java.net.ServerSocket(0).use { it.localPort }
        var finie = false
        val session = MySpinSession("127.0.0.1", port, FrameRenderer(RuntimeEnvironment.getApplication())) { finie = true }
        session.demarrer()
        Thread.sleep(300)
        session.fermer()
        attendre("l'abandon de la connexion", 3_000) { finie }
        assertEquals(MySpinSession.Phase.FERME, session.phase)
    }
}
