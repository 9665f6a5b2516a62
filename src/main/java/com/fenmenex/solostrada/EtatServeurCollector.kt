/*
 * Refreshes the service notification on every server state emission, null included; the emitted
 * state itself is never read.
 */
package com.fenmenex.solostrada

import com.fenmenex.solostrada.serveur.ServeurMaison

import kotlinx.coroutines.flow.FlowCollector

/** Le serveur change d'état : on réactualise la notification. */
class EtatServeurCollector(private val service: ProtoService) : FlowCollector<ServeurMaison.Etat?> {
    override suspend fun emit(value: ServeurMaison.Etat?) {
        service.rafraichirNotification()
    }
}
