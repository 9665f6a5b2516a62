package com.fenmenex.solostrada.lanceur

import com.fenmenex.solostrada.sources.EntreeAppel

/**
 * Texto ouvert pour une entrée d'appel. [index] pointe la ligne choisie ; [confirmation] et
 * [refus] indiquent la question affichée.
 */
data class EtatTexto(
    val entree: EntreeAppel,
    val index: Int = 0,
    val confirmation: Boolean = false,
    val refus: Boolean = false,
)
