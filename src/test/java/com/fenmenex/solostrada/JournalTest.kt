/*
 * Journal.etat as the session calls it: a string resource formatted with the arguments that
 * follow it, or without any, with the kind of state named; observers get it on the main thread.
 */
package com.fenmenex.solostrada

import android.graphics.Bitmap
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Calls Journal.etat with a resource id, as a session does, then checks the text, the kind of
 * state and what an observer receives.
 */
@RunWith(RobolectricTestRunner::class)
class JournalTest {
    @Test
    fun lEtatSeFormeDeSaRessourceEtDeSesArguments() {
        // Gives the journal the application so it can resolve string resources.
        Journal.init(RuntimeEnvironment.getApplication())
        val recus = mutableListOf<Pair<String, GenreEtat>>()
        // Only state changes are collected; line and preview callbacks are ignored.
        val o = object : Journal.Observateur {
            override fun surLigne(ligne: String) {}
            override fun surEtat(etat: String, genre: GenreEtat) { recus += etat to genre }
            override fun surApercu(bitmap: Bitmap) {}
        }
        Journal.observer(o)
        try {
            // With no genre given, the state's kind comes out as ATTENTE.
            Journal.etat(R.string.etat_tcp_vers, "127.0.0.1:9999")
            assertEquals("Connexion TCP à 127.0.0.1:9999…", Journal.etat)
            assertEquals(GenreEtat.ATTENTE, Journal.genreEtat)
            Journal.etat(R.string.etat_runtime, genre = GenreEtat.SESSION)
            assertEquals("Session en cours sur la moto", Journal.etat)
            // Observers are called through the main looper, so both states reach recus only after
            // this idle.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("Connexion TCP à 127.0.0.1:9999…" to GenreEtat.ATTENTE,
                "Session en cours sur la moto" to GenreEtat.SESSION), recus)
            assertTrue(Journal.texteComplet().contains("ÉTAT Session en cours sur la moto"))
        } finally {
            // Unregistered in finally, so the process-wide journal keeps no observer from this
            // test.
            Journal.oublier(o)
        }
    }
}
