/*
 * Describes report kinds by type code, label resource and symbol, with lien built from the type.
 * possible allows reports only for one hardcoded package whose installed versionName reaches
 * VERSION_MIN.
 */
package com.fenmenex.solostrada.lanceur

import android.content.pm.PackageManager
import com.fenmenex.solostrada.R

/**
 * Types de signalement transmis par lien. Un signalement exige non seulement la
 * presence de l'appli mais une version suffisante.
 */
enum class Signalement(val type: String, val libelle: Int, val symbole: String) {
    POLICE("police", R.string.signal_police, "◉"),
    ACCIDENT("accident", R.string.signal_accident, "✕"),
    ATTENTION("attention", R.string.signal_attention, "!"),
    GLISSANT("glissant", R.string.signal_glissant, "≈");

    val lien get() = "vroom://report?type=$type"

    companion object {
        /** Version minimale acceptant les signalements. */
        private val VERSION_MIN = listOf(2, 3, 9)

        fun possible(pm: PackageManager, paquet: String?): Boolean {
            if (paquet != "com.roadpartners.vroom") return false
            // A failed lookup, such as the package not being installed, or a null versionName,
            // yields false.
            val version = runCatching { pm.getPackageInfo(paquet, 0).versionName }.getOrNull()
                ?: return false
            return version.auMoins(VERSION_MIN)
        }

        private fun String.auMoins(min: List<Int>): Boolean {
            val actuel = split('.').map {
                it.takeWhile(Char::isDigit).toIntOrNull() ?: 0
            }
            for (i in min.indices) {
                val a = actuel.getOrElse(i) { 0 }
                // The first part that differs decides. Each part keeps only its leading digits,
                // and missing parts count as 0: "2.3.10-beta" gives [2,3,10] and passes at 10 > 9,
                // while "2.3" fails at 0 < 9.
                if (a != min[i]) return a > min[i]
            }
            return true
        }
    }
}
