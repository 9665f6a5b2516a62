/*
 * Builds the app's icons as ImageVectors drawn in white so that a tint can recolour them, either
 * as stroked outlines through trait or as filled shapes through plein. Each icon is a list of SVG
 * path strings. All icons are created together when Icones is first accessed and are shared
 * afterwards. Every icon is 24 dp on screen, but trait takes its own viewport size, so stroke
 * widths are in viewport units.
 */
package com.fenmenex.solostrada.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Icônes vectorielles blanches (à teinter), dessinées au trait ou pleines.
 */
object Icones {

    /**
     * The boite×boite viewport is scaled to 24 dp, so the drawn width is epaisseur × 24 / boite
     * dp: 2.4 in a 24 viewport stays 2.4 dp. fill = null makes every path an outline, even closed
     * ones ending in Z.
     */
    private fun trait(nom: String, epaisseur: Float, boite: Float, vararg chemins: String): ImageVector =
        ImageVector.Builder(nom, 24.dp, 24.dp, boite, boite).apply {
            // Chemins SVG convertis en nodes avant addPath, tracés en blanc aux bouts arrondis.
            for (chemin in chemins) {
                addPath(
                    pathData = PathParser().parsePathString(chemin).toNodes(),
                    fill = null,
                    stroke = SolidColor(Color.White),
                    strokeLineWidth = epaisseur,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

    // plein : chemins REMPLIS (même boîte 24, fill blanc) — rendu Play / Pause solides.
    private fun plein(nom: String, vararg chemins: String): ImageVector =
        ImageVector.Builder(nom, 24.dp, 24.dp, 24f, 24f).apply {
            for (chemin in chemins) {
                // Only a fill is given, so these shapes have no outline; the viewport is fixed at
                // 24, matching the 24 dp size.
                addPath(
                    pathData = PathParser().parsePathString(chemin).toNodes(),
                    fill = SolidColor(Color.White),
                )
            }
        }.build()

    /**
     * Each note head is a full circle drawn as two half arcs, since a single SVG arc whose end
     * equals its start draws nothing.
     */
    val musique: ImageVector = trait(
        "musique", 2.4f, 24f,
        "M9 18 V5 L21 3 V16",
        "M3 18 a3 3 0 1 0 6 0 a3 3 0 1 0 -6 0",
        "M15 16 a3 3 0 1 0 6 0 a3 3 0 1 0 -6 0",
    )

    val telephone: ImageVector = trait(
        "telephone", 2.4f, 24f,
        "M5 4 H9 L11 9 L8.5 10.5 A11 11 0 0 0 13.5 15.5 L15 13 L20 15 V19 A2 2 0 0 1 18 21 A17 17 0 0 1 3 6 A2 2 0 0 1 5 4 Z",
    )

    val micro: ImageVector = trait(
        "micro", 2.4f, 24f,
        "M9 3 h6 a3 3 0 0 1 3 3 v5 a3 3 0 0 1 -3 3 h-6 a3 3 0 0 1 -3 -3 v-5 a3 3 0 0 1 3 -3 Z",
        "M5 11 A7 7 0 0 0 19 11",
        "M12 18 V21",
        "M8 21 H16",
    )

    val navigation: ImageVector = trait(
        "navigation", 2.4f, 24f,
        "M12 3 L21 21 L12 17 L3 21 Z",
    )

    // Mode nuit (croissant) + fermer (croix).
    val nuit: ImageVector = trait(
        "nuit", 2.2f, 24f,
        "M21 13 A9 9 0 1 1 11 3 A7 7 0 0 0 21 13 Z",
    )
    val croix: ImageVector = trait(
        "croix", 2.6f, 24f,
        "M18 6 L6 18",
        "M6 6 L18 18",
    )
    /**
     * The sun's disc uses the same two-arc circle, here closed with Z, and the eight short lines
     * are its rays; stroke 2.2 is thinner than the 2.4 of the first icons.
     */
    val soleil: ImageVector = trait(
        "soleil", 2.2f, 24f,
        "M12 8 a4 4 0 1 0 0 8 a4 4 0 1 0 0 -8 Z",
        "M12 2 V4",
        "M12 20 V22",
        "M2 12 H4",
        "M20 12 H22",
        "M4.9 4.9 L6.3 6.3",
        "M17.7 17.7 L19.1 19.1",
        "M4.9 19.1 L6.3 17.7",
        "M17.7 6.3 L19.1 4.9",
    )
    val pluie: ImageVector = trait(
        "pluie", 2.2f, 24f,
        "M7 15 H17 A3.5 3.5 0 0 0 17.5 8 A5 5 0 0 0 8 7 A4 4 0 0 0 7 15 Z",
        "M8 18 L7 21",
        "M12 18 L11 21",
        "M16 18 L15 21",
    )

    val precedent: ImageVector = trait("precedent", 2.6f, 24f, "M19 20 V10 A4 4 0 0 0 15 6 H6", "M10 2 L5 6 L10 10")
    /**
     * Drawn in a 100-unit viewport, a width of 12 gives 12 × 24 / 100 = 2.88 dp, thicker than the
     * 24-unit icons.
     */
    val droite: ImageVector = trait("droite", 12f, 100f, "M30 92 V42 A12 12 0 0 1 42 30 H72", "M58 14 L76 30 L58 46")
    val toutDroit: ImageVector = trait("toutdroit", 12f, 100f, "M50 92 V14", "M30 34 L50 14 L70 34")
    /**
     * pause and lecture use plein, so they render as solid shapes rather than outlines; each pause
     * bar is a rectangle whose corners are rounded by radius-1 arcs.
     */
    val pause: ImageVector = plein("pause",
        "M5 4 h5 a1 1 0 0 1 1 1 v14 a1 1 0 0 1 -1 1 h-5 a1 1 0 0 1 -1 -1 v-14 a1 1 0 0 1 1 -1 Z",
        "M14 4 h5 a1 1 0 0 1 1 1 v14 a1 1 0 0 1 -1 1 h-5 a1 1 0 0 1 -1 -1 v-14 a1 1 0 0 1 1 -1 Z",
    )
    val lecture: ImageVector = plein("lecture", "M7 4 L20 12 L7 20 Z")

    // Onglets : trait fin.
    /** Moto : jauge de moto (arc régime + aiguille + sol). */
    val ongletMoto: ImageVector = trait(
        "onglet-moto", 2f, 24f,
        "M4 17 A8.5 8.5 0 1 1 20 17", "M12 17 L16 9", "M3 20 H21",
    )

    /** Réglages : curseurs (sliders). */
    val ongletReglages: ImageVector = trait(
        "onglet-reglages", 2f, 24f,
        "M4 7 H7", "M11 7 H20", "M7 7 a2 2 0 1 0 4 0 a2 2 0 1 0 -4 0",
        "M4 17 H13", "M17 17 H20", "M13 17 a2 2 0 1 0 4 0 a2 2 0 1 0 -4 0",
    )

    /** Journal : lignes de log. */
    val ongletJournal: ImageVector = trait(
        "onglet-journal", 2f, 24f, "M4 6 H20", "M4 12 H16", "M4 18 H12",
    )

    /**
     * From here on, the 24-unit icons use a width of 2 like the tabs, slightly finer than the 2.2
     * to 2.6 used above.
     */
    val volume: ImageVector = trait(
        "volume", 2f, 24f,
        "M4 9 H8 L13 5 V19 L8 15 H4 Z", "M16.5 9 A4 4 0 0 1 16.5 15", "M19 6.5 A8 8 0 0 1 19 17.5",
    )
    val casque: ImageVector = trait("casque", 2f, 24f, "M4 14 V12 A8 8 0 0 1 20 12 V14", "M4 14 h3 v6 h-3 Z", "M17 14 h3 v6 h-3 Z")
    val carte: ImageVector = trait("carte", 2f, 24f, "M3 6 L9 4 L15 6 L21 4 V18 L15 20 L9 18 L3 20 Z", "M9 4 V18", "M15 6 V20")
    val applis: ImageVector = trait("applis", 2f, 24f, "M4 4 h6 v6 h-6 Z", "M14 4 h6 v6 h-6 Z", "M4 14 h6 v6 h-6 Z", "M14 14 h6 v6 h-6 Z")
    val lieu: ImageVector = trait("lieu", 2f, 24f, "M12 21 C7 15 5 12 5 9 A7 7 0 0 1 19 9 C19 12 17 15 12 21 Z", "M9.5 9 a2.5 2.5 0 1 0 5 0 a2.5 2.5 0 1 0 -5 0")
    val texto: ImageVector = trait("texto", 2f, 24f, "M4 5 H20 V16 H10 L6 20 V16 H4 Z")
    // Mise à jour : flèche vers le bas.
    val miseAJour: ImageVector = trait("mise-a-jour", 2f, 24f, "M12 4 V15", "M7 11 L12 16 L17 11", "M5 20 H19")

    /**
     * Same two paths as droite, but a width of 8.5 in the 100 viewport gives 8.5 × 24 / 100 = 2.04
     * dp, a thinner version of that arrow.
     */
    val consigne: ImageVector = trait("consigne", 8.5f, 100f, "M30 92 V42 A12 12 0 0 1 42 30 H72", "M58 14 L76 30 L58 46")

    val joystick: ImageVector = trait(
        "joystick", 2f, 24f,
        "M9 6 a3 3 0 1 0 6 0 a3 3 0 1 0 -6 0", "M12 9 V15",
        "M5 15 H19 a1 1 0 0 1 1 1 V19 a1 1 0 0 1 -1 1 H5 a1 1 0 0 1 -1 -1 V16 a1 1 0 0 1 1 -1 Z",
    )

    // Cadenas.
    val verrou: ImageVector = trait("verrou", 2f, 24f, "M6 11 H18 V20 H6 Z", "M8.5 11 V8 A3.5 3.5 0 0 1 15.5 8 V11")

    val avance: ImageVector = trait("avance", 2f, 24f, "M4 5 H20 V19 H4 Z", "M8 10 L11 12.5 L8 15", "M13 15 H16")

}
