/*
 * The main-thread stall probe: with the probe running, the test thread (Robolectric's main looper
 * thread) stays busy without running the probe's ping while the clock runs on, as a blocked main
 * thread would; the probe logs the block with the main thread's stack past its threshold, then its
 * end once the ping comes back.
 */
package com.fenmenex.solostrada

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SondeLenteurTest {
    @Test
    fun unBlocageDuFilPrincipalPlusLongQueLeSeuilEstNote() {
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        SondeLenteur.demarrer()
        val bloque = Regex("Lenteur : fil principal bloqué depuis (\\d+,\\d) s \\([^)]+\\), pile :\n    à ")
        val debut = SystemClock.uptimeMillis()
        // Le fil principal reste occupé, l'horloge avançant au pas du temps réel.
        val fin = System.currentTimeMillis() + 10_000
        while (!bloque.containsMatchIn(Journal.texteComplet()) && System.currentTimeMillis() < fin) {
            SystemClock.sleep(50)
            Thread.sleep(50)
        }
        val attente = bloque.find(Journal.texteComplet())!!.groupValues[1].replace(',', '.').toDouble()
        assertTrue(attente >= 2.0)
        // Sous le seuil, rien n'était noté.
        assertFalse(SystemClock.uptimeMillis() - debut < 2000)
        main.idle()
        attendre("la reprise notée") { "Lenteur : fil principal reparti après " in Journal.texteComplet() }
    }
}
