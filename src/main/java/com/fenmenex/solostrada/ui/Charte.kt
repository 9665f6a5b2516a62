/*
 * Styles the window and the text. BarresSysteme paints the host activity's window background with
 * Strada.fond and sets the system bar icons from Strada.clair. policeManrope builds a font family
 * from one variable font file. LocalPolice carries a font family down the composition, and Txt
 * reads it for every text it draws. A caller must provide policeManrope through LocalPolice for
 * Txt to draw in Manrope.
 */
package com.fenmenex.solostrada.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.graphics.drawable.ColorDrawable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Accorde le fond de la fenêtre et les icônes des barres système à la charte de [Strada].
 * L'effet n'est recréé que si la vue, le fond ou [Strada.clair] changent.
 */
@Composable
fun BarresSysteme() {
    val vue = LocalView.current
    val clair = Strada.clair
    val fond = Strada.fond
    // SideEffect still runs this lambda after every successful composition, so the window is
    // rewritten each time; the keys only decide when a new lambda object is built.
    val effet = remember(vue, fond, clair)
    {
        {
            // On remonte les ContextWrapper jusqu'à l'activité qui porte la fenêtre.
            var contexte: Context = vue.context
            // The walk stops at the first Activity or at a context that is not a wrapper. If it
            // ends without an Activity, fenetre is null and the window is left untouched.
            while (contexte is ContextWrapper && contexte !is Activity) {
                contexte = contexte.baseContext
            }
            val fenetre = (contexte as? Activity)?.window
            if (fenetre != null) {
                fenetre.setBackgroundDrawable(ColorDrawable(fond.toArgb()))
                // A light appearance asks for dark icons, so clair true suits a light background
                // and false keeps light icons on a dark one.
                WindowCompat.getInsetsController(fenetre, vue).run()
                {
                    isAppearanceLightStatusBars = clair
                    isAppearanceLightNavigationBars = clair
                }
            }
        }
    }
    SideEffect(effet)
}

/**
 * Manrope tenue à un poids précis, en réglant l'axe variable d'un seul fichier :
 * quatre poids déclarés, du Medium à l'ExtraBold.
 */
fun policeManrope(assets: AssetManager): FontFamily =
    FontFamily(
        Font(
            "manrope.ttf", assets,
            FontWeight.Medium, FontStyle.Normal, FontVariation.Settings(FontVariation.weight(500))
        ),
        Font(
            "manrope.ttf", assets,
            FontWeight.SemiBold, FontStyle.Normal, FontVariation.Settings(FontVariation.weight(600))
        ),
        Font(
            "manrope.ttf", assets,
            FontWeight.Bold, FontStyle.Normal, FontVariation.Settings(FontVariation.weight(700))
        ),
        Font(
            "manrope.ttf", assets,
            FontWeight.ExtraBold, FontStyle.Normal, FontVariation.Settings(FontVariation.weight(800))
        )
    )

/** Police des textes de [Txt] ; la sans-serif du système tant que rien n'est fourni. */
val LocalPolice = staticCompositionLocalOf<FontFamily> { FontFamily.SansSerif }

/**
 * Texte dans la police de [LocalPolice], sur une ligne par défaut et coupé par des points de
 * suspension quand il déborde.
 */
@Composable
fun Txt(
    texte: String,
    taille: Int,
    poids: FontWeight = FontWeight.SemiBold,
    color: Color = Couleurs.Blanc,
    modifier: Modifier = Modifier,
    lignes: Int = 1,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
)
{
    // Because this is a static local, changing the provided family recomposes everything under the
    // provider.
    val police = LocalPolice.current
    // When lignes is 1, softWrap is off and long text ends in an ellipsis on that single line.
    // When lignes is 3, the text wraps and the ellipsis falls at the end of the third line.
    Text(
        text = texte,
        modifier = modifier,
        maxLines = lignes,
        softWrap = lignes > 1,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(
            color = color,
            fontSize = taille.sp,
            fontWeight = poids,
            fontFamily = police,
            letterSpacing = letterSpacing,
            lineHeight = lineHeight,
        ),
    )
}
