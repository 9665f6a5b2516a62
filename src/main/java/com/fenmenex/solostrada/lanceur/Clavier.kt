/*
 * Turns raw key events from the motorcycle into gestures delivered to surGeste, always from the
 * main thread. evenementMoto drops Retour and unknown codes, then posts the action to the main
 * looper. appui starts a per-key timer that calls appuiLong after DELAI_LONG_MS, and relache,
 * appuiLong and annule cancel it. longEmis records which keys have already produced a LONG in the
 * current press, so relache can tell a short press from a long one and a second LONG is suppressed.
 */
package com.fenmenex.solostrada.lanceur

import android.os.Handler
import android.os.Looper

import com.fenmenex.solostrada.Journal

/**
 * Traduit les touches de la moto en gestes : APPUI à l'enfoncement, LONG si la touche est encore
 * enfoncée après [DELAI_LONG_MS], COURT si elle est relâchée avant, puis RELACHE.
 * Un même appui ne produit qu'un seul LONG, qu'il vienne de la minuterie ou de la moto.
 */
class Clavier(
    private val surGeste: (Geste) -> Unit
) {
    /**
     * The private methods below run only inside blocks posted to this handler, so the two
     * collections need no locking.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keys whose current press has already emitted LONG; a new press, a release or a cancel
     * removes the key.
     */
    private val longEmis = HashSet<Touche>()
    /**
     * Pending long-press timer for each key, kept so it can be removed from the handler.
     */
    private val minuteries = HashMap<Touche, Runnable>()

    companion object {
        /** Délai après lequel un appui maintenu devient un appui long. */
        const val DELAI_LONG_MS = 600L

        /** Code de la touche Retour : seulement journalisé, rien n'est fermé. */
        const val CODE_RETOUR = 14

        /** Correspondance entre les codes de touche de la moto et les touches du lanceur. */
        fun touche(code: Int): Touche? = when (code) {
            30 -> Touche.HAUT
            32 -> Touche.GAUCHE
            12 -> Touche.OK
            33 -> Touche.DROITE
            31 -> Touche.BAS
            else -> null
        }
    }

    /**
     * Événement de touche reçu de la moto. [action] vaut 1 pour un appui, 2 pour un relâchement,
     * 3 pour un appui long, 4 pour un appui suivi d'un relâchement et 6 pour une annulation.
     */
    fun evenementMoto(code: Int, action: Int) {
        if (code == CODE_RETOUR) {
            when (action) {
                1, 4 -> Journal.log("Lanceur : Retour reçu, le pilote quitte la page Ducati Connect ; rien n'est fermé")
            }
            return
        }
        val t = touche(code) ?: return
        main.post {
            when (action) {
                1 -> appui(t)
                2 -> relache(t)
                3 -> appuiLong(t)
                // Action 4 is a full click: APPUI, then COURT and RELACHE at once; the timer
                // started by appui is cancelled straight away by relache.
                4 -> { appui(t); relache(t) }
                6 -> annule(t)
            }
        }
    }

    private fun appui(t: Touche) {
        // A new press clears any leftover LONG state and timer from a press whose release never
        // arrived.
        longEmis.remove(t)
        minuteries.remove(t)?.let { main.removeCallbacks(it) }
        surGeste(Geste(t, TypeGeste.APPUI))
        val r = Runnable { appuiLong(t) }
        minuteries[t] = r
        main.postDelayed(r, DELAI_LONG_MS)
    }

    private fun appuiLong(t: Touche) {
        minuteries.remove(t)?.let { main.removeCallbacks(it) }
        // add returns false if LONG was already emitted for this press, for example when the timer
        // fired at 600 ms and the motorcycle then sent action 3, so only one LONG goes out.
        if (longEmis.add(t))
            surGeste(Geste(t, TypeGeste.LONG))
    }

    private fun relache(t: Touche) {
        minuteries.remove(t)?.let { main.removeCallbacks(it) }
        if (!longEmis.remove(t)) {
            // Relâché avant qu'un LONG ait été émis : c'est un appui court.
            surGeste(Geste(t, TypeGeste.COURT))
        }
        surGeste(Geste(t, TypeGeste.RELACHE))
    }

    /** Annulation : on oublie l'appui en cours sans émettre de COURT, puis on émet un RELACHE. */
    private fun annule(t: Touche) {
        minuteries.remove(t)?.let { main.removeCallbacks(it) }
        longEmis.remove(t)
        surGeste(Geste(t, TypeGeste.RELACHE))
    }

}
