/*
 * Hosts the advanced-access Compose screen, driven by three observable fields: retour, dernier and
 * enCours. Its callbacks open system settings pages, start pairing through Jumelage, pass a typed
 * code on, and ask AdbMaison to start or stop. A startup request sets enCours and clears dernier,
 * and the asynchronous callback later writes the outcome back. An intent extra can start pairing
 * as soon as the activity is created, but only while ServeurMaison is not ready.
 *
 * Renders the advanced-access screen as one scrolling column: a status panel with a coloured dot,
 * a start or stop button and an optional failure reason, then three numbered steps, then two
 * closing notes. Live state comes from the ServeurMaison.etat, Jumelage.phase and
 * Jumelage.resultat flows, while AdbMaison properties are reread only when certain keys change.
 * Every action is a lambda supplied by the caller. The screen itself changes nothing but the local
 * six-digit code field. Cadre draws each panel, Etape lays out one step inside a Cadre, and
 * BoutonAvance draws the filled or outlined clickable labels used by both.
 */
package com.fenmenex.solostrada.ui

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.serveur.AdbMaison
import com.fenmenex.solostrada.serveur.AdbMaison.Resultat
import com.fenmenex.solostrada.serveur.Jumelage
import com.fenmenex.solostrada.serveur.Jumelage.Phase
import com.fenmenex.solostrada.serveur.ReveilWifi
import com.fenmenex.solostrada.serveur.ServeurMaison

/**
 * Accès avancé : jumelage (débogage sans fil) et déclenchement du démarrage depuis ce téléphone.
 */
class AccesAvanceActivity : ComponentActivity() {

    /** Incrémenté à chaque reprise et après chaque résultat : dit à l'écran de se relire. */
    private var retour by mutableIntStateOf(0)
    /**
     * Holds only the latest startup outcome, because it is set back to null each time a new
     * request begins.
     */
    private var dernier by mutableStateOf<AdbMaison.Resultat?>(null)
    /**
     * True from a startup request until its result arrives; it is passed to the screen as enCours.
     */
    private var enCours by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BarresSysteme()
            // This is read directly rather than from observable state, so it only updates on
            // recomposition, which the retour bump triggers after the user returns from another
            // screen.
            val notif = NotificationManagerCompat.from(this).areNotificationsEnabled()
            EcranAccesAvance(
                retour = retour,   // lu pour que l'écran se recompose après un aller-retour
                notifications = notif,
                dernier = dernier,
                enCours = enCours,
                surAPropos = { ouvrir(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)) },
                surDeveloppeur = { ouvrirDeveloppeur() },
                surJumeler = {
                    Jumelage.commencer(this)
                    ouvrirDeveloppeur()
                },
                surCode = { texte -> Jumelage.code(this, texte) },
                surDemarrer = {
                    enCours = true
                    dernier = null
                    AdbMaison.demarrerVeille { resultat ->
                        Journal.log("Accès avancé : démarrage demandé, $resultat")
                        // The state writes are posted to the UI thread, so Compose state only
                        // changes there, whatever thread AdbMaison uses to report the result.
                        runOnUiThread {
                            enCours = false
                            dernier = resultat
                            retour++
                        }
                    }
                },
                surArreter = { AdbMaison.arreterVeille() },
            )
        }
        // On ne guide le jumelage que si on n'est pas déjà appairé.
        if (intent.getBooleanExtra(EXTRA_JUMELER, false)) {
            // The extra is removed once read, so this intent object does not trigger pairing
            // again.
            intent.removeExtra(EXTRA_JUMELER)
            if (!ServeurMaison.pret) {
                Jumelage.commencer(this)
                ouvrirDeveloppeur()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Bumping retour forces a recomposition, so values read during composition are read again
        // each time the activity comes back to the foreground.
        retour++
        // Journalise l'état des réglages lus ; une erreur ici est ignorée.
        runCatching { Journal.log("Accès avancé : écran affiché, ${AdbMaison.reglagesLus()}") }
        ServeurMaison.sonderPlusTard()
        ReveilWifi.effacer(this)
    }

    /**
     * Any Throwable from startActivity is logged instead of crashing the screen, for example when
     * no activity handles the settings action.
     */
    private fun ouvrir(intent: Intent) = try {
        startActivity(intent)
    } catch (e: Throwable) {
        Journal.erreur("Accès avancé : réglages", e)
    }

    /**
     * Adds a fragment-args key naming the wireless-debugging toggle, which the Settings app can
     * use to point at that entry.
     */
    private fun ouvrirDeveloppeur() =
        ouvrir(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            .putExtra(":settings:fragment_args_key", "toggle_adb_wireless"))

    companion object {
        const val EXTRA_JUMELER = "jumeler"
    }
}

/**
 * Écran d'accès avancé : montre l'état en temps réel et déclenche les actions
 * (jumeler / démarrer / arrêter) fournies par l'appelant.
 */
@Composable
fun EcranAccesAvance(
    retour: Int,
    notifications: Boolean,
    dernier: AdbMaison.Resultat?,
    enCours: Boolean,
    surAPropos: () -> Unit,
    surDeveloppeur: () -> Unit,
    surJumeler: () -> Unit,
    surCode: (String) -> Unit,
    surDemarrer: () -> Unit,
    surArreter: () -> Unit,
) {
    // collectAsState subscribes to each flow and recomposes the screen on every new value, so the
    // dot, phase message and buttons follow the server and pairing without any polling here.
    val etat by ServeurMaison.etat.collectAsState()
    val phase by Jumelage.phase.collectAsState()
    val resultat by Jumelage.resultat.collectAsState()
    // L'état local change quand on revient sur l'écran : on relit.
    val developpeur = remember(retour, phase) { AdbMaison.optionsDeveloppeur }
    val sansFil = remember(retour, phase) { AdbMaison.debogageSansFil }
    val wifi = remember(retour, phase) { AdbMaison.wifi }
    // jumele is also keyed on etat, so any server state change, such as reaching PRET, rereads the
    // pairing flag.
    val jumele = remember(retour, phase, etat) { AdbMaison.jumele }
    val pret = etat == ServeurMaison.Etat.PRET
    // aRallumer marks wireless debugging that must be switched back on. It needs a server that is
    // not ready, sansFil anything but true, and a last attempt that ended in DEBOGAGE_ETEINT,
    // INJOIGNABLE or ECHEC.
    val aRallumer = !pret && sansFil != true &&
        dernier in setOf(Resultat.DEBOGAGE_ETEINT, Resultat.INJOIGNABLE, Resultat.ECHEC)
    // Example: paired, sansFil false, server stopped, dernier INJOIGNABLE gives aRallumer true.
    // etape2 is then false, so step 2 loses its tick and shows its button again, even though
    // pairing is done.
    val etape2 = (sansFil == true || jumele) && !aRallumer

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Strada.fond)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.avance_titre),
            color = Strada.blanc,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = stringResource(R.string.avance_intro),
            color = Strada.gris,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )

        // ─── État + action du jour ──────────────────────────────────
        Cadre {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(11.dp)
                        .clip(CircleShape)
                        .background(if (pret) Strada.vert else Strada.rouge),
                )
                // The branches are checked in order: ready beats enCours, which beats unpaired.
                // While a start is in progress the "starting" text shows even on an unpaired
                // device.
                Text(
                    text = stringResource(
                        when {
                            pret -> R.string.avance_pret
                            enCours -> R.string.avance_demarrage
                            !jumele -> R.string.avance_a_configurer
                            else -> R.string.avance_arrete
                        }
                    ),
                    modifier = Modifier.weight(1f),
                    color = Strada.blanc,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Stop is outlined and appears only when ready. Start is filled and needs a paired
                // device not already starting. In every other case no button is drawn, so a second
                // start cannot be tapped while enCours is true.
                when {
                    pret -> BoutonAvance(
                        texte = stringResource(R.string.arreter),
                        plein = false,
                        onClick = surArreter,
                    )
                    jumele && !enCours -> BoutonAvance(
                        texte = stringResource(R.string.demarrer),
                        plein = true,
                        onClick = surDemarrer,
                    )
                }
            }
            // Cause éventuelle d'échec du dernier essai.
            if (!pret && jumele && !enCours) {
                // The last result is mapped to an explanation. A null dernier or any other result
                // falls back to the live wifi flag. Without wifi the wifi reason appears; with
                // wifi nothing does.
                val raison = when (dernier) {
                    Resultat.SANS_WIFI -> R.string.avance_raison_wifi
                    Resultat.DEBOGAGE_ETEINT -> R.string.avance_raison_debogage
                    Resultat.JUMELAGE_REQUIS -> R.string.avance_raison_jumelage
                    Resultat.INJOIGNABLE, Resultat.ECHEC -> R.string.avance_raison_echec
                    else -> if (!wifi) R.string.avance_raison_wifi else null
                }
                if (raison != null) {
                    Text(
                        text = stringResource(raison),
                        modifier = Modifier.padding(top = 8.dp),
                        color = Strada.blanc,
                        fontSize = 13.sp,
                    )
                }
            }
        }

        // ─── Les trois étapes ───────────────────────────────────────
        Etape(
            numero = 1,
            titre = stringResource(R.string.avance_etape1_titre),
            aide = stringResource(R.string.avance_etape1_aide),
            fait = developpeur,
            action = stringResource(R.string.avance_ouvrir),
            surAction = surAPropos.takeUnless { developpeur },
        )
        // takeUnless yields null once its predicate holds, and Etape draws no button for a null
        // action. So step 1 and step 2 lose their button once done. Step 2's help text switches to
        // the wifi variant when wifi is off.
        Etape(
            numero = 2,
            titre = stringResource(R.string.avance_etape2_titre),
            aide = stringResource(
                if (wifi) R.string.avance_etape2_aide else R.string.avance_etape2_aide_wifi
            ),
            fait = etape2,
            action = stringResource(R.string.avance_ouvrir),
            surAction = surDeveloppeur.takeUnless { etape2 },
        )
        // surJumeler is passed as is, so step 3 always has a button. Once paired, its label
        // becomes re-pair and Etape draws it outlined, since plein is !fait.
        Etape(
            numero = 3,
            titre = stringResource(R.string.avance_etape3_titre),
            aide = stringResource(R.string.avance_etape3_aide),
            fait = jumele,
            action = stringResource(
                if (jumele) R.string.avance_rejumeler else R.string.avance_commencer
            ),
            surAction = surJumeler,
            suite = {
                val message = when (phase) {
                    // The when covers every Phase, and REPOS yields null so nothing is shown at
                    // rest. REUSSI picks between two texts depending on whether the pairing result
                    // was PRET.
                    Phase.RECHERCHE -> R.string.jumelage_recherche
                    Phase.CODE -> R.string.jumelage_code_attendu
                    Phase.EN_COURS -> R.string.jumelage_en_cours
                    Phase.LANCEMENT -> R.string.jumelage_lancement
                    Phase.REUSSI -> if (resultat == Resultat.PRET) {
                        R.string.jumelage_reussi
                    } else {
                        R.string.jumelage_reussi_sans_veille
                    }
                    Phase.ECHEC -> R.string.jumelage_echec
                    Phase.REPOS -> null
                }
                if (message != null) {
                    Text(
                        text = stringResource(message),
                        modifier = Modifier.padding(top = 8.dp),
                        color = if (phase == Phase.ECHEC) Strada.rouge else Strada.blanc,
                        fontSize = 13.sp,
                    )
                }
                if (!notifications && phase != Phase.REUSSI) {
                    // The missing-notifications hint shows in every phase except REUSSI, REPOS
                    // included, as long as the caller reports notifications off.
                    Text(
                        text = stringResource(R.string.avance_sans_notifications),
                        modifier = Modifier.padding(top = 8.dp),
                        color = Strada.gris,
                        fontSize = 13.sp,
                    )
                }
                // Saisie du code à six chiffres.
                if (phase in Jumelage.SAISIE) {
                    // code is remembered inside the SAISIE branch. When the phase leaves
                    // Jumelage.SAISIE this block leaves composition and the digits are dropped, so
                    // the next entry starts empty.
                    var code by remember { mutableStateOf("") }
                    Row(
                        modifier = Modifier.padding(top = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The filter runs before the cut on every keystroke or paste. Example:
                        // "12a34567" becomes "1234567", then "123456". The stored code is
                        // therefore only digits and at most six long.
                        BasicTextField(
                            value = code,
                            onValueChange = { saisi -> code = saisi.filter { it.isDigit() }.take(6) },
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Strada.barre)
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            textStyle = TextStyle(
                                color = Strada.blanc,
                                fontSize = 18.sp,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 3.sp,
                            ),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            cursorBrush = SolidColor(Strada.rouge),
                            decorationBox = { champ ->
                                if (code.isEmpty()) {
                                    // The hint is drawn only while the field is empty, and before
                                    // champ(), so the cursor and text are laid over it.
                                    Text(
                                        text = stringResource(R.string.jumelage_saisir),
                                        color = Strada.gris,
                                        fontSize = 15.sp,
                                    )
                                }
                                champ()
                            },
                        )
                        // Taps are ignored until exactly six digits are present, so surCode only
                        // ever receives a complete six-digit string.
                        BoutonAvance(
                            texte = stringResource(R.string.avance_jumeler),
                            plein = true,
                            onClick = { if (code.length == 6) surCode(code) },
                        )
                    }
                }
            },
        )

        Text(
            text = stringResource(R.string.avance_note),
            color = Strada.gris,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        Text(
            text = stringResource(R.string.avance_note_expiration),
            color = Strada.gris,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

@Composable
internal fun Cadre(contenu: @Composable () -> Unit) {
    // The same rounded shape serves clip, background and border, so the 1 dp outline follows the
    // corners. Children stack with no spacing of their own.
    val coins = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(coins)
            .background(Strada.panneau)
            .border(1.dp, Strada.trait, coins)
            .padding(14.dp),
        content = { contenu() },
    )
}

@Composable
private fun Etape(
    numero: Int,
    titre: String,
    aide: String,
    fait: Boolean,
    action: String,
    surAction: (() -> Unit)?,
    suite: @Composable () -> Unit = {},
) {
    // The circle turns green and shows a tick when fait is true, otherwise it shows numero on a
    // lighter panel. suite is drawn last, below the help text, and is empty by default.
    Cadre {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(if (fait) Strada.vert else Strada.panneauClair),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (fait) "✓" else numero.toString(),
                    color = Strada.blanc,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                text = titre,
                modifier = Modifier.weight(1f),
                color = Strada.blanc,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (surAction != null) {
                BoutonAvance(
                    texte = action,
                    plein = !fait,
                    onClick = surAction,
                )
            }
        }
        Text(
            text = aide,
            modifier = Modifier.padding(top = 8.dp),
            color = Strada.gris,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        suite()
    }
}

@Composable
private fun BoutonAvance(
    texte: String,
    plein: Boolean,
    onClick: () -> Unit,
) {
    // The modifier order matters. clip comes before the fill or border and before clickable, so
    // the background and ripple stay inside the rounded shape. padding comes after clickable, so
    // the padded area is part of the touch target. plein chooses a red fill with white text or an
    // outline with the normal text colour.
    val forme = RoundedCornerShape(10.dp)
    Text(
        text = texte,
        modifier = Modifier
            .clip(forme)
            .then(
                if (plein) Modifier.background(Strada.rouge)
                else Modifier.border(1.dp, Strada.trait, forme)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (plein) Color.White else Strada.blanc,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
