package com.fenmenex.solostrada.ui

import com.fenmenex.solostrada.lanceur.GenreDestination

/**
 * Une destination en cours d'édition.
 */
internal data class Edition(
    val genre: GenreDestination,
    val index: Int?,
    val nom: String,
    val adresse: String
)
