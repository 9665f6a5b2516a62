/*
 * Same nom ordering, lowercased with Locale.ROOT; any element that is not a ChoixAppli makes the
 * cast throw ClassCastException.
 */
package com.fenmenex.solostrada.lanceur

import java.util.Comparator
import java.util.Locale

/** Tri des applis par nom, sans tenir compte de la casse. */
class ReglagesListerComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as ChoixAppli).nom.lowercase(Locale.ROOT),
            (b as ChoixAppli).nom.lowercase(Locale.ROOT),
        )
}
