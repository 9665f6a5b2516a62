package com.fenmenex.solostrada.lanceur

/** Une destination : son libellé affiché, son adresse et son genre. */
data class Destination(
    val libelle: String,
    val adresse: String,
    val genre: GenreDestination
)
