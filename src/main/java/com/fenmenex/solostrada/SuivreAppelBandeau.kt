/*
 * Drives the map's call banner from a call and launcher pair: without a call it shows an
 * unavailability reason for its remaining window, and with a call it shows live text.
 */
package com.fenmenex.solostrada

import com.fenmenex.solostrada.lanceur.EtatLanceur
import com.fenmenex.solostrada.lanceur.Tuile
import com.fenmenex.solostrada.sources.EtatAppel
import com.fenmenex.solostrada.sources.PhaseAppel

import kotlinx.coroutines.delay

/** Suit appel + lanceur et réplique le bandeau. */
class SuivreAppelBandeau(private val service: ProtoService) {
    /** Suit appel + lanceur. Un appel passant prime toujours. Sans appel, un motif
     *  d'indisponibilité (`texteManque`) reste visible jusqu'à `finManqueMs`
     *  pour qu'on le lise ; s'il n'y a ni appel ni motif, on retire aussitôt
     *  sans rien montrer. */
    suspend fun traiter(paire: Pair<EtatAppel?, EtatLanceur>) {
        val (a, l) = paire
        // The banner can only show when the map is displayed with the NAVIGATION tile.
        val navigation = l.carte && l.tuile == Tuile.NAVIGATION
        if (a == null) {
            val motif = service.texteManque
            // For example, an end at 5000 ms with the clock at 3000 gives a wait of 2000 ms.
            val reste = service.finManqueMs - System.currentTimeMillis()
            if (motif != null && reste > 0 && navigation) {
                service.carte?.bandeauAppel(motif)   // signaler le motif
                delay(reste)
            }
            // An expired reason is dropped, while an unexpired one is kept only outside
            // navigation, so it can still show later.
            if (reste <= 0 || navigation) service.texteManque = null
            service.carte?.bandeauAppel(null)         // efface à la fin de la fenêtre
            return
        }
        service.texteManque = null                    // un appel prime sur tout motif
        if (!navigation) { service.carte?.bandeauAppel(null); return }   // hors navigation : pas de bandeau
        // Because a is fixed for this call, the loop repeats only while its phase is EN_COURS and
        // rebuilds the text every second.
        while (true) {                                // rafraîchi chaque seconde tant que l'appel est en cours
            service.carte?.bandeauAppel(service.texteBandeauAppel(a, l.appelCapte))
            if (a.phase != PhaseAppel.EN_COURS) break
            delay(1000)
        }
    }
}
