package com.fenmenex.solostrada.lanceur

/** Sélecteur d'application associé à une case. */
data class EtatSelecteur(
    val tuile: Tuile,
    val applis: List<ChoixAppli>,
    val index: Int,
    /** Paquet actuellement choisi, s'il y en a un. */
    val actuelle: String?,
)
