/*
 * Shows the apps screen built by EcranApplis from a Reglages created once in onCreate, and passes
 * it a resume counter so the screen reloads its content whenever the activity returns to the
 * foreground.
 */
package com.fenmenex.solostrada.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenmenex.solostrada.lanceur.Reglages

/**
 * Écran des applis.
 */
class ApplisActivity : ComponentActivity() {

    /**
     * Observable state, so each change makes setContent recompose EcranApplis with the new value.
     */
    private var reprises by mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val reglages = Reglages(this)
        setContent {
            BarresSysteme()
            EcranApplis(reglages = reglages, reprises = reprises)
        }
    }

    // Incrémenté à chaque reprise pour que l'écran se relise.
    override fun onResume() {
        super.onResume()
        reprises++
    }
}
