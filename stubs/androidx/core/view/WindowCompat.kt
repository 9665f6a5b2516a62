/*
 * Stand-in for androidx.core's WindowCompat and WindowInsetsControllerCompat (Google's repository
 * only): the light appearance of the system bars, over the platform's WindowInsetsController.
 */
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

/** Accès au contrôleur des barres système d'une fenêtre. */
object WindowCompat {
    @JvmStatic
    fun getInsetsController(fenetre: Window, vue: View) = WindowInsetsControllerCompat(fenetre)
}

/** Apparence claire ou sombre des barres d'état et de navigation. */
class WindowInsetsControllerCompat(private val fenetre: Window) {
    private fun regler(drapeau: Int, oui: Boolean) =
        fenetre.insetsController?.setSystemBarsAppearance(if (oui) drapeau else 0, drapeau)

    private fun lire(drapeau: Int) = (fenetre.insetsController?.systemBarsAppearance ?: 0) and drapeau != 0

    var isAppearanceLightStatusBars: Boolean
        get() = lire(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        set(v) { regler(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, v) }

    var isAppearanceLightNavigationBars: Boolean
        get() = lire(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(v) { regler(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, v) }
}
