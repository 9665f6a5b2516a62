/*
 * Hosts the update screen and sends each of its actions to the MiseAJour object, passing the
 * activity wherever a Context is needed. Every return to the foreground bumps a counter that the
 * screen receives, so it reads the phone's state again, and then calls MiseAJour.ouverture.
 *
 * Draws the update screen from three state flows held by MiseAJour: the available release, the
 * current step, and the time of the last check. Beyond a cached answer from peutInstaller, the
 * screen keeps no state of its own. Every action goes back to the caller through the callbacks,
 * and the caller's work is expected to come back through those flows, which recompose the screen.
 * With no release known, it offers a manual check. Once a release exists, the current step picks
 * the single message and button that are shown.
 */
package com.fenmenex.solostrada.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenmenex.solostrada.BuildConfig
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.maj.MiseAJour
import java.text.DateFormat
import java.util.Date

/**
 * La fenêtre de mise à jour.
 */
class MiseAJourActivity : ComponentActivity() {

    /** Incrémenté à chaque retour au premier plan : l'écran relit alors l'état du téléphone
     *  au lieu de le garder en mémoire. */
    private var retour by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BarresSysteme()
            EcranMiseAJour(
                retour = retour,
                peutInstaller = { MiseAJour.peutInstaller(this) },
                surVerifier = { MiseAJour.maintenant() },
                surTelecharger = { MiseAJour.telecharger() },
                surAutoriser = { MiseAJour.demanderAutorisation(this) },
                surInstaller = { MiseAJour.installer(this) },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs right after onCreate, so the screen first sees retour = 1. Each later
        // return raises it again, and EcranMiseAJour recomposes with the new value.
        retour++
        MiseAJour.ouverture()
    }
}

/**
 * Écran de la mise à jour : version installée, état de la vérification
 * ou du téléchargement, et les boutons d'action qui vont avec.
 */
@Composable
fun EcranMiseAJour(
    retour: Int,
    peutInstaller: () -> Boolean,
    surVerifier: () -> Unit,
    surTelecharger: () -> Unit,
    surAutoriser: () -> Unit,
    surInstaller: () -> Unit,
) {
    // collectAsState turns each flow into Compose state, so any new value recomposes this
    // function. Because these are delegated properties, Kotlin cannot smart-cast them, which is
    // why later branches use !! and an explicit cast.
    val version by MiseAJour.disponible.collectAsState()
    val etat by MiseAJour.etat.collectAsState()
    val derniere by MiseAJour.derniereVerif.collectAsState()
    // Re-demandé à chaque changement d'état (ou de `retour`).
    val autorise = remember(retour, etat) { peutInstaller() }
    // One shape is shared by clip and border so the panel's fill and outline have the same
    // corners.
    val forme = RoundedCornerShape(16.dp)

    // Modifier order matters here: the background comes before the system-bar paddings so it also
    // fills behind the bars, and verticalScroll comes before padding so the inner margin scrolls
    // with the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(Strada.fond)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.maj_titre),
            color = Strada.blanc,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            stringResource(R.string.maj_installee, BuildConfig.VERSION_NAME),
            color = Strada.gris,
            fontSize = 14.sp,
        )

        // Clipping before background rounds the panel's fill; the border is given the same shape
        // so it follows those corners.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(forme)
                .background(Strada.panneau)
                .border(1.dp, Strada.trait, forme)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (version == null) {
                // Rien de neuf : message rassurant + date de contrôle +
                // de quoi relancer la vérification à la main.
                Text(
                    stringResource(
                        if (etat is MiseAJour.Etat.Verification) R.string.maj_verification
                        else R.string.maj_a_jour,
                    ),
                    color = Strada.blanc,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A value of zero or less means no check has been recorded, and the line is left
                // out. Otherwise the millisecond time is formatted in the default locale, with a
                // medium date and a short time.
                if (derniere > 0) {
                    Text(
                        stringResource(
                            R.string.maj_derniere,
                            DateFormat.getDateTimeInstance(
                                DateFormat.MEDIUM, DateFormat.SHORT,
                            ).format(Date(derniere)),
                        ),
                        color = Strada.gris,
                        fontSize = 13.sp,
                    )
                }
                // The explicit cast is needed because etat is delegated. The error sits under the
                // status message, and the check button below stays available.
                if (etat is MiseAJour.Etat.Erreur) {
                    Text(
                        (etat as MiseAJour.Etat.Erreur).texte,
                        color = Strada.rouge,
                        fontSize = 13.sp,
                    )
                }
                // Hiding the button during Verification stops this screen from starting a second
                // check while one is running.
                if (etat !is MiseAJour.Etat.Verification) {
                    BoutonMaj(stringResource(R.string.maj_verifier), false, surVerifier)
                }
            } else {
                // The value cannot be null in this else branch of the null test, but the delegated
                // property cannot be smart-cast, so it is asserted instead.
                val v = version!!
                Text(
                    stringResource(R.string.maj_disponible, v.nom),
                    color = Strada.blanc,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Blank or whitespace-only notes add nothing to the panel.
                if (v.notes.isNotBlank()) {
                    Text(v.notes, color = Strada.gris, fontSize = 13.sp, lineHeight = 18.sp)
                }
                // Binding etat to the local e gives each branch a stable value that smart-casts,
                // so the fields of Telechargement and Erreur are read directly.
                when (val e = etat) {
                    is MiseAJour.Etat.Telechargement -> {
                        // Integer division by a million truncates. For example, fait 2_500_000 and
                        // total 12_000_000 give 2 and 12. A total of zero or less is passed as 0.
                        Text(
                            stringResource(
                                R.string.maj_telechargement,
                                e.fait / 1_000_000, e.total.takeIf { it > 0 }
                                    ?.let { it / 1_000_000 } ?: 0L,
                            ),
                            color = Strada.gris, fontSize = 13.sp,
                        )
                        // Barre exacte quand la taille est connue,
                        // indéterminée sinon.
                        if (e.total > 0) {
                            // The fraction is read through a lambda. For example, 3_000_000 of
                            // 12_000_000 gives 0.25.
                            LinearProgressIndicator(
                                progress = { e.fait.toFloat() / e.total },
                                Modifier.fillMaxWidth(),
                                color = Strada.rouge,
                                trackColor = Strada.panneauClair,
                            )
                        } else {
                            LinearProgressIndicator(
                                Modifier.fillMaxWidth(),
                                color = Strada.rouge,
                                trackColor = Strada.panneauClair,
                            )
                        }
                    }
                    MiseAJour.Etat.Pret -> {
                        // autorise is the value cached by remember, so it is only recomputed when
                        // etat or retour changes. Changing retour is what makes peutInstaller be
                        // asked again while the state stays Pret.
                        if (!autorise) {
                            Text(
                                stringResource(R.string.maj_autoriser_aide),
                                color = Strada.gris, fontSize = 13.sp, lineHeight = 18.sp,
                            )
                            BoutonMaj(stringResource(R.string.maj_autoriser), true, surAutoriser)
                        } else {
                            BoutonMaj(stringResource(R.string.maj_installer), true, surInstaller)
                        }
                    }
                    // No button is shown while installing, so the user has no action here until
                    // the state moves on.
                    MiseAJour.Etat.Installation -> {
                        Text(
                            stringResource(R.string.maj_installation),
                            color = Strada.gris, fontSize = 13.sp,
                        )
                    }
                    is MiseAJour.Etat.Erreur -> {
                        Text(
                            e.texte, color = Strada.rouge, fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                        // Retrying calls surTelecharger, the same callback as the first download,
                        // not surVerifier.
                        BoutonMaj(stringResource(R.string.maj_reessayer), true, surTelecharger)
                    }
                    else -> {
                        // Every state not matched above, Verification included, shows the wifi
                        // hint and the download button.
                        Text(
                            stringResource(R.string.maj_wifi),
                            color = Strada.gris, fontSize = 13.sp, lineHeight = 18.sp,
                        )
                        BoutonMaj(stringResource(R.string.maj_telecharger), true, surTelecharger)
                    }
                }
            }
        }
    }
}

/** Un bouton actif : vrai `Text` clickable, plein (action principale) ou à bord. */
@Composable
private fun BoutonMaj(texte: String, plein: Boolean, onClick: () -> Unit) {
    // Clip comes first so the filled red background takes the rounded corners. The outlined
    // variant gets the shape through border itself.
    val forme = RoundedCornerShape(10.dp)
    val fond = if (plein) Modifier.background(Strada.rouge)
    else Modifier.border(1.dp, Strada.trait, forme)
    // clickable is placed before padding, so taps anywhere in the padded area count, and the
    // ripple stays inside the clipped shape.
    Text(
        texte,
        color = if (plein) Color.White else Strada.blanc,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(forme)
            .then(fond)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
