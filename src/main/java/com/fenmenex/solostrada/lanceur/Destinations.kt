package com.fenmenex.solostrada.lanceur

/** Destination sans adresse : elle est dictée à la voix. */
val DESTINATION_VOIX = Destination("Dire une destination…", "", GenreDestination.VOIX)

/** Carte ouverte sans adresse. */
val DESTINATION_CARTE = Destination("Ouvrir la carte", "", GenreDestination.CARTE)
