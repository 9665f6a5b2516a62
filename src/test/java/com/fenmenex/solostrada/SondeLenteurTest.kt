/*
 * The main-thread stall probe: a jump of the clock past the probe's own sleep is logged as a
 * process stop, not a block; then the test thread (Robolectric's main looper thread) stays busy
 * without running the probe's ping while the clock runs on, as a blocked main thread would; the
 * probe logs the block with the main thread's stack past its threshold, then its end once the ping
 * comes back.
 */
package com.fenmenex.solostrada

import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SondeLenteurTest {
    @Test
    fun unBlocageDuFilPrincipalPlusLongQueLeSeuilEstNote() {
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        Journal.effacer()
        SondeLenteur.demarrer()
        // Une heure passe d'un coup, sonde comprise : c'est un arrêt du processus, pas un blocage,
        // et la sonde repart d'un pion neuf.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        attendre("l'arrêt noté") { "Lenteur : processus arrêté par Android pendant 1 h 0 min (la sonde aussi)" in Journal.texteComplet() }
        assertFalse("bloqué" in Journal.texteComplet())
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
