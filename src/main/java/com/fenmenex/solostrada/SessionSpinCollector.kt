/*
 * Re-attaches the current session's recorder on each emission and ignores the Boolean; without a
 * session nothing happens.
 */
package com.fenmenex.solostrada

import kotlinx.coroutines.flow.FlowCollector

/** À chaque changement, on (re)branche l'enregistreur de la session en cours. */
class SessionSpinCollector(private val service: ProtoService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.session?.let { service.majEnregistreur(it) }
    }
}
