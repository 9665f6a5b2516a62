/*
 * Hands each received message list to the phone, flagging whether any key was missing from the
 * previous list.
 */
package com.fenmenex.solostrada

import com.fenmenex.solostrada.sources.MessageRecu
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ConnusCollecteur(
    private val service: ProtoService,
    private val connus: Ref.ObjectRef<Set<String>?>,
) : FlowCollector<List<MessageRecu>> {
override suspend fun emit(recus: List<MessageRecu>) {
        val cles = recus.map { it.cle }.toSet()
        // connus must be set before the first list; it starts empty, so any first message counts
        // as new.
        service.telephone.poserMessages(recus, cles.any { it !in connus.element!! })
        // Replaced, not merged: a key that disappears and comes back counts as new again.
        connus.element = cles
    }
}
