/*
 * Hosts the update screen and sends each of its actions to the MiseAJour object, passing the
 * activity wherever a Context is needed. Every return to the foreground bumps a counter that the
 * screen receives, so it reads the phone's state again, and then calls MiseAJour.ouverture.
 */
package com.fenmenex.solostrada.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.fenmenex.solostrada.maj.MiseAJour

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
                onMaintenant = { MiseAJour.maintenant() },
                onVerifier = { MiseAJour.telecharger() },
                onAutoriser = { MiseAJour.demanderAutorisation(this) },
                onInstaller = { MiseAJour.installer(this) },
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
