/*
 * Builds a Pair from the Boolean and the String it is given.
 */
package com.fenmenex.solostrada.audio

/**
 * Associe l'état `actif` et la chaîne reçue en une paire.
 */
internal object AudioBtPaire {
    suspend operator fun invoke(actif: Boolean, appel: String) = actif to appel
}
