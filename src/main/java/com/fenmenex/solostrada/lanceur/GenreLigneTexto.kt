package com.fenmenex.solostrada.lanceur

/** Ligne du modal texto. */
enum class GenreLigneTexto { APPELER, PHRASE, DICTER }
