package com.fenmenex.solostrada.lanceur

/**
 * Une ligne du clavier texto : son genre et, pour une phrase, son [texte].
 */
data class LigneTexto(val genre: GenreLigneTexto, val texte: String = "")
