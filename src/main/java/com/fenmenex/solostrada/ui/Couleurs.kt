/*
 * Holds the palette as fixed ARGB colours, each led by an FF alpha byte, so every colour is fully
 * opaque.
 */
package com.fenmenex.solostrada.ui

import androidx.compose.ui.graphics.Color

// La palette de Strada.
object Couleurs
{
    val Fond         = Color(0xFF12161E)
    val Barre        = Color(0xFF0B0E14)
    val BarreActive  = Color(0xFF1A2028)
    val Panneau      = Color(0xFF1F2630)
    val PanneauClair = Color(0xFF2A3340)
    // Trait has the same value as PanneauClair, so the two look identical until one of them is
    // changed.
    val Trait        = Color(0xFF2A3340)

    val Blanc  = Color(0xFFF2F4F6)
    val Gris   = Color(0xFF98A2AE)

    val Ambre  = Color(0xFFF59E0B)
    val Vert   = Color(0xFF12C48B)
    val Corail = Color(0xFFF26B55)
    val Pluie  = Color(0xFF60A5FA)
    val RougeStrada = Color(0xFFE8191E)

    val VertItalie  = Color(0xFF009246)
    val RougeItalie = Color(0xFFCE2B37)
}
