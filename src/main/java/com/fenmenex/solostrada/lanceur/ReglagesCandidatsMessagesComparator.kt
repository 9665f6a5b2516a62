/*
 * Orders items by nom, lowercased with Locale.ROOT; every compared item must be a ChoixAppli, or
 * the cast throws ClassCastException.
 */
package com.fenmenex.solostrada.lanceur

import java.util.Comparator
import java.util.Locale

/** Tri des applis par nom, sans tenir compte de la casse. */
class ReglagesCandidatsMessagesComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as ChoixAppli).nom.lowercase(Locale.ROOT),
            (b as ChoixAppli).nom.lowercase(Locale.ROOT),
        )
}
