package com.fenmenex.solostrada.lanceur

/** Une appli proposée au choix : son nom de paquet et son nom affiché. */
data class ChoixAppli(val paquet: String, val nom: String)
