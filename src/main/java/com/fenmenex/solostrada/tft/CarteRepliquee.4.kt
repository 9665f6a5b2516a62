/*
 * Drives a highlight over buttons read from the mirrored screen, steered by D-pad keys from the
 * steering wheel. Arrows either move the highlight to a neighbouring button or, when the
 * highlighted button sits in a scrollable zone, swipe that zone and re-read the selection. Ok taps
 * the highlighted point or the map point, or sends key code 4 for the « Retour » pill. Selection
 * state is changed on the main handler, while swipes, taps and window lookups run on the executors
 * and post their results back to main. tourSelection is bumped whenever the selection is cleared,
 * so delayed work that captured an older value is dropped.
 */
package com.fenmenex.solostrada.tft

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.KeyEvent
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.myspin.FauxLanceur
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.flow.MutableStateFlow

class CarteRepliquee {

    enum class Etat { ARRET, SANS_SERVEUR, DEMARRAGE, ACTIVE, ERREUR }

    @Volatile private var actif = false
    @Volatile private var ailleurs = false
    private var carteTouchee = false
    private var dernierPoint: Point? = null
    private var ecransRefaits = 0
    /**
     * Only picks the wording of the log when Ok is ignored during the grace period; it is set back
     * to false when the screen is rebuilt.
     */
    private var graceApresRenvoi = false
    @Volatile private var muette = false
    private var retourEnvoye = false
    /**
     * Uptime at which the app was seen without a window on our screen; 0 means it has not lost its
     * window.
     */
    private var sansFenetreDepuis = 0L
    /**
     * Uptime of the last relaunch or screen rebuild; for 4000 ms after it, Ok touches nothing.
     */
    private var sansFenetreRelance = 0L
    private var sansFenetreVu = 0L
    private var sansTache = 0
    @Volatile private var selection: Selection? = null
    private var selectionRefusee = false
    private var service: IEcranSysteme? = null
    private var tampon: Bitmap? = null
    /**
     * Counter bumped by every masquerSelection call. A swipe, tap or re-read posted with an older
     * value is abandoned.
     */
    @Volatile private var tourSelection = 0
    private val largeur: Int
    private val etat: MutableStateFlow<Etat>
    private val main: Handler
    private val filLecture: HandlerThread
    private val envoiTouches: ExecutorService
    private var appli: String
    private var ligne: String

    // Facteur écran réel / image de la carte.
    @Volatile private var facteur: Float
    @Volatile private var idEcran: Int
    private val verifAilleurs: Runnable
    private val pinceauTextePastille: Paint
    private val filSelection: ExecutorService

    /**
     * Ten-second silence timer, re-armed on each handled key.
     */
    private val finSelection = Runnable {
        if (selection != null || carteTouchee) masquerSelection("silence du volant")
    }

    private val suiviSelection: Runnable

    /**
     * Pill centred horizontally: the text width plus 24 px of padding, from y 4 to 34. For
     * example, text 76 px wide on a 800 px image gives l = 100, so the pill spans x 350 to 450.
     * With LazyThreadSafetyMode.NONE there is no locking, so it must only be read from one thread.
     */
    private val cadreRetour by lazy(LazyThreadSafetyMode.NONE) {
        val l = pinceauTextePastille.measureText(texteRetour) + 24f
        RectF((largeur - l) / 2f, 4f, (largeur + l) / 2f, 34f)
    }

    // Pastille de la carte, collée à droite de celle du retour.
    private val cadreCarte by lazy(LazyThreadSafetyMode.NONE) {
        val l = pinceauTextePastille.measureText(texteCarte) + 24f
        RectF(cadreRetour.right + 6f, 4f, cadreRetour.right + 6f + l, 34f)
    }

    // Les boutons lus sur l'écran, pour la sélection au clavier du volant.
    private class Bouton(val cadre: Rect, val nom: String, val point: Point, val genre: Int = 0)

    // Défilement tenté depuis la sélection, mémorisé pour suivre le bouton encadré après la
    // relecture. Le nom sert à recoller sur le bon bouton, le cadre et le déplacement aident à
    // choisir entre deux homonymes.
    private class Defilement(val code: Int, val nom: String, val cadre: Rect, val dx: Int, val dy: Int)

    /**
     * Re-sends the current buffer on the reading thread so that a change of highlight shows up.
     * Nothing is sent when the mirror is inactive or has no image yet, and failures from envoyer
     * are swallowed.
     */
    private fun redessiner() {
        Handler(filLecture.looper).post {
            if (!actif) return@post
            tampon?.let { image -> runCatching { envoyer(image) } }
        }
    }

    private fun masquerSelection(raison: String?) {
        // Incremented even when nothing is selected, so pending work from before is always
        // invalidated.
        tourSelection++
        main.removeCallbacks(finSelection)
        main.removeCallbacks(suiviSelection)
        carteTouchee = false
        // Nothing was shown, so there is no log and no redraw.
        if (selection == null) return
        selection = null
        raison?.let { Journal.log("Carte : sélection effacée ($it)") }
        redessiner()
    }

    /**
     * Returns false only when selection is refused or the line is not in selection mode, which
     * leaves the key to the caller; every other key is consumed.
     */
    private fun toucheSelection(s: IEcranSysteme, code: Int): Boolean {
        if (selectionRefusee || !Companion.parSelection(ligne)) return false
        main.removeCallbacks(finSelection)
        main.postDelayed(finSelection, 10_000)
        val sel = selection ?: run {
            // Rien d'encadré : Ok ne touche rien, une flèche relit la sélection.
            if (code == KeyEvent.KEYCODE_DPAD_CENTER) Journal.log("Carte : Ok sans rien d'encadré, rien n'est touché (une flèche montre la sélection)") else relireSelection(s, true)
            return true
        }
        when (code) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                carteTouchee = false
                // The target may be null (nothing in that direction) or negative (a pill rather
                // than a button).
                val vers = voisin(sel, code)
                // Scrolling takes precedence over moving when a zone qualifies.
                val zone = zoneADefiler(sel, code, vers)
                when {
                    zone != null -> defiler(s, sel, code, zone)
                    vers == null -> Journal.log("Carte : sélection, rien dans cette direction")
                    else -> {
                        val nouvelle = sel.sur(vers)
                        selection = nouvelle
                        retenirPoint(nouvelle)
                        Journal.log("Carte : sélection sur ${nomSelection(nouvelle)}")
                        redessiner()
                    }
                }
            }
            // Keys other than arrows and Ok are still consumed, but do nothing.
            KeyEvent.KEYCODE_DPAD_CENTER -> activerSelection(s, sel)
        }
        return true
    }

    // La plus petite zone déroulante qui contient le bouton encadré et défile dans ce sens, sauf si
    // le voisin visé s'y trouve déjà.
    private fun zoneADefiler(sel: Selection, code: Int, vers: Int?): Zone? {
        val b = sel.boutons.getOrNull(sel.index) ?: return null
        val vertical = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
        return sel.zones
            .filter {
                // The zone must contain the button's centre, allow this direction, and be at least
                // 40 px along the scroll axis.
                it.cadre.contains(b.cadre.centerX(), b.cadre.centerY()) && it.peut(code) &&
                        (if (vertical) it.cadre.height() else it.cadre.width()) >= 40
            }
            .minByOrNull { it.cadre.width().toLong() * it.cadre.height() }
            ?.takeIf { zone ->
                vers == null || vers < 0 || sel.boutons[vers].cadre.let { !zone.cadre.contains(it.centerX(), it.centerY()) }
            }
    }

    // Glisse d'une demi-zone au milieu de la zone, puis relit la sélection pour suivre le bouton.
    private fun defiler(s: IEcranSysteme, sel: Selection, code: Int, zone: Zone) {
        val b = sel.boutons[sel.index]
        val z = zone.cadre
        var signe = 1
        val vertical = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
        // The swipe covers half the zone along its axis, centred on the zone's middle.
        val pas = ((if (vertical) z.height() else z.width()) * 0.5f).toInt()
        when (code) {
            // For down and right the finger moves the opposite way, so the content comes from
            // below or from the right.
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> signe = -1
        }
        val x1: Int
        val y1: Int
        val x2: Int
        val y2: Int
        if (vertical) {
            // The swipe stays in line with the button, clamped 4 px inside the zone. For example,
            // a zone from y 100 to 500 pressed DOWN gives pas 200 and signe -1, so y goes from 400
            // to 200.
            x1 = b.cadre.centerX().coerceIn(z.left + 4, z.right - 4)
            x2 = x1
            y1 = z.centerY() - signe * pas / 2
            y2 = signe * pas + y1
        } else {
            y1 = b.cadre.centerY().coerceIn(z.top + 4, z.bottom - 4)
            y2 = y1
            x1 = z.centerX() - signe * pas / 2
            x2 = x1 + signe * pas
        }
        val sens = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> "le haut"
            KeyEvent.KEYCODE_DPAD_DOWN -> "le bas"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "la droite"
            else -> "la gauche"
        }
        // dx and dy are the finger's displacement, such as (0, -200), used to predict where the
        // highlighted button moves.
        val suite = Defilement(code, b.nom, b.cadre, x2 - x1, y2 - y1)
        val nom = nomSelection(sel)
        val tour = tourSelection
        main.removeCallbacks(suiviSelection)
        filSelection.execute {
            val r = try {
                // Coordinates are scaled by facteur to the real screen. A null result is logged as
                // a server without swipe support.
                s.glisser(x1 * facteur, y1 * facteur, x2 * facteur, y2 * facteur, 260) ?: "serveur d'avant, sans glissé"
            } catch (e: Exception) {
                e.toString()
            }
            Journal.log("Carte : sélection, défilement vers $sens de ${z.toShortString()} (${zone.sens}) depuis $nom : $r")
            // Re-reads only if the service is still set, a selection still exists and it was not
            // cleared since.
            main.postDelayed({
                val service = service
                if (service != null && selection != null && tour == tourSelection) {
                    relireSelection(service, defilement = suite)
                }
            }, 450)
        }
    }

    // Après un défilement : le bouton du même nom le plus près de sa place attendue, puis son voisin
    // dans le sens du défilement ; sans nom retrouvé, le bouton le plus proche de cette place.
    private fun apresDefilement(boutons: List<Bouton>, d: Defilement): Int {
        fun ecart(attendu: Point, i: Int): Long {
            val c = boutons[i].cadre
            val dx = (c.centerX() - attendu.x).toLong()
            val dy = (c.centerY() - attendu.y).toLong()
            return dx * dx + dy * dy
        }
        // Expected place is the old centre plus the displacement, for example (200, 400) + (0,
        // -200) gives (200, 200).
        val attendu = Point(d.cadre.centerX() + d.dx, d.cadre.centerY() + d.dy)
        val meme = if (d.nom.isBlank()) null else boutons
            .indices
            .filter { boutons[it].nom == d.nom }
            .minByOrNull { ecart(attendu, it) }
        if (meme != null) {
            // Moves one step past the same-named button in the scroll direction, so one key press
            // advances one item. A missing or negative neighbour stays on that button.
            return voisin(Selection(boutons, meme), d.code)?.takeIf { it >= 0 } ?: meme
        }
        return plusProche(boutons, attendu)
    }

    private fun nomSelection(sel: Selection) = when {
        // Index -2 is the map pill with its point; any other negative index is the « Retour »
        // pill.
        sel.index == -2 -> "« Carte » (${sel.carte?.x},${sel.carte?.y})"
        sel.index < 0 -> "« Retour »"
        else -> sel.boutons[sel.index].let {
            "« ${it.nom.ifBlank { "sans nom" }} » (${it.cadre.toShortString()}${if (it.genre == 1) ", poignée" else if (it.genre == 2) ", contenant" else ""})"
        }
    }

    private fun retenirPoint(sel: Selection) {
        // Pills have no button to remember, so dernierPoint keeps its previous value.
        if (sel.index >= 0) {
            val cadre = sel.boutons[sel.index].cadre
            dernierPoint = Point(cadre.centerX(), cadre.centerY())
        }
    }

    private fun activerSelection(s: IEcranSysteme, sel: Selection) {
        val nom = nomSelection(sel)
        val surCarte = sel.index == -2
        // A pill index makes getOrNull return null, so a null point without surCarte means «
        // Retour ».
        val cadre = if (surCarte) sel.carte else sel.boutons.getOrNull(sel.index)?.point
        val tour = tourSelection
        val demande = SystemClock.uptimeMillis()
        // L'appli vient d'être relancée ou de reprendre l'écran : Ok ne touche rien.
        if (demande - sansFenetreRelance < 4000L) {
            Journal.log("Carte : sélection, Ok sur $nom : $appli vient ${if (graceApresRenvoi) "de reprendre l'écran à une fenêtre étrangère" else "d'être relancée"}, rien n'est touché")
            return
        }
        // « Retour » while the app has lost its window: first find where the app went, and only
        // send the key if nothing else was done.
        if (cadre == null && !surCarte && sansFenetreDepuis != 0L) {
            sansFenetreVu = demande
            appliSansFenetre(s) { envoyerOk(s, nom, cadre, surCarte, tour, demande) }
            return
        }
        envoyerOk(s, nom, cadre, surCarte, tour, demande)
    }

    // Touche le point choisi, ou envoie la touche directe 4 pour le retour, sauf si la sélection
    // a changé ou si l'appui arrive plus de deux secondes après la demande.
    private fun envoyerOk(s: IEcranSysteme, nom: String, cadre: Point?, surCarte: Boolean, tour: Int, demande: Long) {
        filSelection.execute {
            val retard = SystemClock.uptimeMillis() - demande
            // The tap is dropped if the selection was cleared meanwhile or if more than 2000 ms
            // passed since the key.
            if (tour == tourSelection && retard <= 2000L) {
                val r = try {
                    if (cadre != null) {
                        s.toucher(cadre.x * facteur, cadre.y * facteur) ?: "serveur d'avant, sans toucher"
                    } else if (surCarte) {
                        "rien à toucher"
                    } else {
                        s.toucheDirecte(4) ?: "serveur d'avant, sans touche directe"
                    }
                } catch (e: Exception) {
                    e.toString()
                }
                Journal.log("Carte : sélection, Ok sur $nom : $r")
                // Flags are written on the main thread, where the selection state is changed.
                if (cadre == null && !surCarte) main.post { retourEnvoye = true }
                if (surCarte) main.post { carteTouchee = true }
                // This re-read does not check tourSelection; it only needs a service and a
                // selection.
                main.postDelayed({
                    val service = service
                    if (service != null && selection != null) relireSelection(service)
                }, 450)
            } else {
                // retard / 100 / 10.0 truncates to tenths, for example 2345 ms gives 2.3 s.
                Journal.log("Carte : sélection, Ok sur $nom abandonné (${if (tour != tourSelection) "sélection effacée depuis" else "en retard de ${retard / 100 / 10.0} s"})")
            }
        }
    }

    // L'appli n'a plus de fenêtre sur notre écran : cherche où elle est passée et réagit ; sinon
    // est appelé quand il n'y a rien d'autre à faire.
    private fun appliSansFenetre(s: IEcranSysteme, sinon: (() -> Unit)? = null) {
        // Outside these conditions sinon runs immediately, with no lookup.
        if (actif && etat.value == Etat.ACTIVE && !ailleurs && !FauxLanceur.tientLaCarte) {
            val paquet = appli
            val depuis = if (sansFenetreDepuis != 0L) SystemClock.uptimeMillis() - sansFenetreDepuis else 0L
            envoiTouches.execute {
                val ou = try {
                    // Looked up off the main thread. On failure the error is logged and sinon
                    // never runs.
                    s.ecranDe(paquet)
                } catch (e: Exception) {
                    Journal.erreur("Carte : où est $paquet", e)
                    return@execute
                }
                main.post {
                    // Ignored if the mirror stopped or another app took over during the lookup.
                    if (actif && paquet == appli) {
                        Journal.log("Carte : aucune fenêtre de $paquet sur notre écran depuis ${depuis / 100 / 10.0} s, elle ${if (ou < 0) "n'a plus de tâche" else "est sur l'écran $ou"}${if (muette) ", image figée" else ""}")
                        // No task left: stop verifAilleurs and start the no-task tracking; sinon
                        // is not run.
                        if (ou < 0) {
                            main.removeCallbacks(verifAilleurs)
                            sansTache = 1
                            suivreSansTache(s, paquet)
                        } else if (ou == idEcran) {
                            renvoyerIntrus("aucune fenêtre de $paquet") { renvoye ->
                                if (actif && paquet == appli && !renvoye) {
                                    // Rebuild only when the image has been frozen for at least 900
                                    // ms and fewer than three rebuilds were done. Setting
                                    // sansFenetreRelance opens the 4 s window in which Ok does
                                    // nothing.
                                    if (muette && depuis >= 900L && ecransRefaits < 3) {
                                        sansFenetreRelance = SystemClock.uptimeMillis()
                                        graceApresRenvoi = false
                                        refaireEcran(s, "$paquet n'a plus de fenêtre sur l'écran $ou, image figée")
                                    } else {
                                        sinon?.invoke()
                                    }
                                }
                            }
                        } else {
                            sinon?.invoke()
                        }
                    }
                }
            }
            return
        }
        sinon?.invoke()
    }
}
