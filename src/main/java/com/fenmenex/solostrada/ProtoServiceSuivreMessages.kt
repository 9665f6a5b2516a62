/*
 * Collects the message source for as long as the caller runs, giving the collector an empty set of
 * known keys to start from.
 */
package com.fenmenex.solostrada

import com.fenmenex.solostrada.sources.SourceMessages
import kotlin.jvm.internal.Ref

internal suspend fun ProtoService.suivreMessages(
    source: SourceMessages,
) {
        // Les clés déjà vues servent à repérer les messages nouveaux.
        val connus = Ref.ObjectRef<Set<String>?>()
        connus.element = emptySet()
        source.recus.collect(ConnusCollecteur(this, connus))
    }
