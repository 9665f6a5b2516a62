package com.fenmenex.solostrada.sources

/**
 * Une alerte pluie : l'application qui l'émet, la distance et son unité, et l'intensité.
 */
data class AlertePluie(
    val appli: String,
    val distance: String,
    val unite: String,
    val intensite: IntensitePluie
) {
    /** La distance en nombre, la virgule décimale étant acceptée. */
    val valeur: Double? get() = distance.replace(',', '.').toDoubleOrNull()
}
