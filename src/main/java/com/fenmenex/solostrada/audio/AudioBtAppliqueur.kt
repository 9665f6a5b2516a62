/*
 * Collects Boolean and String pairs and calls bt.appliquer() once for each pair, whatever the pair
 * holds.
 */
package com.fenmenex.solostrada.audio

import kotlinx.coroutines.flow.FlowCollector

// Applique l'écoute à chaque nouvelle paire reçue.
internal class AudioBtAppliqueur(private val bt: AudioBt) :
    FlowCollector<Pair<Boolean, String>> {
    override suspend fun emit(value: Pair<Boolean, String>) {
        bt.appliquer()
    }
}
