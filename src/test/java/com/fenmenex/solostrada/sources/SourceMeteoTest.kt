/*
 * SourceMeteo from its start, on the stand-in weather services (hotes.MeteoLocale) with the
 * position from Robolectric's location manager: rain in a few minutes on Météo-France's grid gives
 * the banner and the spoken sentence at the announcement volume; a dry series on Open-Meteo gives a
 * state without rain and says nothing.
 */
package com.fenmenex.solostrada.sources

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.attendre
import com.fenmenex.solostrada.audio.GardeVolumes
import hotes.MeteoLocale
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SourceMeteoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val services = MeteoLocale(cle = "cle-essai")
    private var meteo: SourceMeteo? = null

    @After
    fun fin() {
        meteo?.arreter()
        services.close()
    }

    /** Le téléphone est à Lyon, position fraîche du GPS. */
    private fun position() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.76; longitude = 4.84; time = System.currentTimeMillis()
        })
    }

    private val bandeaux = mutableListOf<String>()

    private fun demarrer(cle: String): SourceMeteo {
        SourceMeteo.racineOpenMeteo = services.racine
        SourceMeteo.racineMeteoFrance = services.racine + "/wcs"
        return SourceMeteo(app).apply { cleMeteoFrance = { cle }; surAnnonce = { bandeaux += it } }
            .also { meteo = it; it.demarrer() }
    }

    /** Le fil de la dernière source créée (ceux des essais précédents restent). */
    private fun filMeteo() = ShadowLooper.getAllLoopers().filter { it.thread.name == "meteo" }.maxBy { it.thread.id }

    @Test
    fun unePluieProcheEstAnnonceeAuBandeauEtALaVoix() {
        // Pluie modérée de 6 mm/h pendant 30 min, dans 6 min.
        services.pluie(System.currentTimeMillis() + 6 * 60_000L, List(6) { 6.0 })
        position()
        GardeVolumes.obtenir(app).banc(null, null, 40, null, null)
        val m = demarrer("cle-essai")
        // La synthèse vocale se prépare ; la position n'est autorisée qu'une fois la voix prête.
        attendre("la synthèse vocale") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(filMeteo()).idleFor(Duration.ofSeconds(61))

        val e = m.etat.value!!
        assertEquals("Météo-France", e.source)
        assertEquals(IntensitePluie.MODEREE, e.pluie)
        assertTrue("dans ${e.dansMin} min", e.dansMin in 1..7)
        assertTrue("pendant ${e.dureeMin} min", e.dureeMin in 25..35)
        val niveau = app.getString(R.string.meteo_pluie_moderee)
        assertEquals(listOf(app.getString(R.string.meteo_bandeau, niveau, e.dansMin,
            app.getString(R.string.meteo_minutes, e.dureeMin))), bandeaux)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(app.getString(R.string.meteo_voix, niveau, 5), tts.lastSpokenText)
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
    }

    @Test
    fun uneSerieSecheNeDitRien() {
        services.pluie(System.currentTimeMillis(), List(36) { 0.2 })
        position()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Sans clé Météo-France : Open-Meteo.
        val m = demarrer("")
        attendre("la prévision") { m.etat.value != null }
        shadowOf(filMeteo()).idle()

        val e = m.etat.value!!
        assertEquals("Open-Meteo (AROME)", e.source)
        assertNull(e.pluie)
        assertEquals(emptyList<String>(), bandeaux)
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText })
    }
}
