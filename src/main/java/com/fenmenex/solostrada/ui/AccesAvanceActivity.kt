/*
 * Hosts the advanced-access Compose screen, driven by three observable fields: retour, dernier and
 * enCours. Its callbacks open system settings pages, start pairing through Jumelage, pass a typed
 * code on, and ask AdbMaison to start or stop. A startup request sets enCours and clears dernier,
 * and the asynchronous callback later writes the outcome back. An intent extra can start pairing
 * as soon as the activity is created, but only while ServeurMaison is not ready.
 */
package com.fenmenex.solostrada.ui

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.serveur.AdbMaison
import com.fenmenex.solostrada.serveur.Jumelage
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
            val refresh = retour   // lu pour que l'écran se recompose après un aller-retour
            // This is read directly rather than from observable state, so it only updates on
            // recomposition, which the retour bump triggers after the user returns from another
            // screen.
            val notif = NotificationManagerCompat.from(this).areNotificationsEnabled()
            EcranAccesAvance(
                refresh = refresh,
                notificationsActives = notif,
                dernier = dernier,
                enCours = enCours,
                ouvrirInfosVersion = { ouvrir(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)) },
                ouvrirDeveloppeur = { ouvrirDeveloppeur() },
                jumeler = {
                    Jumelage.commencer(this)
                    ouvrirDeveloppeur()
                },
                saisirCode = { texte -> Jumelage.code(this, texte) },
                declencherDemarrage = {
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
                forgetHote = { AdbMaison.arreterVeille() },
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
