/*
 * Copies each emitted value onto the map's retourS; values are dropped while carte is null.
 */
package com.fenmenex.solostrada

import kotlinx.coroutines.flow.FlowCollector

/** La valeur de retour change : on la reporte à la réplique. */
class RetourSCollector(private val service: ProtoService) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        service.carte?.retourS = value
    }
}
