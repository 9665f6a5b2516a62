/*
 * Shows the destinations screen. onCreate builds one Reglages from this activity and passes it to
 * EcranDestinations, and BarresSysteme styles the window in the same content.
 */
package com.fenmenex.solostrada.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.fenmenex.solostrada.lanceur.Reglages

/**
 * L'écran des destinations de Strada, en plein écran, sous les barres système accordées à la charte.
 */
class DestinationsActivity : ComponentActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        val reglages = Reglages(this)

        setContent()
        {
            BarresSysteme()

            EcranDestinations(reglages)
        }
    }
}
