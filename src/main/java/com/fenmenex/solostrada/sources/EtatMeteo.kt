package com.fenmenex.solostrada.sources

/**
 * Etat de la meteo. [pluie] est null si l'intensite n'est pas connue.
 */
data class EtatMeteo(
    val perime: Boolean,
    val pluie: IntensitePluie?,
    val enCours: Boolean = false,
    val dansMin: Int = 0,
    val dureeMin: Int = 0,
    val resteMin: Int = 0,
    val source: String = "",
)
