/*
 * The screen service of the helper under Robolectric: it creates a virtual display on an
 * ImageReader's surface and launches an activity on that display, directly and through the binder
 * marshalling that the app uses; an older server's unknown call reads as null.
 */
package com.fenmenex.solostrada.tft

import android.app.ActivityOptions
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Binder
import android.os.Parcel
import com.fenmenex.solostrada.serveur.ServeurBinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EcranSystemeServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Un binder distant : la même implémentation, vue sans son interface locale. */
    private fun distant(local: Binder) = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            local.transact(code, data, reply, flags)
    }

    @Test
    fun creeUnEcranEtYLanceUneActivite() {
        val service = IEcranSysteme.Stub.asInterface(ServeurBinder(app).ecran())
        val lecteur = ImageReader.newInstance(848, 304, PixelFormat.RGBA_8888, 3)
        val id = service.creer(lecteur.surface, 848, 304, 160, true)
        assertTrue(service.etat(), id > 0)
        assertTrue(service.etat(), service.etat().startsWith("écran $id 848x304 à 160 dpi"))

        val mandataire = IEcranSysteme.Stub.asInterface(distant(service.asBinder() as Binder))
        val r = mandataire.lancer("com.exemple.carte/com.exemple.carte.Carte")
        assertTrue(r, r.startsWith("Starting") && !r.contains("Error"))
        val lance = shadowOf(app).nextStartedActivityForResult
        assertEquals("com.exemple.carte.Carte", lance.intent.component!!.className)
        assertEquals(id, ActivityOptions.fromBundle(lance.options).launchDisplayId)
        assertEquals(-1, mandataire.ecranDe("com.exemple.carte"))

        service.detruire()
        assertEquals("pas d'écran", service.etat())
        assertTrue(service.lancer("com.exemple.carte/.Carte").startsWith("Error"))
    }

    @Test
    fun unServeurDAvantRendNull() {
        // Un binder qui ne connaît aucun appel de l'écran.
        val ancien = IEcranSysteme.Stub.asInterface(object : Binder() {})
        assertNull(ancien.boutons())
        assertNull(ancien.toucheDirecte(4))
    }
}
