/*
 * Draws one of the white vector icons at a square size in dp and recolours it with a tint filter.
 */
package com.fenmenex.solostrada.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Icône dessinée (pas d'émoji). */
@Composable
fun Icone(vecteur: ImageVector, couleur: Color, taille: Int, description: String? = null, modifier: Modifier = Modifier) {
    Image(vecteur, description, modifier.size(taille.dp), colorFilter = ColorFilter.tint(couleur))
}
