package com.fenmenex.solostrada.ui

/**
 * Un texto en cours d'édition.
 */
internal data class EditionTexto(
    val index: Int?,
    val texte: String
)
