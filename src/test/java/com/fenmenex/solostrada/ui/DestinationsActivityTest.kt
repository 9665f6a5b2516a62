/*
 * The destinations screen as the user opens it: a place is added with a name and an address
 * picked among the geocoder's suggestions; it is stored in Reglages, among its destinations, and
 * shows in the list. The geocoder is a test shadow that answers from the addresses the test gives.
 */
package com.fenmenex.solostrada.ui

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.lanceur.Destination
import com.fenmenex.solostrada.lanceur.GenreDestination
import com.fenmenex.solostrada.lanceur.Reglages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.util.Locale

/** Le géocodeur du test : les adresses de [connues] dont une ligne contient le texte cherché. */
@Implements(Geocoder::class)
class GeocodeurDuTest {
    @Implementation
    protected fun getFromLocationName(nom: String, max: Int, ecouteur: Geocoder.GeocodeListener) {
        ecouteur.onGeocode(connues.filter { a -> (0..a.maxAddressLineIndex).any { nom in a.getAddressLine(it) } }.take(max))
    }

    companion object {
        val connues = mutableListOf<Address>()

        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi", shadows = [GeocodeurDuTest::class])
class DestinationsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun unLieuAjouteParUneAdresseTrouveeEstEnregistreEtMontre() {
        GeocodeurDuTest.connues += Address(Locale.FRANCE).apply {
            setAddressLine(0, "12 Rue de la Paix")
            setAddressLine(1, "75002 Paris")
            subThoroughfare = "12"
            thoroughfare = "Rue de la Paix"
            latitude = 48.869
            longitude = 2.331
        }
        val scene = Robolectric.buildActivity(DestinationsActivity::class.java).setup().get().composeScene!!
        scene.toucher(app.getString(R.string.ajouter_lieu))
        scene.saisir(0, "Garage")
        scene.saisir(1, "Rue de la Paix")
        val fin = System.currentTimeMillis() + 30_000
        while (!scene.montre("75002 Paris") && System.currentTimeMillis() < fin) {
            // La recherche part après une attente sur le fil principal, dont l'horloge avance ici.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        scene.toucher("75002 Paris")
        scene.toucher(app.getString(R.string.enregistrer))

        val reglages = Reglages(app)
        assertEquals(listOf("Garage" to "12 Rue de la Paix, 75002 Paris"), reglages.lieux.value)
        assertTrue(Destination("Garage", "12 Rue de la Paix, 75002 Paris", GenreDestination.LIEU) in reglages.destinations.value)
        assertTrue(scene.montre("Garage"))
        assertTrue(scene.montre(app.getString(R.string.ajouter_lieu)))
    }
}
