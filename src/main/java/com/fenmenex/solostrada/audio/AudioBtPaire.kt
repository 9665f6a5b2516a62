/*
 * Builds a Pair from the Boolean and the String it is given.
 */
package com.fenmenex.solostrada.audio

/**
 * Associe l'interdiction de l'audio de la moto et le casque préféré en une paire.
 */
internal object AudioBtPaire {
    suspend operator fun invoke(interdit: Boolean, casque: String) = interdit to casque
}
