package com.fenmenex.solostrada.lanceur

/** Genre d'une destination. */
enum class GenreDestination { VOIX, DOMICILE, BUREAU, LIEU, RECENTE, FAVORI, CARTE }
