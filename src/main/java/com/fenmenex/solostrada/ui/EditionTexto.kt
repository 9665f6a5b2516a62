package com.fenmenex.solostrada.ui

/**
 * Un texto en cours d'édition.
 */
private data class EditionTexto(
    val index: Int?,
    val texte: String
)
