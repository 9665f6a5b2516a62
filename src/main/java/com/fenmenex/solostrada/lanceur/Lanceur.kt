/*
 * Builds the texto keyboard rows for an entry: APPELER comes first only for a message with a
 * number; dictation then one PHRASE row per phrase follow for any non-message entry and for
 * replyable messages.
 *
 * Turns joystick gestures into screen-state changes and into calls on the music, telephone and CB
 * sources. Every entry point reads the current EtatLanceur from etat, picks a handler by a fixed
 * priority (welcome screen, assistant overlay, app selector, tab bar, active call, then the
 * current tile) and writes back a modified copy. Call events (appelEntrant, appelFini) and message
 * events (messageRecu) come in from outside and change the same state. Work that must happen later
 * runs on the main-looper Handler: the end of the welcome screen, the polling that returns to the
 * map after a reply, and the return to the previous tile after a call. The owner must set the
 * callback fields and call demarrer before gestures are accepted.
 */
package com.fenmenex.solostrada.lanceur

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent

import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.sources.EntreeAppel
import com.fenmenex.solostrada.sources.EtatAppel
import com.fenmenex.solostrada.sources.EtatDictee
import com.fenmenex.solostrada.sources.GenreEntree
import com.fenmenex.solostrada.sources.Guidage
import com.fenmenex.solostrada.sources.PhaseAppel
import com.fenmenex.solostrada.sources.PhaseDictee
import com.fenmenex.solostrada.sources.SourceCb
import com.fenmenex.solostrada.sources.SourceGuidage
import com.fenmenex.solostrada.sources.SourceMusique
import com.fenmenex.solostrada.sources.SourceTelephone

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Les lignes du clavier texto d'une entrée : « Appeler » pour un message qui
 * a un numéro, puis la dictée et les phrases toutes faites, sauf pour un
 * message auquel on ne peut pas répondre.
 */
fun lignesTexto(e: EntreeAppel, phrases: List<String>): List<LigneTexto> = buildList {
    if (e.genre == GenreEntree.MESSAGE && e.appel.isNotEmpty()) add(LigneTexto(GenreLigneTexto.APPELER))
    if (e.genre != GenreEntree.MESSAGE || e.repondable) {
        add(LigneTexto(GenreLigneTexto.DICTER))
        phrases.forEach { add(LigneTexto(GenreLigneTexto.PHRASE, it)) }
    }
}

/**
 * Holds no screen of its own: all visible state lives in etat, and side effects go through the
 * sources or through the callback fields below.
 */
class Lanceur(
    private val reglages: Reglages,
    private val musique: SourceMusique,
    private val telephone: SourceTelephone,
    private val cb: SourceCb,
) {
    /**
     * Every handler reads etat.value once and writes a copy of that snapshot, so a write replaces
     * any change made to the state between the read and the write.
     */
    val etat = MutableStateFlow(EtatLanceur())

    /**
     * Runs the delayed tasks on the main looper: the end of the welcome screen, guetRetourCarte
     * and the return after a call.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Receives Android D-pad key codes whenever the map has the joystick.
     */
    var toucheCarte: ((Int) -> Unit)? = null
    /**
     * Called with the chosen Signalement only if the map is still shown and
     * reglages.signalementPossible() is true at the moment of confirmation.
     */
    var signaler: ((Signalement) -> Unit)? = null
    var fermerAssistant: (() -> Unit)? = null

    var fermerBandeauMessage: (() -> Unit)? = null

    /**
     * Holds the key of the last message whose banner was shown over the map, paired with the
     * elapsedRealtime deadline after which Ok no longer opens a reply; null when no reply from the
     * map is possible.
     */
    @Volatile private var messageFrais: Pair<String, Long>? = null

    /**
     * Receives the package name of the app that provides guidance, when navigation is stopped from
     * the menu while the map is not shown.
     */
    var arreterAppli: ((String) -> Unit)? = null

    /**
     * True while guetRetourCarte should keep polling; any exit path sets it back to false, which
     * stops the chain of reposts.
     */
    @Volatile private var retourCarte = false
    /**
     * Counts consecutive idle readings taken by guetRetourCarte; a single busy reading resets it
     * to zero.
     */
    private var reposTexto = 0

    // Revient à la carte une fois la réponse au message terminée (deux relevés au repos de suite).
    private val guetRetourCarte = object : Runnable {
        // Polls every GUET_RETOUR_CARTE_MS. It gives up as soon as the user leaves the phone tile,
        // opens the tab bar or a call exists. It switches back only after two idle readings in a
        // row, so the earliest return is about 800 ms after polling starts.
        override fun run() {
            if (!retourCarte) return
            val e = etat.value
            // Any of these means the user moved on, so there is no automatic return to the map.
            if (e.tuile != Tuile.TELEPHONE || e.focusBarre || telephone.etat.value != null) {
                retourCarte = false
                return
            }
            // Idle means no reply menu, no dictation and no pending send confirmation; while the
            // reply menu is open, the counter stays at zero.
            val repos = e.texto == null && telephone.dictee.value == null && telephone.envoi.value == null
            reposTexto = if (repos) reposTexto + 1 else 0
            // Example: the first reading is idle (1) and is reposted after 400 ms; if the second
            // reading is also idle, the count reaches 2 and the state switches.
            if (reposTexto >= 2) {
                retourCarte = false
                Journal.log("Lanceur : réponse finie, retour à la carte")
                // Only onglet and tuile change; the carte flag is kept from the snapshot.
                etat.value = e.copy(onglet = Tuile.NAVIGATION, tuile = Tuile.NAVIGATION)
            } else {
                main.postDelayed(this, GUET_RETOUR_CARTE_MS)
            }
        }
    }

    /**
     * Replaces the whole state with defaults plus accueil. While accueil is true, surGeste and
     * appelEntrant ignore their input. The posted clear copies whatever state is current after
     * ACCUEIL_MS (4000 ms), so changes made during the welcome screen are kept.
     */
    fun demarrer() {
        etat.value = EtatLanceur(accueil = true)
        main.postDelayed({ etat.value = etat.value.copy(accueil = false) }, ACCUEIL_MS)
    }

    /**
     * Closes every overlay (bar, selector, assistant, destination menu, reporting) but keeps the
     * tile, the reply menu and the call-related fields.
     */
    fun reprendre() {
        etat.value = etat.value.copy(
            accueil = false,
            focusBarre = false,
            selecteur = null,
            assistant = false,
            menuNav = false,
            signalement = null,
        )
    }

    /**
     * Mirrors into the state whether the assistant is actually displayed; fermerAssistant alone
     * does not change the flag.
     */
    fun assistantAffiche(affiche: Boolean) {
        val e = etat.value
        if (e.assistant != affiche) etat.value = e.copy(assistant = affiche)
    }

    fun surGeste(g: Geste) {
        val e = etat.value
        Journal.log("Lanceur : ${g.touche} ${g.type} (tuile ${e.tuile}, barre=${e.focusBarre}, sélecteur=${e.selecteur != null})")
        // Gestures are still logged during the welcome screen, but nothing else happens.
        if (e.accueil) return
        // The assistant overlay takes every gesture: short Ok closes it, long Down restarts the
        // assistant, and all other gestures are dropped.
        if (e.assistant) {
            if (g.type == TypeGeste.COURT && g.touche == Touche.OK) {
                Journal.log("Lanceur : ${g.touche}, assistant fermé")
                fermerAssistant?.invoke()
            } else if (g.touche == Touche.BAS && g.type == TypeGeste.LONG) {
                telephone.assistant()
            }
            return
        }

        // An open selector has priority over the tab bar, because the selector is opened from the
        // bar and the bar flag stays set underneath it.
        val sel = e.selecteur
        if (sel != null) {
            gesteSelecteur(g, sel)
            return
        }

        if (e.focusBarre) {
            gesteBarre(g, e)
            return
        }

        // Long Up enters the tab bar with the highlighted tab set to the current tile.
        if (g.touche == Touche.HAUT && g.type == TypeGeste.LONG) {
            etat.value = e.copy(focusBarre = true, onglet = e.tuile)
            return
        }

        // Call gestures apply only on the phone tile or when the call was caught on the map
        // (appelCapte); on any other tile the joystick keeps driving that tile during a call.
        val appel = telephone.etat.value
        if (appel != null && (e.tuile == Tuile.TELEPHONE || e.appelCapte)) {
            gesteAppel(g, e, appel)
            return
        }

        // Checked before the tile dispatch, so no tile handler ever sees a long Down; during a
        // call handled above, long Down toggles the microphone instead.
        if (g.touche == Touche.BAS && g.type == TypeGeste.LONG) {
            Journal.log("Lanceur : ↓ maintenu, assistant vocal (tuile ${e.tuile}${if (e.carte) ", carte" else ""})")
            telephone.assistant()
            return
        }

        when (e.tuile) {
            Tuile.NAVIGATION -> gesteNavigation(g, e)
            Tuile.MUSIQUE -> gesteMusique(g)
            Tuile.TELEPHONE -> gesteTelephone(g, e)
            Tuile.CB -> gesteCb(g)
        }
    }

    /**
     * Left and Right move the highlighted tab with wrap-around; only Ok commits it as the tile.
     */
    private fun gesteBarre(g: Geste, e: EtatLanceur) {
        val onglets = Tuile.entries
        when {
            // Adding size - 1 instead of subtracting 1 keeps the operand non-negative: with four
            // tiles, ordinal 0 gives (0 + 3) % 4 = 3.
            g.touche == Touche.GAUCHE && g.type == TypeGeste.COURT ->
                etat.value = e.copy(onglet = onglets[(e.onglet.ordinal + onglets.size - 1) % onglets.size])

            g.touche == Touche.DROITE && g.type == TypeGeste.COURT ->
                etat.value = e.copy(onglet = onglets[(e.onglet.ordinal + 1) % onglets.size])

            // Ok on Navigation while already navigating and no call exists opens the destination
            // menu over the running guidance instead of switching tiles; row 0 of that menu is the
            // running navigation.
            g.touche == Touche.OK && g.type == TypeGeste.COURT && e.onglet == Tuile.NAVIGATION &&
                e.tuile == Tuile.NAVIGATION && navigationEnCours(e) && telephone.etat.value == null -> {
                Journal.log("Lanceur : Ok sur l'onglet Navigation, menu de destinations par-dessus la navigation en cours")
                etat.value = e.copy(focusBarre = false, indexDestination = 0, menuNav = true, signalement = null)
            }

            // Committing a tab cancels any dictation and clears the reply menu, appelCapte and
            // retourApresAppel, so no automatic return follows the end of a call.
            g.touche == Touche.OK && g.type == TypeGeste.COURT -> {
                if (e.onglet == Tuile.TELEPHONE) telephone.acquitterManques()
                if (telephone.etat.value != null) {
                    val sort = if (e.onglet == Tuile.TELEPHONE) "va à l'appel" else "quitte l'appel"
                    Journal.log("Lanceur : onglet ${e.onglet} choisi pendant un appel, le joystick $sort")
                }
                telephone.annulerDictee("onglet")
                etat.value = e.copy(
                    tuile = e.onglet,
                    focusBarre = false,
                    texto = null,
                    appelCapte = false,
                    retourApresAppel = null,
                    menuNav = false,
                )
            }

            // Short Up opens the app selector for the highlighted tab; ouvrirSelecteur does
            // nothing for tabs other than Navigation and Music.
            g.touche == Touche.HAUT && g.type == TypeGeste.COURT -> {
                ouvrirSelecteur(e.onglet)
            }

            // Short Down leaves the bar without changing the tile.
            g.touche == Touche.BAS && g.type == TypeGeste.COURT ->
                etat.value = e.copy(focusBarre = false)
        }
    }

    /**
     * Builds the selector from the allowed apps and the currently chosen package. An empty list
     * opens nothing, which guarantees that gesteSelecteur never divides by zero.
     */
    private fun ouvrirSelecteur(tuile: Tuile) {
        val (applis, actuelle) = when (tuile) {
            Tuile.NAVIGATION -> reglages.applisNavigation() to reglages.appliNavigation.value
            Tuile.MUSIQUE -> reglages.applisMusique() to reglages.appliMusique.value
            else -> return
        }
        if (applis.isEmpty()) {
            Journal.log("Lanceur : aucune appli autorisée pour $tuile (à cocher sur le téléphone)")
            return
        }
        // A current package that is not in the list gives -1, which is clamped to the first app.
        val index = applis.indexOfFirst { it.paquet == actuelle }.coerceAtLeast(0)
        etat.value = etat.value.copy(selecteur = EtatSelecteur(tuile, applis, index, actuelle))
    }

    /**
     * Long Up closes the selector without choosing; other long gestures are ignored. Apps sit on
     * two columns, so lignes is n / 2 rounded up: 5 apps give 3 rows.
     */
    private fun gesteSelecteur(g: Geste, sel: EtatSelecteur) {
        if (g.touche == Touche.HAUT && g.type == TypeGeste.LONG) {
            etat.value = etat.value.copy(selecteur = null)
            return
        }
        if (g.type != TypeGeste.COURT) return
        val n = sel.applis.size
        val lignes = (n + 1) / 2
        when (g.touche) {
            // Left and Right walk the flat list with wrap-around, crossing from one row to the
            // next.
            Touche.GAUCHE -> etat.value = etat.value.copy(
                selecteur = sel.copy(index = (sel.index + n - 1) % n),
            )
            Touche.DROITE -> etat.value = etat.value.copy(
                selecteur = sel.copy(index = (sel.index + 1) % n),
            )
            Touche.HAUT -> etat.value = etat.value.copy(selecteur = sel.copy(index = ligneSelecteur(sel, lignes, n, -1)))
            Touche.BAS -> etat.value = etat.value.copy(selecteur = sel.copy(index = ligneSelecteur(sel, lignes, n, 1)))
            // Ok saves the choice, shows its tile and closes both the selector and the bar.
            Touche.OK -> {
                val choix = sel.applis[sel.index]
                var guideMasque = etat.value.guidageMasque
                when (sel.tuile) {
                    Tuile.NAVIGATION -> {
                        reglages.choisirNavigation(choix.paquet)
                        // If guidance is currently reported by another app than the one chosen
                        // (compared after Variante.paquet), that app's name is stored as masked so
                        // its guidance is ignored elsewhere; otherwise the mask is cleared. The
                        // Music branch keeps the previous mask.
                        val guide = SourceGuidage.etat.value?.appli
                        guideMasque = if (guide != null && guide != Variante.paquet(choix.paquet)) guide else null
                    }
                    Tuile.MUSIQUE -> {
                        reglages.choisirMusique(choix.paquet)
                        // Unlike Navigation, the Music branch also starts the chosen app right
                        // away.
                        musique.lancer(choix.paquet)
                    }
                    else -> {}
                }
                val masque = guideMasque?.let { " (guidage de $it masqué)" } ?: ""
                Journal.log("Lanceur : appli ${sel.tuile} = ${choix.nom}$masque")
                etat.value = etat.value.copy(
                    tuile = sel.tuile,
                    focusBarre = false,
                    selecteur = null,
                    guidageMasque = guideMasque,
                )
            }
        }
    }

    // Les applis sont rangées sur deux colonnes : change de ligne en gardant la colonne.
    private fun ligneSelecteur(sel: EtatSelecteur, lignes: Int, n: Int, decalage: Int): Int {
        // Row is index / 2 and the column is index % 2. The double modulo turns -1 into the last
        // row, and minOf clamps to the last app when the target row has no right cell. Example
        // with n = 5, lignes = 3: index 1 going up gives row 2, cell 2 * 2 + 1 = 5, clamped to 4.
        val ligne = sel.index / 2
        val cible = (((ligne + decalage) % lignes) + lignes) % lignes
        return minOf(cible * 2 + sel.index % 2, n - 1)
    }

    /**
     * Has three modes: the destination menu over a running navigation, the screen without the map
     * (guidance view or destination list), and the map itself.
     */
    private fun gesteNavigation(g: Geste, e: EtatLanceur) {
        // The menu is handled only while navigation is still running; otherwise gestures fall
        // through to the other modes.
        if (e.menuNav && navigationEnCours(e)) {
            if (g.type != TypeGeste.COURT) return
            if (e.signalement != null) gesteSignalement(g, e, e.signalement)
            else gesteDestinations(g, e, enCours = true)
            return
        }

        // Without the map, detailed guidance from an app that is not masked hides the destination
        // list, and only Ok acts, opening the map with no destination.
        if (!e.carte) {
            if (g.type != TypeGeste.COURT) return
            val guide = SourceGuidage.etat.value?.takeIf {
                it.detaille && it.appli != e.guidageMasque
            }
            if (guide != null) {
                if (g.touche == Touche.OK) {
                    etat.value = e.copy(carte = true, destination = null)
                }
                return
            }
            gesteDestinations(g, e)
            return
        }
        if (g.type != TypeGeste.COURT) return

        // Ok on the map first tries to open the reply menu for a fresh message; only when that
        // fails is it sent as D-pad centre.
        if (g.touche == Touche.OK && repondreDepuisCarte(e)) return

        // Le joystick pilote la carte comme un pavé directionnel.
        val code = when (g.touche) {
            Touche.GAUCHE -> KeyEvent.KEYCODE_DPAD_LEFT
            Touche.DROITE -> KeyEvent.KEYCODE_DPAD_RIGHT
            Touche.HAUT -> KeyEvent.KEYCODE_DPAD_UP
            Touche.BAS -> KeyEvent.KEYCODE_DPAD_DOWN
            Touche.OK -> KeyEvent.KEYCODE_DPAD_CENTER
        }
        // Does nothing if no receiver has been set.
        toucheCarte?.invoke(code)
    }

    /**
     * With enCours, row 0 is the running navigation and the stored destinations are shifted down
     * by one. n is 0 only outside a navigation with no destinations. The index is clamped because
     * the list may have shrunk since it was stored.
     */
    private fun gesteDestinations(g: Geste, e: EtatLanceur, enCours: Boolean = false) {
        val liste = reglages.destinations.value
        // Pendant une navigation, la première ligne du menu est la navigation en cours.
        val tete = if (enCours) 1 else 0
        val n = liste.size + tete
        if (n == 0) return
        val i = e.indexDestination.coerceIn(0, n - 1)
        // On row 0, Left stops navigation, Right opens reporting on its first entry, and Ok goes
        // back to the map; Up and Down fall through to the normal movement below.
        if (enCours && i == 0) when (g.touche) {
            Touche.GAUCHE -> {
                val guide = SourceGuidage.etat.value?.takeIf { it.detaille }
                Journal.log("Navigation : arrêtée depuis le menu (${e.destination?.libelle ?: guide?.nomAppli ?: "carte"})")
                // The guiding app is stopped through the callback only when the map is not shown;
                // on the map, only the state is reset.
                if (!e.carte && guide != null) arreterAppli?.invoke(guide.appli)
                etat.value = e.copy(carte = false, indexDestination = 0, destination = null, menuNav = false)
                return
            }
            Touche.DROITE -> {
                if (e.carte && reglages.signalementPossible()) {
                    etat.value = e.copy(signalement = 0)
                }
                return
            }
            Touche.OK -> { etat.value = e.copy(carte = true, menuNav = false); return }
            else -> {}
        }
        when (g.touche) {
            // Wraps around: with n = 3, Up from row 0 gives (0 + 2) % 3 = 2.
            Touche.HAUT -> etat.value = e.copy(indexDestination = (i + n - 1) % n)
            Touche.BAS -> etat.value = e.copy(indexDestination = (i + 1) % n)
            Touche.OK -> {
                // Row 0 of a running navigation maps to -1 here, and getOrNull turns that into a
                // silent return.
                val d = liste.getOrNull(i - tete) ?: return
                when (d.genre) {
                    // VOIX hands over to the voice assistant, and CARTE opens the map, keeping the
                    // current destination only during a navigation. Any other kind needs an
                    // address.
                    GenreDestination.VOIX -> {
                        Journal.log("Navigation : destination à la voix (assistant)")
                        telephone.assistant()
                    }
                    GenreDestination.CARTE -> etat.value = e.copy(
                        carte = true,
                        destination = if (enCours) e.destination else null,
                        menuNav = false,
                    )
                    else -> {
                        if (d.adresse.isBlank()) {
                            Journal.log("Navigation : ${d.libelle} sans adresse (à régler sur le téléphone)")
                            return
                        }
                        Journal.log("Navigation : itinéraire vers ${d.libelle} (${d.adresse})${if (enCours) ", à la place de la navigation en cours" else ""}")
                        // Recorded as recent before the route starts. envoiDestination is
                        // incremented so that choosing the same destination again still yields a
                        // new state.
                        reglages.ajouterRecente(d)
                        etat.value = e.copy(
                            menuNav = false, carte = true, indexDestination = 0,
                            destination = d, envoiDestination = e.envoiDestination + 1,
                        )
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Moves through Signalement.entries with wrap-around, and Left goes back to the menu. Ok
     * closes the menu before reporting, and reports only if the map is shown and reporting is
     * possible.
     */
    private fun gesteSignalement(g: Geste, e: EtatLanceur, index: Int) {
        val n = Signalement.entries.size
        when (g.touche) {
            Touche.GAUCHE -> etat.value = e.copy(signalement = null)
            Touche.HAUT -> etat.value = e.copy(signalement = (index + n - 1) % n)
            Touche.BAS -> etat.value = e.copy(signalement = (index + 1) % n)
            Touche.OK -> {
                etat.value = e.copy(menuNav = false, signalement = null)
                if (e.carte && reglages.signalementPossible()) signaler?.invoke(Signalement.entries[index])
            }
            else -> {}
        }
    }

    /**
     * Running means the map is shown, or detailed guidance comes from an app other than the masked
     * one.
     */
    private fun navigationEnCours(e: EtatLanceur) = enCours(e.carte, SourceGuidage.etat.value, e.guidageMasque)

    private fun gesteMusique(g: Geste) {
        // While a browse list is open, the joystick moves through it (Left goes back, Up and Down
        // move, Ok selects); Right and long gestures are ignored.
        if (musique.parcours.value != null) {
            if (g.type != TypeGeste.COURT) return
            when (g.touche) {
                Touche.GAUCHE -> musique.parcoursRetour()
                Touche.HAUT -> musique.parcoursDeplacer(-1)
                Touche.BAS -> musique.parcoursDeplacer(1)
                Touche.OK -> musique.parcoursOk()
                else -> {}
            }
            return
        }
        when {
            g.type == TypeGeste.COURT && g.touche == Touche.GAUCHE -> musique.gauche()
            // Right and Ok receive the chosen music app's package; Up and Down skip tracks.
            g.type == TypeGeste.COURT && g.touche == Touche.DROITE -> musique.droite(reglages.appliMusique.value)
            g.type == TypeGeste.COURT && g.touche == Touche.HAUT -> musique.precedent()
            g.type == TypeGeste.COURT && g.touche == Touche.BAS -> musique.suivant()
            g.type == TypeGeste.COURT && g.touche == Touche.OK ->
                musique.lecturePause(reglages.appliMusique.value)
        }
    }

    /**
     * Handles three modes in order: choosing a refusal text, a ringing call, and an answered call.
     */
    private fun gesteAppel(g: Geste, e: EtatLanceur, a: EtatAppel) {
        val entrant = a.phase == PhaseAppel.ENTRANT
        // The refusal menu counts only while the call is still ringing; once answered, gestures go
        // to the in-call controls even if the menu state remains.
        val t = e.texto?.takeIf { it.refus && entrant }
        if (t != null) {
            if (g.type != TypeGeste.COURT) return
            val phrases = reglages.textos.value
            // With no configured phrases, the menu just closes.
            if (phrases.isEmpty()) {
                etat.value = e.copy(texto = null)
                return
            }
            // Clamped because the phrase list may have changed since the index was stored.
            val i = t.index.coerceIn(0, phrases.size - 1)
            when (g.touche) {
                Touche.GAUCHE -> etat.value = e.copy(texto = null)
                Touche.HAUT -> etat.value = e.copy(texto = t.copy(index = (i + phrases.size - 1) % phrases.size))
                Touche.BAS -> etat.value = e.copy(texto = t.copy(index = (i + 1) % phrases.size))
                Touche.OK -> {
                    Journal.log("Lanceur : appel refusé avec le texto n°${i + 1}")
                    etat.value = e.copy(texto = null)
                    // The menu is cleared before refusing, so the state no longer shows it
                    // whatever the telephone source does next.
                    telephone.refuserAvecTexto(phrases[i])
                }
                else -> {}
            }
            return
        }

        if (entrant) {
            if (g.type != TypeGeste.COURT) return
            when (g.touche) {
                Touche.GAUCHE -> telephone.refuser()
                Touche.DROITE -> {
                    // Right opens the refusal texts only when the number is known and phrases
                    // exist. It switches to the phone tile and remembers where to return: an
                    // existing target wins, otherwise the current tile unless it is the phone
                    // tile. Example: a call caught on the map stores NAVIGATION.
                    if (a.numero.isNotEmpty() && reglages.textos.value.isNotEmpty()) {
                        etat.value = e.copy(
                            tuile = Tuile.TELEPHONE,
                            texto = EtatTexto(
                                EntreeAppel(a.nom, a.numero, GenreEntree.RECENT),
                                refus = true,
                            ),
                            appelCapte = false,
                            retourApresAppel = e.retourApresAppel ?: e.tuile.takeIf { it != Tuile.TELEPHONE },
                        )
                    }
                }
                Touche.OK -> telephone.decrocher()
                else -> {}
            }
            return
        }

        when {
            // In-call controls: short Left hangs up, Up and Down change the volume, and long Down
            // toggles the microphone.
            g.type == TypeGeste.COURT && g.touche == Touche.GAUCHE -> telephone.raccrocher()
            g.type == TypeGeste.COURT && g.touche == Touche.HAUT -> telephone.volume(true)
            g.type == TypeGeste.COURT && g.touche == Touche.BAS -> telephone.volume(false)
            g.type == TypeGeste.LONG && g.touche == Touche.BAS -> telephone.basculerMicro()
        }
    }

    /**
     * Any short gesture acknowledges missed calls. A pending send confirmation swallows the first
     * gesture to clear it. Dictation is checked before the reply menu because dictation runs while
     * texto is still set.
     */
    private fun gesteTelephone(g: Geste, e: EtatLanceur) {
        if (g.type != TypeGeste.COURT) return
        telephone.acquitterManques()
        if (telephone.envoi.value != null) {
            telephone.effacerEnvoi()
            return
        }
        telephone.dictee.value?.let { gesteDictee(g, e, it); return }
        e.texto?.let { gesteTexto(g, e, it); return }
        val liste = telephone.liste.value
        when (g.touche) {
            Touche.HAUT -> if (liste.isNotEmpty())
                // Wraps around the call list; with an empty list the cursor stays where it is.
                etat.value = e.copy(indexAppel = (e.indexAppel + liste.size - 1) % liste.size)
            Touche.BAS -> if (liste.isNotEmpty())
                etat.value = e.copy(indexAppel = (e.indexAppel + 1) % liste.size)
            // Right opens the reply menu only for non-assistant entries that produce at least one
            // line.
            Touche.DROITE -> liste.getOrNull(e.indexAppel)?.let { entree ->
                if (entree.genre != GenreEntree.ASSISTANT && lignesTexto(entree, reglages.textos.value).isNotEmpty()) {
                    etat.value = e.copy(texto = EtatTexto(entree))
                }
            }
            // Ok reads message entries aloud and calls every other kind.
            Touche.OK -> liste.getOrNull(e.indexAppel)?.let { entree ->
                if (entree.genre == GenreEntree.MESSAGE) telephone.lireMessage(entree)
                else telephone.appeler(entree)
            }
            else -> {}
        }
    }

    /**
     * Lines are rebuilt from the entry and the phrases on every gesture. A phrase needs two Oks:
     * the first asks for confirmation, and the second sends it. During confirmation only Left
     * (back) and Ok act.
     */
    private fun gesteTexto(g: Geste, e: EtatLanceur, t: EtatTexto) {
        val lignes = lignesTexto(t.entree, reglages.textos.value)
        if (lignes.isEmpty()) { etat.value = e.copy(texto = null); return }
        // Clamped because the number of lines can change between gestures.
        val i = t.index.coerceIn(0, lignes.size - 1)
        val ligne = lignes[i]
        if (t.confirmation) {
            when (g.touche) {
                Touche.GAUCHE -> etat.value = e.copy(texto = t.copy(confirmation = false))
                Touche.OK -> {
                    etat.value = e.copy(texto = null)
                    // Only PHRASE lines are sent, although the menu closes for any kind.
                    if (ligne.genre == GenreLigneTexto.PHRASE) telephone.envoyerTexto(t.entree, ligne.texte)
                }
                else -> {}
            }
            return
        }
        when (g.touche) {
            Touche.GAUCHE -> etat.value = e.copy(texto = null)
            Touche.HAUT -> etat.value = e.copy(texto = t.copy(index = (i + lignes.size - 1) % lignes.size))
            Touche.BAS -> etat.value = e.copy(texto = t.copy(index = (i + 1) % lignes.size))
            Touche.OK -> when (ligne.genre) {
                GenreLigneTexto.PHRASE -> etat.value = e.copy(texto = t.copy(index = i, confirmation = true))
                GenreLigneTexto.APPELER -> {
                    Journal.log("Lanceur : rappel de l'expéditeur du message")
                    etat.value = e.copy(texto = null)
                    // Calls back the field appel of the entry, not numero.
                    telephone.appeler(EntreeAppel(t.entree.nom, t.entree.appel, GenreEntree.RECENT))
                }
                GenreLigneTexto.DICTER -> {
                    Journal.log("Lanceur : texto dicté (dictée maison)")
                    // texto is kept, so when the dictation ends the reply menu is still there
                    // underneath.
                    telephone.dicter(t.entree)
                }
            }
            else -> {}
        }
    }

    /**
     * Maps keys by dictation phase. While preparing or listening, Ok stops listening. In review,
     * Up replays, Down dictates again, and Ok sends. After a failure, Down or Ok retries. Left
     * always cancels.
     */
    private fun gesteDictee(g: Geste, e: EtatLanceur, d: EtatDictee) {
        when (d.phase) {
            PhaseDictee.PREPARATION, PhaseDictee.ECOUTE -> when (g.touche) {
                Touche.GAUCHE -> telephone.annulerDictee()
                Touche.OK -> telephone.terminerEcoute()
                else -> {}
            }
            PhaseDictee.RELECTURE -> when (g.touche) {
                Touche.GAUCHE -> telephone.annulerDictee()
                Touche.HAUT -> telephone.relireDictee()
                Touche.BAS -> telephone.dicter(d.entree)
                // The reply menu closes only if envoyerDictee reports success; otherwise the
                // review stays on screen.
                Touche.OK -> if (telephone.envoyerDictee()) {
                    etat.value = e.copy(texto = null)
                }
                else -> {}
            }
            PhaseDictee.ECHEC -> when (g.touche) {
                Touche.GAUCHE -> telephone.annulerDictee()
                Touche.BAS, Touche.OK -> telephone.dicter(d.entree)
                else -> {}
            }
        }
    }

    /**
     * Works in three levels. When not linked, Ok offers installation, and only if nothing is
     * installed. When linked but off, Ok switches it on. When on, Ok answers a pending response or
     * toggles, Up and Down change the channel, and Left and Right change the volume. Long gestures
     * never act.
     */
    private fun gesteCb(g: Geste) {
        val e = cb.etat.value
        if (!e.relie) { if (!e.installee && g.touche == Touche.OK && g.type == TypeGeste.COURT) cb.proposerInstallation(); return }
        if (!e.allume) { if (g.touche == Touche.OK && g.type == TypeGeste.COURT) cb.allumer(); return }
        when {
            g.touche == Touche.OK && g.type == TypeGeste.COURT -> {
                val reponse = e.reponse
                if (reponse != null) cb.repondre(reponse, false) else cb.basculer()
            }
            g.touche == Touche.HAUT && g.type == TypeGeste.COURT -> cb.canalPrecedent()
            g.touche == Touche.BAS && g.type == TypeGeste.COURT -> cb.canalSuivant()
            g.touche == Touche.GAUCHE && g.type == TypeGeste.COURT -> cb.reglerVolume(-1)
            g.touche == Touche.DROITE && g.type == TypeGeste.COURT -> cb.reglerVolume(1)
        }
    }

    fun messageRecu(cle: String = "", bandeauMs: Long = 0L) {
        val e = etat.value
        if (e.texto == null && telephone.etat.value == null) {
            // Without a reply menu or a call, the call-list cursor moves to row 1.
            etat.value = e.copy(indexAppel = 1)
        }
        // Un Ok sur la carte pendant le bandeau permet de répondre à ce message.
        messageFrais = (cle.takeIf { it.isNotEmpty() && bandeauMs > 0 && e.carte && e.tuile == Tuile.NAVIGATION }
            ?.let { it to (SystemClock.elapsedRealtime() + bandeauMs) })
    }

    /**
     * True when the message with this key is listed and yields at least one reply line, the same
     * test repondreDepuisCarte applies before opening the menu.
     */
    fun reponsePossible(cle: String): Boolean {
        val entree = telephone.liste.value
            .firstOrNull { it.genre == GenreEntree.MESSAGE && it.cle == cle }
            ?: return false
        return lignesTexto(entree, reglages.textos.value).isNotEmpty()
    }

    /**
     * Returns false so that Ok reaches the map as D-pad centre whenever no fresh, listed and
     * answerable message exists. An expired entry is dropped on the way.
     */
    private fun repondreDepuisCarte(e: EtatLanceur): Boolean {
        val reponse = messageFrais ?: return false
        val cle = reponse.first
        if (SystemClock.elapsedRealtime() > reponse.second) { messageFrais = null; return false }
        val liste = telephone.liste.value
        val i = liste.indexOfFirst { it.genre == GenreEntree.MESSAGE && it.cle == cle }
        val entree = liste.getOrNull(i) ?: return false
        val lignes = lignesTexto(entree, reglages.textos.value)
        if (lignes.isEmpty()) return false
        // The cursor starts on the first line that is not a call-back, or on 0 if every line is
        // one.
        val premiereReponse = lignes.indexOfFirst { it.genre != GenreLigneTexto.APPELER }.coerceAtLeast(0)
        // Consumed here so that a second Ok on the map is not taken as another reply.
        messageFrais = null
        Journal.log("Lanceur : Ok pendant le bandeau du message, réponses pour ${entree.nom} (${entree.numero})")
        fermerBandeauMessage?.invoke()
        telephone.acquitterManques()
        etat.value = e.copy(
            tuile = Tuile.TELEPHONE,
            focusBarre = false,
            onglet = Tuile.TELEPHONE,
            indexAppel = i,
            texto = EtatTexto(entree, premiereReponse),
        )
        retourCarte = true
        reposTexto = 0
        // Removing the pending callback before posting keeps a single polling chain, even if
        // replies are opened twice in a row.
        main.removeCallbacks(guetRetourCarte)
        main.postDelayed(guetRetourCarte, GUET_RETOUR_CARTE_MS)
        return true
    }

    /**
     * Ignored during the welcome screen. On the map, the map stays visible and appelCapte routes
     * the joystick to the call. Elsewhere, the phone tile is shown, and the previous tile is
     * stored unless it was already the phone tile.
     */
    fun appelEntrant() {
        val e = etat.value
        if (e.accueil) return
        if (e.assistant) fermerAssistant?.invoke()
        if (e.tuile == Tuile.NAVIGATION && e.carte) {
            Journal.log("Lanceur : appel pendant la carte, elle reste affichée, le joystick va à l'appel")
            etat.value = e.copy(
                focusBarre = false,
                selecteur = null,
                texto = null,
                appelCapte = true,
                menuNav = false,
            )
            return
        }
        etat.value = e.copy(
            tuile = Tuile.TELEPHONE,
            focusBarre = false,
            selecteur = null,
            texto = null,
            appelCapte = false,
            retourApresAppel = e.tuile.takeIf { it != Tuile.TELEPHONE },
        )
    }

    /**
     * Drops the refusal menu but keeps a normal reply menu. A missed call puts the cursor just
     * past the messages: with nombreMessages = 2, indexAppel becomes 3. It returns to the stored
     * tile only if the user is still on the phone tile.
     */
    fun appelFini(manque: Boolean, nom: String = "") {
        val e = etat.value
        val retour = e.retourApresAppel
        val texto = e.texto?.takeUnless { it.refus }
        etat.value = e.copy(
            retourApresAppel = null,
            indexAppel = if (manque) telephone.nombreMessages + 1 else e.indexAppel,
            texto = texto,
            appelCapte = false,
        )
        if (retour != null && e.tuile == Tuile.TELEPHONE) {
            // Re-checks the state when it runs, so a new call, an open reply menu or the tab bar
            // cancels the return.
            val revenir = Runnable {
                val x = etat.value
                if (x.tuile == Tuile.TELEPHONE && !x.focusBarre && x.texto == null && telephone.etat.value == null) {
                    etat.value = x.copy(tuile = retour)
                }
            }
            // Laisse le temps de voir la confirmation d'envoi du texto avant de revenir.
            if (telephone.envoi.value != null) main.postDelayed(revenir, RETOUR_APRES_TEXTO_MS) else revenir.run()
        }
    }

    companion object {
        const val ACCUEIL_MARQUE_MS = 2000L
        const val ACCUEIL_MS = 4000L
        const val GUET_RETOUR_CARTE_MS = 400L
        const val RETOUR_APRES_TEXTO_MS = 5000L

        /**
         * && binds tighter than ||, so the map alone means running. Example: no map and detailed
         * guidance from the masked app gives false.
         */
        fun enCours(carte: Boolean, guide: Guidage?, masque: String?): Boolean =
            carte || guide != null && guide.detaille && guide.appli != masque
    }
}
