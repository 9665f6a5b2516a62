/*
 * SuiviBatterie over a ride, with Robolectric's battery manager and the system's sticky battery
 * broadcast: the samples taken at the start, each minute and at the end give the summary (levels,
 * share of time with the map open, temperature), which is kept and read back at the next start.
 */
package com.fenmenex.solostrada.sources

import android.content.Intent
import android.os.BatteryManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SuiviBatterieTest {
    @Test
    fun lesMesuresDUneSortieDonnentLeResume() {
        val app = RuntimeEnvironment.getApplication()
        val batterie = shadowOf(app.getSystemService(BatteryManager::class.java))
        fun niveau(pct: Int) {
            batterie.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, pct)
            batterie.setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, pct * 40_000L)
        }
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
        SuiviBatterie.init(app)

        niveau(80)
        SuiviBatterie.presente()
        val fil = shadowOf(ShadowLooper.getAllLoopers().first { it.thread.name == "batterie" })
        fil.idle()
        // Carte ouverte à partir de la deuxième minute.
        niveau(79); SuiviBatterie.carteOuverte = true
        fil.idleFor(Duration.ofMinutes(1))
        niveau(78)
        fil.idleFor(Duration.ofMinutes(1))
        SuiviBatterie.fin("essai")
        fil.idle()

        val r = SuiviBatterie.derniere.value!!
        // Quatre mesures (début, deux minutes, fin), dont trois carte ouverte.
        assertEquals(75, r.carte)
        assertNull(r.pourcentParHeure)
        assertTrue(r.rapport, r.rapport.contains("Battery: 80 % -> 78 %"))
        assertTrue(r.rapport, r.rapport.contains("Max temperature: 31.2 C"))
        assertTrue(r.rapport, r.rapport.contains("Map open: 75 % of the time"))

        // Au démarrage suivant, le résumé gardé revient.
        SuiviBatterie.derniere.value = null
        SuiviBatterie.init(app)
        assertEquals(r, SuiviBatterie.derniere.value)
    }
}
