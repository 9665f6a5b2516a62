/*
 * Binds each major tile to the string resource id used as its label.
 */
package com.fenmenex.solostrada.lanceur

import com.fenmenex.solostrada.R

/** Les quatre tuiles majeures. */
enum class Tuile(val libelle: Int) {
    NAVIGATION(R.string.tuile_navigation),
    MUSIQUE(R.string.tuile_musique),
    TELEPHONE(R.string.tuile_telephone),
    CB(R.string.tuile_cb),
}
