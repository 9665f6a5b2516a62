package com.fenmenex.solostrada.lanceur

/** Ligne du modal texto. */
internal enum class GenreLigneTexto { APPELER, PHRASE, DICTER }
