/*
 * The destinations screen: home and office (taken from the owner's contact card while they are not
 * set), the named places, the recent destinations with a way to clear them, and the starred
 * contacts that carry an address. A tap on home, office or a place, or on "add a place", opens the
 * editor (an Edition): a name for a place, and an address searched through Geocodage.suggestions
 * as it is typed, off the UI thread; a suggestion or the text as typed is kept. Saving goes to
 * Reglages, whose flows recompose the list. Every way out of the editor goes back to the list: the
 * arrow, system back, saving or deleting.
 */
package com.fenmenex.solostrada.ui

import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.lanceur.Geocodage
import com.fenmenex.solostrada.lanceur.GenreDestination
import com.fenmenex.solostrada.lanceur.Reglages
import com.fenmenex.solostrada.lanceur.Suggestion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Attente après la dernière frappe avant de chercher l'adresse. */
private const val ATTENTE_RECHERCHE_MS = 400L

/**
 * Les destinations proposées sur la moto. Garde la destination en cours d'édition : null montre
 * la liste, une [Edition] l'éditeur.
 */
@Composable
fun EcranDestinations(reglages: Reglages) {
    var edition by remember { mutableStateOf<Edition?>(null) }

    Box(
        Modifier.fillMaxSize().background(Strada.fond).statusBarsPadding().navigationBarsPadding().imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        val e = edition
        if (e == null) {
            ListeDestinations(reglages) { edition = it }
        } else {
            // Le retour système revient à la liste.
            BackHandler { edition = null }
            EcranEdition(e, reglages) { edition = null }
        }
    }
}

// ================== Liste ==================

@Composable
private fun ListeDestinations(reglages: Reglages, surModifier: (Edition) -> Unit) {
    val domicile by reglages.domicile.collectAsState()
    val bureau by reglages.bureau.collectAsState()
    val lieux by reglages.lieux.collectAsState()
    val recentes by reglages.recentes.collectAsState()
    // La fiche « moi » ne sert que tant que le domicile ou le bureau manque.
    val profil = remember(domicile, bureau) {
        if (domicile.isNotEmpty() && bureau.isNotEmpty()) emptyMap() else reglages.adressesProfil()
    }
    val favoris = remember { reglages.adressesFavoris() }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item("titre") { TitreAvecRetour(R.string.destinations, R.string.destinations_aide) }

        item("domicile") {
            val fiche = profil[StructuredPostal.TYPE_HOME]
            LigneFixe("\u2302", stringResource(R.string.domicile), domicile, fiche) {
                surModifier(Edition(GenreDestination.DOMICILE, null, "", domicile.ifEmpty { fiche.orEmpty() }))
            }
        }
        item("bureau") {
            val fiche = profil[StructuredPostal.TYPE_WORK]
            LigneFixe("\u25A3", stringResource(R.string.bureau), bureau, fiche) {
                surModifier(Edition(GenreDestination.BUREAU, null, "", bureau.ifEmpty { fiche.orEmpty() }))
            }
        }

        entete("lieux", R.string.section_lieux)
        itemsIndexed(lieux, key = { i, (nom, _) -> "lieu:$i:$nom" }) { i, (nom, adresse) ->
            Ligne("\u2691", nom, adresse, action = { surModifier(Edition(GenreDestination.LIEU, i, nom, adresse)) })
        }
        item("ajouter_lieu") {
            Ligne("+", stringResource(R.string.ajouter_lieu), null, true, action = {
                surModifier(Edition(GenreDestination.LIEU, null, "", ""))
            })
        }

        entete("recentes", R.string.section_recentes, R.string.section_recentes_detail)
        if (recentes.isEmpty()) {
            item("aucune_recente") { NoteDansLaListe(stringResource(R.string.aucune_recente)) }
        } else {
            itemsIndexed(recentes, key = { i, (libelle, _) -> "recente:$i:$libelle" }) { _, (libelle, adresse) ->
                Ligne("\u21BA", libelle, adresse)
            }
            item("effacer_historique") {
                Ligne("\u00D7", stringResource(R.string.effacer_historique), null, action = { reglages.oublierRecente(null) })
            }
        }

        entete("favoris", R.string.section_contacts_favoris, R.string.section_contacts_favoris_detail)
        if (favoris.isEmpty()) {
            item("aucun_favori") { NoteDansLaListe(stringResource(R.string.aucun_contact_favori)) }
        } else {
            items(favoris, key = { (nom, _) -> "favori:$nom" }) { (nom, adresse) -> Ligne("\u2605", nom, adresse) }
        }
    }
}

/**
 * Le domicile ou le bureau : l'adresse réglée ; sinon celle de la fiche « moi », dite comme
 * telle ; sinon l'invitation à en ajouter une.
 */
@Composable
private fun LigneFixe(icone: String, nom: String, adresse: String, fiche: String?, surModifier: () -> Unit) {
    val detail = when {
        adresse.isNotEmpty() -> adresse
        fiche != null -> fiche + "\n" + stringResource(R.string.depuis_fiche_moi)
        else -> stringResource(R.string.ajouter_adresse)
    }
    Ligne(icone, nom, detail, action = surModifier)
}

// ================== Édition d’une destination ==================

@Composable
private fun EcranEdition(edition: Edition, reglages: Reglages, surFermer: () -> Unit) {
    val ctx = LocalContext.current
    var nom by remember { mutableStateOf(edition.nom) }
    var adresse by remember { mutableStateOf(edition.adresse) }
    // L'adresse retenue (celle d'ouverture, une suggestion, ou la saisie telle quelle) n'est pas
    // cherchée.
    var retenue by remember { mutableStateOf(edition.adresse) }
    var enCours by remember { mutableStateOf(false) }
    // null : rien à proposer.
    var resultats by remember { mutableStateOf<List<Suggestion>?>(null) }
    val lieu = edition.genre == GenreDestination.LIEU
    val valide = adresse.isNotBlank() && (!lieu || nom.isNotBlank())

    // Chaque frappe relance la recherche après une courte attente ; le géocodeur bloque, hors du
    // fil de l'interface.
    LaunchedEffect(adresse, retenue) {
        enCours = false
        resultats = null
        if (adresse.isBlank() || adresse == retenue) return@LaunchedEffect
        delay(ATTENTE_RECHERCHE_MS)
        enCours = true
        val trouvees = withContext(Dispatchers.IO) { Geocodage.suggestions(ctx, adresse) }
        enCours = false
        resultats = trouvees
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = surFermer), contentAlignment = Alignment.Center) {
                Text("\u2190", color = Strada.blanc, fontSize = 22.sp)
            }
            Text(
                when (edition.genre) {
                    GenreDestination.DOMICILE -> stringResource(R.string.domicile)
                    GenreDestination.BUREAU -> stringResource(R.string.bureau)
                    else -> edition.nom.ifEmpty { stringResource(R.string.nouveau_lieu) }
                },
                color = Strada.blanc, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }

        if (lieu) {
            Champ(
                valeur = nom,
                surChangement = { nom = it },
                etiquette = stringResource(R.string.nom_du_lieu),
                options = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next),
            )
        }
        Champ(
            valeur = adresse,
            surChangement = { adresse = it },
            etiquette = stringResource(R.string.rechercher_adresse),
            options = KeyboardOptions(imeAction = ImeAction.Done),
            actionsClavier = KeyboardActions(onDone = { retenue = adresse }),
        )

        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (enCours) item("recherche") { NoteDansLaListe(stringResource(R.string.recherche_en_cours)) }
            val r = resultats
            if (r != null) {
                if (r.isEmpty()) item("aucun_resultat") { NoteDansLaListe(stringResource(R.string.aucun_resultat)) }
                items(r, key = { "suggestion:${it.adresse}" }) { s ->
                    Ligne("\u2316", s.titre, s.detail.ifEmpty { null }, action = {
                        adresse = s.adresse
                        retenue = s.adresse
                    })
                }
                item("saisie") {
                    Ligne("\u270E", stringResource(R.string.utiliser_saisie), adresse, action = { retenue = adresse })
                }
            }
        }

        // Supprimer + Enregistrer côte à côte.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // On ne supprime qu'un lieu enregistré, ou un domicile ou un bureau réglé.
            val supprimable = when (edition.genre) {
                GenreDestination.DOMICILE -> reglages.domicile.value.isNotEmpty()
                GenreDestination.BUREAU -> reglages.bureau.value.isNotEmpty()
                else -> edition.index != null
            }
            if (supprimable) {
                BoutonTexte(stringResource(R.string.supprimer), primaire = false, modifier = Modifier.weight(1f)) {
                    when (edition.genre) {
                        GenreDestination.DOMICILE -> reglages.reglerDomicile("")
                        GenreDestination.BUREAU -> reglages.reglerBureau("")
                        else -> reglages.supprimerLieu(edition.index!!)
                    }
                    surFermer()
                }
            }
            BoutonTexte(stringResource(R.string.enregistrer), primaire = true, modifier = Modifier.weight(1f), actif = valide) {
                when (edition.genre) {
                    GenreDestination.DOMICILE -> reglages.reglerDomicile(adresse)
                    GenreDestination.BUREAU -> reglages.reglerBureau(adresse)
                    else -> reglages.enregistrerLieu(edition.index, nom, adresse)
                }
                surFermer()
            }
        }
    }
}
