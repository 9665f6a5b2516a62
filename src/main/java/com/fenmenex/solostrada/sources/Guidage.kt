package com.fenmenex.solostrada.sources

import android.graphics.Bitmap

/** Manœuvre en cours d'un guidage. */
data class Guidage(
    val appli: String,
    val nomAppli: String,
    val manoeuvre: Bitmap?,
    val distance: String,
    val rue: String,
    val suivant: String,
    val arrivee: String,
    val resume: String,
) {
    /** Vrai si une rue ou une distance est annoncée. */
    val detaille: Boolean get() = rue.isNotEmpty() || distance.isNotEmpty()
}
