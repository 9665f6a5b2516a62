/*
 * Restarts the map when the navigation app setting changes, and keeps the current app in a shared
 * Ref.
 */
package com.fenmenex.solostrada

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** L'appli de navigation change pendant que la carte est affichée : on relance la carte
 *  avec la nouvelle appli, vers la destination connue à l'instant du changement. */
class AppliCarteCollector(
    private val service: ProtoService,
    private val appliCarte: Ref.ObjectRef<String?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val c = service.carte ?: return
        // A relaunch happens only while the map is shown, an app is already recorded, and the new
        // value is non-null and different.
        if (service.lanceur.etat.value.carte && appliCarte.element != null
            && value != null && value != appliCarte.element
        ) {
            Journal.log("Carte : appli changée, ${appliCarte.element} → $value, relance")
            c.arreter()
            // The Ref is updated before restarting, so a repeat of the same value is ignored.
            appliCarte.element = value
            service.demarrerCarte(c, value, service.lanceur.etat.value.destination)
        }
    }
}
