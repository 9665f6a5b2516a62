package com.fenmenex.solostrada.sources

/**
 * Etat d'une dictee : son entree, sa phase, son texte.
 */
data class EtatDictee(
    val entree: EntreeAppel,
    val phase: PhaseDictee,
    val texte: String = "",
    val motif: Int = 0,
)
