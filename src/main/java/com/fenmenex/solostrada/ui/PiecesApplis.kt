/*
 * Holds fixed pieces of Compose UI as lambda values on a single object, so every caller gets the
 * same instance of each. Four take a LazyItemScope receiver and so can only run as lazy list item
 * content: a heading with help text, two 16 dp spacers and a small note. The last takes a
 * FlowRowScope receiver and draws a legend of icon-label pairs, then a row of colour-coded status
 * words. Nothing here holds state, and all text comes from string resources.
 */
package com.fenmenex.solostrada.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenmenex.solostrada.R

internal object PiecesApplis {

    /**
     * The large heading sits over a gray help paragraph; its 6 dp top and 10 dp bottom padding
     * space it from the heading and from the next item.
     */
    @JvmField
    val titre: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            stringResource(R.string.applis_moto), color = Strada.blanc,
            fontSize = 26.sp, fontWeight = FontWeight.ExtraBold
        )
        Text(
            stringResource(R.string.applis_aide),
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
            color = Strada.gris, fontSize = 15.sp, lineHeight = 20.sp
        )
    }

    /**
     * Renders only 16 dp of vertical space; the value below renders exactly the same.
     */
    @JvmField
    val espaceMusique: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(16.dp))
    }

    @JvmField
    val espaceMessages: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(16.dp))
    }

    /**
     * Small gray note with 16 dp below it to separate it from the content that follows.
     */
    @JvmField
    val limiteMessages: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            stringResource(R.string.messages_limite),
            modifier = Modifier.padding(top = 2.dp, bottom = 16.dp),
            color = Strada.gris, fontSize = 12.sp, lineHeight = 16.sp
        )
    }

    /**
     * Each pair links an icon vector to the string resource of its label, and the loop emits one
     * row per pair in list order, four in all.
     */
    @JvmField
    val legende: @Composable (FlowRowScope.() -> Unit) = {
        for ((vecteur, labRes) in listOf(
            Icones.carte to R.string.limite_carte,
            Icones.consigne to R.string.limite_consignes,
            Icones.verrou to R.string.limite_verrou,
            Icones.joystick to R.string.limite_joystick
        )) {
            // In a FlowRow each Row is one flow item, so whole icon-label rows wrap to a new line
            // when the width runs out.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Icone(vecteur, Strada.gris, 16)
                Text(
                    stringResource(labRes), color = Strada.gris,
                    fontSize = 12.sp
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Four status words separated by middle dots: the first is green, the next two are
            // amber, the last is gray, and only the coloured ones are semibold.
            Text(
                stringResource(R.string.limite_oui),
                color = Strada.vert, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text("·", color = Strada.gris, fontSize = 12.sp)
            Text(
                stringResource(R.string.limite_partiel),
                color = Couleurs.Ambre, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text("·", color = Strada.gris, fontSize = 12.sp)
            Text(
                stringResource(R.string.limite_non_barre),
                color = Couleurs.Ambre,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text("·", color = Strada.gris, fontSize = 12.sp)
            Text(
                stringResource(R.string.limite_inconnu),
                color = Strada.gris, fontSize = 12.sp
            )
        }
    }
}
