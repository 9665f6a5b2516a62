package com.fenmenex.solostrada.sources

import android.graphics.Bitmap

/**
 * Une entrée de l'arborescence des médias.
 *
 * @param id identifiant de l'entrée.
 * @param titre le libellé.
 * @param sousTitre le texte secondaire.
 * @param lisible true si l'entrée peut être jouée.
 * @param parcourable true si c'est un répertoire où l'on peut descendre.
 * @param icone miniature de l'entrée, s'il y en a une.
 */
data class NoeudMedia(
    val id: String,
    val titre: String,
    val sousTitre: String,
    val lisible: Boolean,
    val parcourable: Boolean,
    val icone: Bitmap?,
)
