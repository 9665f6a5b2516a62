/*
 * Clears the launcher's guidance mask once guidance stops or moves to an app other than the masked
 * one.
 */
package com.fenmenex.solostrada

import com.fenmenex.solostrada.sources.Guidage

import kotlinx.coroutines.flow.FlowCollector

/** Le guidage s'éteint ou change d'appli : on lève le masquage du guidage. */
class GuidageCollector(private val service: ProtoService) : FlowCollector<Guidage?> {
    override suspend fun emit(value: Guidage?) {
        val e = service.lanceur.etat.value
        // A null guidance gives a null app, which never equals a non-null mask.
        if (e.guidageMasque != null && value?.appli != e.guidageMasque)
            service.lanceur.etat.value = e.copy(guidageMasque = null)
    }
}
