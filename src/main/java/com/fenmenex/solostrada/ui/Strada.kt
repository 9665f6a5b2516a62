/*
 * Holds the STRADA colours as getters that choose a light or dark value from one Compose state
 * flag, clair. Because each getter reads clair, any composable that uses a colour recomposes when
 * the mode flips. The flag is loaded from the "reglages" preferences by charger and written there
 * by regler, so charger should run before the colours are first read.
 */
package com.fenmenex.solostrada.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.fenmenex.solostrada.Journal

/**
 * L'esthétique STRADA : un noyau de couleurs, en mode clair ou sombre, et le réglage qui bascule
 * de l'un à l'autre.
 *
 * On consomme les couleurs par l'objet :
 *   import com.fenmenex.solostrada.ui.Strada
 *   Modifier.background(Strada.panneau)
 */
object Strada {

    private const val PREFS = "reglages"
    private const val CLE = "themeClair"

    /** Faux par défaut : mode sombre. */
    var clair by mutableStateOf(false)
        /**
         * Only charger and regler can change the flag, which keeps it in step with the saved
         * preference.
         */
        private set

    // ── Les couleurs qui suivent le mode clair ou sombre.

    val fond: Color get() = if (clair) Color(0xFFF2F3F5) else Color(0xFF0A0B0D)
    /**
     * These are computed on each read, not stored, so they always follow the current value of
     * clair.
     */
    val barre: Color get() = if (clair) Color(0xFFE6E8EC) else Color(0xFF111316)
    val panneau: Color get() = if (clair) Color(0xFFFFFFFF) else Color(0xFF17191E)
    val panneauClair: Color get() = if (clair) Color(0xFFECEEF2) else Color(0xFF23262D)
    val trait: Color get() = if (clair) Color(0xFFD3D7DD) else Color(0xFF2B2F37)
    val blanc: Color get() = if (clair) Color(0xFF15171B) else Color(0xFFF4F4F5)
    val gris: Color get() = if (clair) Color(0xFF5C626D) else Color(0xFF9A9FA8)

    // ── Les couleurs qui ne changent pas avec le mode.

    val rouge: Color = Couleurs.RougeStrada
    /**
     * These are fixed at object creation and stay the same in both modes.
     */
    val vert: Color = Couleurs.VertItalie
    val rougeItalie: Color = Couleurs.RougeItalie
    val surRouge: Color = Color(0xFFF4F4F5)
    val fondLogo: Color = Color(0xFF0A0B0D)

    /** Relit le mode enregistré. */
    fun charger(ctx: Context) {
        // If the key has never been saved, it reads as false, which means dark mode.
        clair = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CLE, false)
    }

    /** Change de mode et l'enregistre. */
    fun regler(ctx: Context, veutClair: Boolean) {
        // An unchanged mode returns early, so nothing is written and nothing is logged.
        if (clair == veutClair) return
        clair = veutClair
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(CLE, veutClair).apply()
        Journal.log("Réglages : thème ${if (veutClair) "clair" else "sombre"}")
    }
}
