/*
 * Shows the texting screen and keeps track of whether SMS sending is allowed. The first creation
 * asks for the permission on its own, and a tap on the screen asks again. onResume and the
 * permission callback both re-read the real permission into smsPermis, which drives the screen.
 * When a request made by a tap is refused within 600 ms, the app-details settings page is opened
 * instead, since Android no longer shows the dialog.
 *
 * Shows the SMS texts screen, with a list of saved texts and the permission state, and an editor
 * for adding, changing or deleting one text. EcranTextos keeps the text being edited: null shows
 * the list, and an EditionTexto shows the editor. The list collects reglages.textos. The editor
 * writes through reglages.enregistrerTexto and supprimerTexto. Every way out of the editor sets
 * the edited text back to null: the arrow, system back, saving or deleting.
 */
package com.fenmenex.solostrada.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.lanceur.Reglages

/**
 * Les textos : l'écran et la permission d'envoyer des SMS — sans elle, pas un SMS ne part.
 */
class TextosActivity : ComponentActivity() {

    /**
     * This is Compose state, so any change redraws EcranTextos with the new permission flag.
     */
    private var smsPermis by mutableStateOf(false)
    /**
     * This flag and demandeMs record how and when the last request was made. The callback reads
     * them to tell an instant refusal from a user's choice.
     */
    private var demandeParGeste = false
    private var demandeMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val reglages = Reglages(this)

        setContent {
            BarresSysteme()
            EcranTextos(reglages = reglages, smsPermis = smsPermis, surDemanderSms = { demanderSms(parGeste = true) })
        }

        // Demande d'elle-même, seulement à la première création de la fenêtre.
        if (savedInstanceState == null && !permis()) demanderSms(parGeste = false)
    }

    override fun onResume() {
        super.onResume()
        // The permission is checked again on every return, because it can be granted in the system
        // settings while this screen is away.
        smsPermis = permis()
    }

    private fun permis() = checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    private fun demanderSms(parGeste: Boolean) {
        demandeParGeste = parGeste
        demandeMs = SystemClock.elapsedRealtime()
        // Request code 1 is never compared in the callback, which re-reads the permission for any
        // result.
        requestPermissions(arrayOf(Manifest.permission.SEND_SMS), 1)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        smsPermis = permis()
        Journal.log("Textos : envoi de SMS ${if (smsPermis) "autorisé" else "refusé"}")
        // Si la réponse revient tout de suite et que ça reste non, Android ne demande plus.
        // Le seul geste qui reste est de l'autoriser à la main, dans les réglages de l'appli.
        if (!smsPermis && demandeParGeste && SystemClock.elapsedRealtime() - demandeMs < 600L) {
            runCatching {
                // runCatching turns a failed startActivity into a journal error instead of a
                // crash.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }.onFailure { Journal.erreur("Textos : réglages de l'appli", it) }
        }
    }
}

@Composable
fun EcranTextos(reglages: Reglages, smsPermis: Boolean, surDemanderSms: () -> Unit) {
    // A plain remember is used, so if the composition is recreated this resets to null and the
    // list shows again.
    var edition by remember { mutableStateOf<EditionTexto?>(null) }

    Box(
        Modifier.fillMaxSize().background(Strada.fond).statusBarsPadding().navigationBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Copying the delegated var into a local val lets Kotlin smart-cast it to non-null in the
        // else branch.
        val e = edition
        if (e == null) {
            ListeTextos(reglages, smsPermis, surDemanderSms) { edition = it }
        } else {
            // Le retour système revient à la liste.
            BackHandler { edition = null }
            EcranEditionTexto(e, reglages) { edition = null }
        }
    }
}

// ================== Liste ==================

@Composable
private fun ListeTextos(
    reglages: Reglages,
    smsPermis: Boolean,
    surDemanderSms: () -> Unit,
    surModifier: (EditionTexto) -> Unit,
) {
    val textos by reglages.textos.collectAsState()

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item("titre") { TitreAvecRetour() }

        item("permission") {
            // Shows a check mark when SMS is granted and "!" as an alert when it is not. Only the
            // alert row is clickable, and it calls surDemanderSms.
            Ligne(
                if (smsPermis) "\u2713" else "!",
                stringResource(R.string.textos_permission),
                stringResource(
                    if (smsPermis) R.string.textos_permission_ok else R.string.textos_permission_a_accorder
                ),
                alerte = !smsPermis,
                action = if (smsPermis) null else surDemanderSms,
            )
        }
        item("espace") { Spacer(Modifier.height(8.dp)) }
        entete("textos", R.string.section_textos)

        // The key joins index and text, so duplicate texts stay unique. For example, ["Salut",
        // "Salut"] gives "texto:0:Salut" and "texto:1:Salut". The "texto:" prefix keeps these keys
        // apart from fixed keys such as "ajouter".
        itemsIndexed(textos, key = { i, texte -> "texto:$i:$texte" }) { i, texte ->
            // Un clic ouvre la même page que le bouton +.
            Ligne("\u270E", texte, null, action = { surModifier(EditionTexto(i, texte)) })
        }

        // Au plus 8 textos : au-delà, une note remplace le bouton d'ajout.
        if (textos.size < Reglages.MAX_TEXTOS) {
            item("ajouter") {
                val nouveauTexto = stringResource(R.string.ajouter_texto)
                // A null index marks a new text, and it reaches enregistrerTexto as null.
                Ligne("+", nouveauTexto, null, true, action = { surModifier(EditionTexto(index = null, texte = "")) })
            }
        } else {
            item("maximum") { NoteDansLaListe(stringResource(R.string.textos_maximum)) }
        }
    }
}

// ================== Édition d’un texte ==================

@Composable
private fun EcranEditionTexto(texto: EditionTexto, reglages: Reglages, surFermer: () -> Unit) {
    // Starts from the stored text, or "" for a new one. The editor leaves composition on close, so
    // this state starts fresh on every opening.
    var texte by remember { mutableStateOf(texto.texte) }
    val focus = remember { FocusRequester() }
    // This is recomputed on each recomposition. A blank entry such as "   " disables both the
    // Enregistrer button and the Done key.
    val valide = texte.isNotBlank()

    // Unit as the key runs this only once, when the editor enters composition. It focuses the
    // field so typing can start at once.
    LaunchedEffect(Unit) { focus.requestFocus() }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = surFermer), contentAlignment = Alignment.Center) {
                Text("\u2190", color = Strada.blanc, fontSize = 22.sp)
            }
            // The title shows the text as it was when opened, not the live edit. A new text shows
            // the nouveau_texto string instead.
            Text(
                texto.texte.ifEmpty { stringResource(R.string.nouveau_texto) },
                color = Strada.blanc, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }

        Champ(
            valeur = texte,
            surChangement = { texte = it },
            etiquette = stringResource(R.string.texto_saisie),
            focus = focus,
            options = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
            actionsClavier = KeyboardActions(onDone = { enregistrer(valide, reglages, texto, surFermer, texte) }),
        )

        Spacer(Modifier.weight(1f))

        // Supprimer + Enregistrer côte à côte.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Delete only appears for an existing entry, because a new text has no index to
            // remove.
            if (texto.index != null) {
                BoutonTexte(stringResource(R.string.supprimer), primaire = false, modifier = Modifier.weight(1f)) {
                    reglages.supprimerTexto(texto.index)
                    surFermer()
                }
            }
            BoutonTexte(stringResource(R.string.enregistrer), primaire = true, modifier = Modifier.weight(1f), actif = valide) {
                enregistrer(valide, reglages, texto, surFermer, texte)
            }
        }
    }
}

/**
 * The Done key and the Enregistrer button share this function. The valide guard matters for the
 * Done key, which is not disabled the way the button is through actif.
 */
private fun enregistrer(valide: Boolean, reglages: Reglages, texto: EditionTexto, surFermer: () -> Unit, texte: String) {
    if (!valide) return
    reglages.enregistrerTexto(texto.index, texte)
    surFermer()
}
