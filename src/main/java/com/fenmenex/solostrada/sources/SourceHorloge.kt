/*
 * Publishes the local time as HH:mm through heure, refreshed on the main thread at each full
 * minute between demarrer and arreter.
 */
package com.fenmenex.solostrada.sources

import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Source d'horloge interne : heure locale au format HH:mm, remise à jour à chaque minute.
 */
class SourceHorloge {
    /** Heure locale courante au format HH:mm. Se met à jour chaque minute tant que la source est demarrée. */
    val heure = MutableStateFlow(maintenant())

    private val main = Handler(Looper.getMainLooper())

    private val tic = object : Runnable {
        override fun run() {
            heure.value = maintenant()
            val ms = 60_000L
            // Waits until the next full minute: at 20 500 ms past the minute, the next tick comes
            // 39 500 ms later.
            main.postDelayed(this, ms - System.currentTimeMillis() % ms)   // calé sur la minute pleine
        }
    }

    /** Démarre (ou relance) la mise à jour de l'heure. */
    fun demarrer() { main.removeCallbacks(tic); tic.run() }

    /** Arrête la mise à jour de l'heure. */
    fun arreter() { main.removeCallbacks(tic) }

    /**
     * Builds its own formatter, since heure's initializer calls it before later fields exist.
     */
    private fun maintenant() = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date())
}
