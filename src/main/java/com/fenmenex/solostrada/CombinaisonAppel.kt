/*
 * Pairs the optional call state with the launcher state, in the Pair form that traiter takes.
 */
package com.fenmenex.solostrada

import com.fenmenex.solostrada.lanceur.EtatLanceur
import com.fenmenex.solostrada.sources.EtatAppel

/** Couple l'appel en cours (éventuel) et l'état du lanceur. */
class CombinaisonAppel {
    fun combiner(a: EtatAppel?, l: EtatLanceur) = a to l
}
