/*
 * The apps screen: the navigation and music apps offered on the motorcycle, each with a tick that
 * includes or excludes it and a handle that reorders it by dragging (through Glisse), the preferred
 * app marked; each navigation app also shows its known limits (LimitesNavigation, with the legend)
 * and opens, on a tap, the size of its map on the motorcycle. Excluded apps wait behind a "see the
 * others" line. Then the messaging apps whose messages reach the motorcycle, under the master
 * switch, with a warning for those whose notifications are off. Every change goes to Reglages, whose
 * flows recompose the screen; the candidates are read again at each resume.
 *
 * The keys of the app items carry their tile and package ("appli:NAVIGATION:com.waze"); estAppli,
 * tuileDe and paquetDe read them back for Glisse.
 */
package com.fenmenex.solostrada.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.lanceur.ChoixAppli
import com.fenmenex.solostrada.lanceur.Constat
import com.fenmenex.solostrada.lanceur.LimitesNavigation
import com.fenmenex.solostrada.lanceur.Reglages
import com.fenmenex.solostrada.lanceur.Tuile
import com.fenmenex.solostrada.lanceur.Variante

/** Le préfixe des clés d'applis dans la liste. */
private const val APPLI = "appli:"

/** Le pas d'un réglage de taille de la carte, en dpi. */
private const val PAS_DPI = 20

/** La clé d'une appli dans la liste : sa tuile et son paquet. */
private fun cleAppli(tuile: Tuile, paquet: String): String = "$APPLI${tuile.name}:$paquet"

/** Vrai si cette clé d'élément de liste est celle d'une appli. */
internal fun Any.estAppli(): Boolean = this is String && startsWith(APPLI)

/** La tuile d'une clé d'appli. */
internal fun String.tuileDe(): Tuile = Tuile.valueOf(removePrefix(APPLI).substringBefore(':'))

/** Le paquet (ou la ligne de variante) d'une clé d'appli. */
internal fun String.paquetDe(): String = removePrefix(APPLI).substringAfter(':')

/**
 * L'écran des applis : navigation et musique proposées sur la moto, puis les messageries lues sur
 * la moto. [reprises] change à chaque retour sur l'écran, qui relit alors les applis installées.
 */
@Composable
fun EcranApplis(reglages: Reglages, reprises: Int) {
    val ordreNavigation by reglages.ordreNavigation.collectAsState()
    val ordreMusique by reglages.ordreMusique.collectAsState()
    val exclusionsNavigation by reglages.exclusionsNavigation.collectAsState()
    val exclusionsMusique by reglages.exclusionsMusique.collectAsState()
    val appliNavigation by reglages.appliNavigation.collectAsState()
    val appliMusique by reglages.appliMusique.collectAsState()
    val messagesSurMoto by reglages.messagesSurMoto.collectAsState()
    val cochees by reglages.messageriesCochees.collectAsState()
    val decochees by reglages.messageriesDecochees.collectAsState()
    val vues by reglages.messageriesVues.collectAsState()

    // Relues à chaque reprise (une appli posée ou ôtée entre-temps) et à chaque nouvel ordre.
    val navigation = remember(reprises, ordreNavigation) { reglages.candidatsNavigation() }
    val musique = remember(reprises, ordreMusique) { reglages.candidatsMusique() }
    val messageries = remember(reprises, vues) { reglages.candidatsMessages() }

    // Glisse est gardé d'une composition à l'autre : il lit l'ordre affiché au moment du geste.
    val affiche = rememberUpdatedState(
        mapOf(Tuile.NAVIGATION to navigation.map { it.paquet }, Tuile.MUSIQUE to musique.map { it.paquet })
    )
    val liste = rememberLazyListState()
    val glisse = remember(liste) {
        Glisse(liste) { tuile, de, a -> reglages.deplacer(tuile, de, a, affiche.value[tuile].orEmpty()) }
    }
    var sygicCompris by remember { mutableStateOf(false) }
    var toutesNavigation by remember { mutableStateOf(false) }
    var toutesMusique by remember { mutableStateOf(false) }

    LazyColumn(
        Modifier.fillMaxSize().background(Strada.fond).statusBarsPadding().navigationBarsPadding(),
        state = liste,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item("titre", content = PiecesApplis.titre)

        entete("navigation", R.string.section_navigation, R.string.section_navigation_detail)
        item("legende") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = PiecesApplis.legende,
            )
        }
        // Les deux lignes de Sygic autorisées à la fois : on dit laquelle est laquelle.
        val sygic = Variante.paquet(Variante.SYGIC_TELEPHONE)
        if (!sygicCompris && navigation.any { it.paquet == sygic } &&
            navigation.any { it.paquet == Variante.SYGIC_TELEPHONE } &&
            sygic !in exclusionsNavigation && Variante.SYGIC_TELEPHONE !in exclusionsNavigation
        ) {
            item("sygic") { DeuxSygic { sygicCompris = true } }
        }
        sectionApplis(
            reglages, glisse, Tuile.NAVIGATION, navigation, exclusionsNavigation, appliNavigation,
            toutesNavigation,
        ) { toutesNavigation = true }

        item("espace_musique", content = PiecesApplis.espaceMusique)
        entete("musique", R.string.section_musique, R.string.section_musique_detail)
        sectionApplis(
            reglages, glisse, Tuile.MUSIQUE, musique, exclusionsMusique, appliMusique, toutesMusique,
        ) { toutesMusique = true }

        item("espace_messages", content = PiecesApplis.espaceMessages)
        entete("messages", R.string.section_messages)
        item("messages_recus") {
            Ligne(
                if (messagesSurMoto) "\u2713" else "",
                stringResource(R.string.messages_recus),
                stringResource(R.string.messages_recus_detail),
                action = { reglages.reglerMessagesSurMoto(!messagesSurMoto) },
            )
        }
        item("messages_limite", content = PiecesApplis.limiteMessages)
        if (messagesSurMoto) {
            items(messageries, key = { "messagerie:${it.paquet}" }) { appli ->
                // Relue avec les cochées et décochées, pour que le clic se voie aussitôt.
                val autorisee = remember(cochees, decochees) { reglages.messagerieAutorisee(appli.paquet) }
                val coupees = remember(reprises, appli.paquet) { reglages.notificationsCoupees(appli.paquet) }
                val muette = autorisee && coupees
                Ligne(
                    if (autorisee) "\u2713" else "",
                    appli.nom,
                    if (muette) stringResource(R.string.messages_notifs_coupees) else null,
                    alerte = muette,
                    action = { reglages.autoriserMessagerie(appli.paquet, !autorisee) },
                )
            }
        }
    }
}

/**
 * Les applis d'une tuile : les autorisées dans l'ordre choisi ; les exclues, derrière la ligne
 * « voir les autres » tant que [voirTout] est faux.
 */
private fun LazyListScope.sectionApplis(
    reglages: Reglages,
    glisse: Glisse,
    tuile: Tuile,
    candidats: List<ChoixAppli>,
    exclusions: Set<String>,
    preferee: String?,
    voirTout: Boolean,
    surVoirTout: () -> Unit,
) {
    if (candidats.isEmpty()) {
        item("aucune_${tuile.name}") { NoteDansLaListe(stringResource(R.string.aucune_appli)) }
        return
    }
    val exclues = candidats.count { it.paquet in exclusions }
    val montrees = if (voirTout) candidats else candidats.filter { it.paquet !in exclusions }
    items(montrees, key = { cleAppli(tuile, it.paquet) }) { appli ->
        LigneAppli(reglages, glisse, tuile, appli, appli.paquet !in exclusions, appli.paquet == preferee)
    }
    if (exclues > 0 && !voirTout) {
        item("autres_${tuile.name}") {
            Text(
                pluralStringResource(R.plurals.voir_autres, exclues, exclues),
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = surVoirTout)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Strada.rouge, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Une appli d'une tuile : la coche qui l'autorise, son nom (et « appli préférée »), ses limites
 * pour la navigation, la poignée qui la fait glisser. Une appli de navigation touchée ouvre la
 * taille de sa carte.
 */
@Composable
private fun LigneAppli(
    reglages: Reglages,
    glisse: Glisse,
    tuile: Tuile,
    appli: ChoixAppli,
    autorisee: Boolean,
    preferee: Boolean,
) {
    val cle = cleAppli(tuile, appli.paquet)
    val tenue = glisse.cleTenue == cle
    var ouverte by remember { mutableStateOf(false) }
    val forme = RoundedCornerShape(14.dp)
    // La ligne tenue passe au-dessus des autres et suit le doigt.
    Column(
        Modifier
            .zIndex(if (tenue) 1f else 0f)
            .graphicsLayer { translationY = if (tenue) glisse.decalage else 0f }
            .fillMaxWidth()
            .clip(forme)
            .background(if (tenue) Strada.panneauClair else Strada.panneau),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (tuile == Tuile.NAVIGATION) Modifier.clickable { ouverte = !ouverte } else Modifier)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier
                    .size(26.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (autorisee) Strada.vert else Strada.panneauClair)
                    .toggleable(value = autorisee, role = Role.Checkbox) { reglages.autoriser(tuile, appli.paquet, it) },
                contentAlignment = Alignment.Center,
            ) {
                if (autorisee) Text("\u2713", color = Strada.surRouge, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text(appli.nom, color = Strada.blanc, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                if (preferee) {
                    Text(
                        stringResource(R.string.appli_preferee),
                        color = Strada.vert, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                if (tuile == Tuile.NAVIGATION) Limites(LimitesNavigation.de(appli.paquet))
            }
            Text(
                "\u2261",
                modifier = Modifier
                    .pointerInput(cle) {
                        detectVerticalDragGestures(
                            onDragStart = { glisse.debut(cle) },
                            onDragEnd = { glisse.fin() },
                            onDragCancel = { glisse.fin() },
                        ) { change, dy ->
                            change.consume()
                            glisse.glisse(dy)
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Strada.gris, fontSize = 22.sp,
            )
        }
        if (ouverte) TailleCarte(reglages, appli.paquet)
    }
}

/**
 * Les quatre limites d'une appli de navigation, aux couleurs de la légende : vert oui, orange en
 * partie, orange barré non, gris inconnu.
 */
@Composable
private fun Limites(limites: LimitesNavigation) {
    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((vecteur, constat, libelle) in listOf(
            Triple(Icones.carte, limites.carte, R.string.limite_carte),
            Triple(Icones.consigne, limites.consignes, R.string.limite_consignes),
            Triple(Icones.verrou, limites.verrouille, R.string.limite_verrou),
            Triple(Icones.joystick, limites.joystick, R.string.limite_joystick),
        )) {
            val couleur = when (constat) {
                Constat.OUI -> Strada.vert
                Constat.PARTIEL, Constat.NON -> Couleurs.Ambre
                Constat.INCONNU -> Strada.gris
            }
            val non = constat == Constat.NON
            Icone(
                vecteur, couleur, 16,
                description = stringResource(libelle) + if (non) " : " + stringResource(R.string.limite_non) else "",
                modifier = if (!non) Modifier else Modifier.drawWithContent {
                    drawContent()
                    drawLine(couleur, Offset(0f, size.height), Offset(size.width, 0f), 1.5.dp.toPx())
                },
            )
        }
    }
}

/** La taille de la carte d'une appli sur la moto, en dpi, par pas de [PAS_DPI]. */
@Composable
private fun TailleCarte(reglages: Reglages, paquet: String) {
    val defaut = remember(paquet) { reglages.densiteCarteParDefaut(paquet) }
    var dpi by remember(paquet) { mutableIntStateOf(reglages.densiteCarte(paquet)) }
    val regler = { valeur: Int ->
        dpi = valeur
        reglages.reglerDensiteCarte(paquet, valeur)
    }
    Column(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.taille_moto), color = Strada.blanc, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.taille_moto_detail), color = Strada.gris, fontSize = 13.sp, lineHeight = 18.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // La carte n'accepte que de 60 à 480 dpi (CarteRepliquee.densite).
            BoutonTexte(
                stringResource(R.string.taille_plus_petit), primaire = false, modifier = Modifier.weight(1f),
                actif = dpi - PAS_DPI >= 60,
            ) { regler(dpi - PAS_DPI) }
            Text(
                stringResource(R.string.taille_valeur, dpi) +
                    if (dpi == defaut) " \u00b7 " + stringResource(R.string.taille_defaut) else "",
                color = Strada.blanc, fontSize = 14.sp,
            )
            BoutonTexte(
                stringResource(R.string.taille_plus_gros), primaire = false, modifier = Modifier.weight(1f),
                actif = dpi + PAS_DPI <= 480,
            ) { regler(dpi + PAS_DPI) }
        }
        if (dpi != defaut) {
            BoutonTexte(stringResource(R.string.taille_remettre), primaire = false) { regler(defaut) }
        }
    }
}

/** Les deux versions de Sygic sur le téléphone : laquelle est laquelle, jusqu'à « Compris ». */
@Composable
private fun DeuxSygic(surCompris: () -> Unit) {
    val forme = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth().clip(forme).background(Strada.panneau).border(1.dp, Couleurs.Ambre, forme).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.sygic_deux_titre), color = Strada.blanc, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        for (texte in listOf(
            R.string.sygic_deux_telephone, R.string.sygic_deux_ducati, R.string.sygic_deux_gil, R.string.sygic_deux_note,
        )) {
            Text(stringResource(texte), color = Strada.gris, fontSize = 13.sp, lineHeight = 18.sp)
        }
        BoutonTexte(stringResource(R.string.sygic_deux_compris), primaire = true, onClick = surCompris)
    }
}
