/*
 * Shows the screen width and height in dp as large black text, centred on a white background.
 */
package com.fenmenex.solostrada.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

/**
 * Sonde : affiche la largeur et la hauteur de l'écran en dp, telles que rapportées au lancement.
 */
class SondePortraitActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The configuration is read once, in onCreate, so the text reflects the configuration the
        // activity was created with, for example "411 x 891 dp".
        val cfg = resources.configuration
        val txt = TextView(this).apply {
            text = "${cfg.screenWidthDp} x ${cfg.screenHeightDp} dp"
            textSize = 22f
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
        }
        setContentView(txt)
    }
}
