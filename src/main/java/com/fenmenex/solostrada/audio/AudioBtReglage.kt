/*
 * Collects Boolean values. For each one, it posts a reset of the abandoned flag and the drop
 * counter through audio.bt, and ends the current cut when the value is false.
 */
package com.fenmenex.solostrada.audio

import kotlinx.coroutines.flow.FlowCollector

internal class AudioBtReglage(private val audio: AudioBt) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        audio.bt.post {
            // On repart de zéro : rien d'abandonné, aucune chute comptée.
            audio.coupureAbandonnee = false
            audio.chutesApresCoupure = 0

            // Réglage coupé : la coupure en cours prend fin.
            if (!value) audio.finirCoupure("réglage coupé")
        }
    }
}
