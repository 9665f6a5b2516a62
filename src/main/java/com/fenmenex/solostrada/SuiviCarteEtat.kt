/*
 * Reacts to each launcher state by deciding whether the map is shown, whether to start, stop or
 * restart it, and which navigation app drives it. The Ref holders outlive each emit call and carry
 * the previous visibility, map-open flag, destination send counter, destination and app between
 * emissions. A destination change only restarts a map that was already open at the previous
 * emission; a fresh opening or closing is handled at the end, only when the open flag actually
 * flips.
 */
package com.fenmenex.solostrada

import com.fenmenex.solostrada.lanceur.Destination
import com.fenmenex.solostrada.lanceur.EtatLanceur
import com.fenmenex.solostrada.lanceur.Tuile
import com.fenmenex.solostrada.myspin.MySpinSession
import com.fenmenex.solostrada.sources.SuiviBatterie
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Réagit à chaque état émis par le lanceur : allume ou éteint la carte
 * et la relance quand la destination change.
 */
internal class SuiviCarteEtat(
    private val session: MySpinSession,
    private val visible: Ref.BooleanRef,
    private val service: ProtoService,
    private val envoiCarte: Ref.IntRef,
    private val precedente: Ref.BooleanRef,
    private val destinationCarte: Ref.ObjectRef<Destination?>,
    private val appliCarte: Ref.ObjectRef<String?>,
) : FlowCollector<EtatLanceur> {
override suspend fun emit(etat: EtatLanceur) {
            SuiviBatterie.carteOuverte = etat.carte
            // La carte n'est active que pour l'assistant ou quand elle est
            // à l'écran sur la tuile de navigation, sans barre, sélecteur
            // ni menu de navigation par-dessus.
            val carteVisible = etat.assistant ||
                (etat.carte && etat.tuile == Tuile.NAVIGATION
                    && !etat.focusBarre && etat.selecteur == null && !etat.menuNav)
            // The session and the re-send check both use this result, so the map can stay running
            // while hidden behind a bar, selector or menu.
            session.carteActive = carteVisible
            // Quand la carte redevient visible, on renvoie la dernière image.
            if (carteVisible && !visible.element) service.carte?.renvoyerDerniere()
            visible.element = carteVisible
            // Un nouvel envoi de destination, même identique, relance la carte.
            val envoi = etat.envoiDestination != envoiCarte.element
            envoiCarte.element = etat.envoiDestination
            // Requiring precedente means a map opening in this same emission is not started twice:
            // the lower block starts it with the destination already.
            if (etat.carte && precedente.element && etat.destination != null &&
                (etat.destination != destinationCarte.element || envoi)) {
                val c = service.carte; val appli = appliCarte.element
                if (c != null && appli != null) {
                    // The counter alone can trigger a restart, so the log tells a new destination
                    // apart from the same one chosen again.
                    val quoi = if (etat.destination != destinationCarte.element)
                        "nouvelle destination" else "destination choisie de nouveau"
                    Journal.log("Carte : $quoi, ${destinationCarte.element?.libelle ?: "carte seule"} → ${etat.destination.libelle}, relance")
                    // Stored before the restart so the next emission compares against the
                    // destination now being shown.
                    destinationCarte.element = etat.destination
                    c.arreter()
                    service.demarrerCarte(c, appli, etat.destination)
                }
            }
            // While open this also records a null destination, so a later non-null one counts as
            // new; once closed the last destination is kept.
            if (etat.carte) destinationCarte.element = etat.destination
            // Only a change of the open flag goes further; repeated states with the same flag stop
            // here.
            if (etat.carte == precedente.element) return
            precedente.element = etat.carte
            // precedente is already updated, so without a map component the transition is consumed
            // and nothing is started.
            val c = service.carte ?: return
            if (etat.carte) {
                // On relit l'ordre des applis de navigation à chaque ouverture.
                service.reglages.suivreOrdreNavigation()
                val appli = service.reglages.appliNavigation.value
                if (appli == null) {
                    Journal.log("Carte : aucune appli de navigation")
                    // The re-published state keeps the map open, and since precedente is already
                    // true it returns at the flag check instead of retrying the start.
                    service.lanceur.etat.value =
                        etat.copy(menuNav = false)
                    return
                }
                appliCarte.element = appli
                service.demarrerCarte(c, appli, etat.destination)
            } else {
                appliCarte.element = null
                // Un démarrage peut être en cours : on l'annule.
                service.demarrageCarte?.cancel()
                c.arreter()
            }
    }
}
