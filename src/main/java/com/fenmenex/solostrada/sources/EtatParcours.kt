package com.fenmenex.solostrada.sources

/** État d'un parcours : le chemin et la ligne courante. */
data class EtatParcours(
    val appli: String,
    val nomAppli: String,
    val chemin: List<NoeudMedia> = emptyList(),
    val elements: List<NoeudMedia> = emptyList(),
    val index: Int = 0,
    val chargement: Boolean = true,
    val message: String = "",
)
