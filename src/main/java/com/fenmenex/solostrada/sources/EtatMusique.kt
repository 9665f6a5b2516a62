package com.fenmenex.solostrada.sources

import android.graphics.Bitmap

/** Instantané de ce qui joue — aucune position par défaut. */
data class EtatMusique(
    val appli: String,
    val nomAppli: String,
    val titre: String,
    val artiste: String,
    val album: String,
    val pochette: Bitmap?,
    val enLecture: Boolean,
    val positionMs: Long,
    val dureeMs: Long,
)
