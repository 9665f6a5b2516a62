package com.fenmenex.solostrada.lanceur

/** Genre d'une destination. */
internal enum class GenreDestination { VOIX, DOMICILE, BUREAU, LIEU, RECENTE, FAVORI, CARTE }
