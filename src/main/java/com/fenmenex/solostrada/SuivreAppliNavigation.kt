/*
 * Collects the navigation app setting into an AppliCarteCollector, which gets the same Ref this
 * object was built with.
 */
package com.fenmenex.solostrada

import kotlin.jvm.internal.Ref

/** L'appli de navigation change pendant que la carte est affichée : on relance la carte
 *  avec la nouvelle appli. */
class SuivreAppliNavigation(
    private val service: ProtoService,
    private val appliCarte: Ref.ObjectRef<String?>,
) {
    suspend fun suivre(): Nothing =
        service.reglages.appliNavigation.collect(AppliCarteCollector(service, appliCarte))
}
