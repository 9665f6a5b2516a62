/*
 * Collects Boolean and String pairs and calls audio.appliquer() once for each pair, whatever the
 * pair holds.
 */
package com.fenmenex.solostrada.audio

import kotlinx.coroutines.flow.FlowCollector

// Applique les réglages du son à chaque nouvelle paire reçue.
internal class AudioBtAppliqueur(private val audio: AudioBt) :
    FlowCollector<Pair<Boolean, String>> {
    override suspend fun emit(value: Pair<Boolean, String>) {
        audio.appliquer()
    }
}
