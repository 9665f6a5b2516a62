/*
 * The pieces shared by the screens that the main screen opens (apps, destinations, texts): a title
 * under a back arrow that closes the activity, a row with a round badge that may be tapped, a
 * section heading for lazy lists, a small note at the end of a list, a text field with its label
 * shown while it is empty, and a text button, filled for the main action or outlined.
 */
package com.fenmenex.solostrada.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenmenex.solostrada.R

/**
 * Le titre d'un écran ouvert depuis l'écran principal, sous une flèche qui ferme l'activité ;
 * l'aide en gris dessous. Sans argument : l'écran des textos.
 */
@Composable
fun TitreAvecRetour(titre: Int = R.string.textos, aide: Int = R.string.textos_aide) {
    val activite = LocalContext.current as? Activity
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable { activite?.finish() },
                contentAlignment = Alignment.Center,
            ) {
                Text("\u2190", color = Strada.blanc, fontSize = 22.sp)
            }
            Text(stringResource(titre), color = Strada.blanc, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        }
        Text(
            stringResource(aide),
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
            color = Strada.gris, fontSize = 15.sp, lineHeight = 20.sp,
        )
    }
}

/**
 * Une ligne sur panneau : une pastille (un signe), le titre et, s'il y en a un, le détail.
 * [alerte] met la pastille et le détail en rouge ; sans [action], la ligne ne réagit pas au toucher.
 */
@Composable
fun Ligne(icone: String, titre: String, detail: String?, alerte: Boolean = false, action: (() -> Unit)? = null) {
    val forme = RoundedCornerShape(14.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(forme)
            .background(Strada.panneau)
            .then(if (action != null) Modifier.clickable(onClick = action) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(30.dp).clip(CircleShape).background(if (alerte) Strada.rouge else Strada.panneauClair),
            contentAlignment = Alignment.Center,
        ) {
            Text(icone, color = if (alerte) Strada.surRouge else Strada.blanc, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            Text(
                titre, color = Strada.blanc, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            if (detail != null) {
                Text(detail, color = if (alerte) Strada.rouge else Strada.gris, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

/** L'en-tête d'une section de liste, sous la clé [cle] : son titre et, au besoin, une ligne d'aide. */
fun LazyListScope.entete(cle: String, titre: Int, detail: Int? = null) {
    item(cle) {
        Column(Modifier.padding(top = 8.dp, bottom = 2.dp)) {
            Text(stringResource(titre), color = Strada.blanc, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            if (detail != null) {
                Text(stringResource(detail), color = Strada.gris, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

/** Une petite note grise dans une liste. */
@Composable
fun NoteDansLaListe(texte: String) {
    Text(
        texte,
        modifier = Modifier.padding(top = 2.dp, bottom = 16.dp),
        color = Strada.gris, fontSize = 12.sp, lineHeight = 16.sp,
    )
}

/** Un champ de saisie sur fond de barre ; [etiquette] s'y lit tant qu'il est vide. */
@Composable
fun Champ(
    valeur: String,
    surChangement: (String) -> Unit,
    etiquette: String,
    focus: FocusRequester? = null,
    options: KeyboardOptions = KeyboardOptions.Default,
    actionsClavier: KeyboardActions = KeyboardActions.Default,
) {
    BasicTextField(
        value = valeur,
        onValueChange = surChangement,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .clip(RoundedCornerShape(10.dp))
            .background(Strada.barre)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        textStyle = TextStyle(color = Strada.blanc, fontSize = 16.sp),
        keyboardOptions = options,
        keyboardActions = actionsClavier,
        cursorBrush = SolidColor(Strada.rouge),
        decorationBox = { champ ->
            if (valeur.isEmpty()) Text(etiquette, color = Strada.gris, fontSize = 16.sp)
            champ()
        },
    )
}

/**
 * Un bouton de texte : plein et rouge pour l'action principale, à bord sinon. Inactif, il pâlit
 * et ne répond plus.
 */
@Composable
fun BoutonTexte(
    texte: String,
    primaire: Boolean,
    modifier: Modifier = Modifier,
    actif: Boolean = true,
    onClick: () -> Unit,
) {
    val forme = RoundedCornerShape(10.dp)
    Text(
        texte,
        modifier = modifier
            .alpha(if (actif) 1f else 0.4f)
            .clip(forme)
            .then(if (primaire) Modifier.background(Strada.rouge) else Modifier.border(1.dp, Strada.trait, forme))
            .clickable(enabled = actif, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (primaire) Color.White else Strada.blanc,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}
