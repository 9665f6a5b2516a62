/*
 * Copies each emitted quality onto the map's qualite; values are dropped while carte is null.
 */
package com.fenmenex.solostrada

import kotlinx.coroutines.flow.FlowCollector

/** La qualité change : on la reporte à la réplique. */
class QualiteCollector(private val service: ProtoService) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        service.carte?.qualite = value
    }
}
