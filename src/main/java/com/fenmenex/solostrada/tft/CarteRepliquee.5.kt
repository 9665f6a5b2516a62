/*
 * Keeps a selection over the buttons of the followed app, read from an `IEcranSysteme` service, on
 * a screen of `largeur` × `hauteur` pixels. `relireSelection` fetches the text listing on the
 * `filSelection` thread and hands it back to the main thread. `boutonsLus` turns that listing into
 * buttons, scroll zones and a map point, and the main thread then picks the selected index and
 * redraws. Each successful read schedules the next one a second later through `suiviSelection`,
 * and `tourSelection` lets stale answers be dropped. `renvoyerIntrus` asks the service, on the
 * `envoiTouches` thread, to send foreign windows away and reports the outcome on the main thread.
 */
package com.fenmenex.solostrada.tft

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.myspin.FauxLanceur
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * `largeur` and `hauteur` bound the screen rectangle used to clip every frame, and their midpoint
 * is the fallback target when no earlier point is known.
 */
class CarteRepliquee(
    private val ctx: Context,
    private val largeur: Int,
    private val hauteur: Int
) {

    /** État de la réplique. */
    enum class Etat { ARRET, SANS_SERVEUR, DEMARRAGE, ACTIVE, ERREUR }

    /** Bouton lu sur l'écran de la moto ; genre 1 pour une poignée sans nom. */
    private class Bouton(
        val cadre: Rect,
        val nom: String,
        val point: Point,
        val genre: Int = 0
    )

    /** Défilement envoyé à l'appli, d'après lequel on replace la sélection. */
    private class Defilement(
        val code: Int,
        val nom: String,
        val cadre: Rect,
        val dx: Int,
        val dy: Int
    )

    /** La réplique tourne : les relectures arrivées après l'arrêt sont jetées. */
    @Volatile internal var actif: Boolean = false
    @Volatile private var assistant = false
    @Volatile private var bulle: Pair<String, String>? = null
    private var carteLue: Point? = null
    /**
     * Only a map selection (index -2) keeps this flag. When it is true and the buttons have moved,
     * a reread gives the selection back to the nearest button.
     */
    private var carteTouchee = false
    private var dernierPoint: Point? = null
    /**
     * Set on the main thread whenever a send-back reports at least one window returned.
     */
    private var graceApresRenvoi = false
    @Volatile private var micro = false

    /** Le serveur ne sait pas renvoyer les fenêtres étrangères : on n'essaie plus. */
    @Volatile private var renvoiRefuse = false
    /**
     * While true, a reread ignores the previous index and chooses the button nearest to
     * `dernierPoint`. Every read that gets past the early returns clears it.
     */
    private var retourEnvoye = false
    /**
     * Uptime when the app was first seen without a window, or 0 while one is visible. Together
     * with `sansFenetreVu` it delays and throttles `appliSansFenetre`.
     */
    private var sansFenetreDepuis = 0L
    private var sansFenetreRelance = 0L
    private var sansFenetreVu = 0L
    @Volatile private var selection: Selection? = null
    private var selectionLue = false
    /**
     * Becomes true only when a read fails before any read has ever succeeded.
     */
    private var selectionRefusee = false
    internal var service: IEcranSysteme? = null
    /**
     * Captured at the start of each read and compared again when the answer arrives, so a read
     * that lands after another has started is discarded.
     */
    @Volatile private var tourSelection = 0
    private val etat = MutableStateFlow(Etat.ARRET)
    internal val main = Handler(Looper.getMainLooper())
    internal val envoiTouches: ExecutorService = Executors.newSingleThreadExecutor()
    internal var appli: String = ""
    private var ligne: String = ""

    /** Rapport entre les pixels de la tête et ceux de SOLO. */
    @Volatile private var facteur = 1f

    /** Une seule relecture à la fois : les appels se jettent de partout. */
    private val filSelection: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Runs a read with `montrer` false, so it changes nothing while no selection exists.
     */
    private val suiviSelection = Runnable { service?.let { relireSelection(it) } }
    private var zonesLues: List<Zone> = emptyList()

    private fun renvoyerIntrus(raison: String, suite: ((Boolean) -> Unit)? = null) {
        val s = service
        val paquet = appli
        // When any condition blocks the send-back, `suite` is called at once with false on the
        // caller's thread, not posted.
        if (s == null || !actif || etat.value != Etat.ACTIVE || paquet.isEmpty()
            || renvoiRefuse || assistant || micro || bulle != null || FauxLanceur.tientLaCarte
        ) { suite?.invoke(false); return }
        // Fenêtres à ne pas renvoyer : l'appli suivie et SOLO.
        val gardes = paquet + "," + ctx.packageName
        envoiTouches.execute {
            val reseau = try {
                s.renvoyer(gardes) ?: ""
            } catch (e: Exception) {
                // Once any call throws, `renvoiRefuse` stays true and every later call bails out
                // at the guard above.
                renvoiRefuse = true
                Journal.log("Carte : le serveur ne sait pas renvoyer une fenêtre étrangère ($raison) : ${e.javaClass.simpleName} ${e.message}")
                ""
            }
            // Each non-blank line counts as one returned window unless it starts with `?\t`. For
            // example, "a\tx" and "?\ty" yield `revenus` = 1.
            val lignes = reseau.lineSequence().filter { it.isNotBlank() }.toList()
            var revenus = 0
            for (l in lignes) {
                // « ?\t » : simple constat, rien n'a été renvoyé.
                if (l.startsWith("?\t")) {
                    Journal.log("Carte : fenêtres étrangères, ${l.substringAfter('\t')}")
                } else {
                    revenus++
                    Journal.log("Carte : ${l.substringBefore('\t')} s'était ouvert sur l'écran de la moto ($raison), ${l.substringAfter('\t')}")
                }
            }
            // The outcome is applied on the main thread, so `sansFenetreRelance` and
            // `graceApresRenvoi` are only written there.
            main.post {
                if (revenus > 0) {
                    sansFenetreRelance = SystemClock.uptimeMillis()
                    graceApresRenvoi = true
                }
                suite?.invoke(revenus > 0)
            }
        }
    }

    /** Renvoie les fenêtres étrangères à plusieurs reprises après l'événement. */
    fun guetterIntrus(raison: String) {
        // One delayed attempt is scheduled per delay in `GUETS_INTRUS_MS`. Each attempt checks its
        // guard again when it runs.
        for (d in GUETS_INTRUS_MS) main.postDelayed({ renvoyerIntrus(raison) }, d)
    }

    private fun relireSelection(systeme: IEcranSysteme, montrer: Boolean = false, essai: Int = 1, suite: Defilement? = null) {
        // Une relecture arrivée après un tour plus récent est jetée.
        val tour = tourSelection
        // Cancelling the pending follow-up keeps at most one one-second poll scheduled, since
        // every successful read posts another.
        main.removeCallbacks(suiviSelection)
        filSelection.execute {
        val brut = try {
            // A null answer is turned into a string that does not start with "ok", so it takes the
            // failure path below.
            systeme.boutons() ?: "erreur : serveur d'avant, sans lecture des boutons"
        } catch (e: Exception) {
            "erreur : $e"
        }
        main.post {
            if (!actif || tour != tourSelection) return@post
            if (!brut.startsWith("ok")) {
                // The failure path clears the selection through `masquerSelection` and schedules
                // no further poll.
                if (!selectionLue) selectionRefusee = true
                val aussi = if (selectionRefusee) " ; les touches vont à l'appli comme avant" else ""
                Journal.log("Carte : lecture des boutons de $appli impossible (${brut.take(200)})$aussi")
                masquerSelection("lecture impossible")
                return@post
            }
            selectionLue = true
            val maintenant = SystemClock.uptimeMillis()
            val ouvertes = brut.lineSequence()
                .filter { it.startsWith("fenetre ") }
                .map { it.substringAfter('\t', "?") }
                .toList()
            // A window line with no tab maps to "?" and counts as visible.
            val visible = ouvertes.any { it == "?" || it.substringAfter(' ') == appli }
            if (visible) sansFenetreDepuis = 0
            else {
                // L'appli n'a plus de fenêtre à l'écran : on ne réagit qu'après 900 ms,
                // puis au plus toutes les six secondes.
                if (sansFenetreDepuis == 0L) sansFenetreDepuis = maintenant
                // Example: the app is first missing at 10000 ms. At 10900 the 900 ms delay has
                // passed, and `appliSansFenetre` fires if the last firing was at or before 4900.
                if (maintenant - sansFenetreDepuis >= 900 && maintenant - sansFenetreVu >= 6000) {
                    sansFenetreVu = maintenant
                    appliSansFenetre(systeme)
                }
            }
            val boutons = boutonsLus(brut)
            val avant = selection
            // Without a current selection, only a read with `montrer` set goes on to build one.
            if (avant == null && !montrer) return@post
            // Un écran tout juste ouvert peut encore être vide : on relit une fois.
            if (avant == null && boutons.isEmpty() && essai == 1) {
                main.postDelayed({
                    val service = service
                    if (service != null && actif && tour == tourSelection && selection == null) {
                        relireSelection(service, montrer = true, essai = 2)
                    }
                }, 400)
                return@post
            }
            // `boutonsLus` above has just refreshed `zonesLues` and `carteLue`.
            val zones = zonesLues; val point = carteLue
            // Les boutons ont bougé depuis la lecture d'avant.
            val autres = avant != null && (avant.boutons.size != boutons.size ||
                avant.boutons.indices.any { avant.boutons[it].cadre != boutons[it].cadre })
            val index = when {
                suite != null && avant != null && boutons.isNotEmpty() -> apresDefilement(boutons, suite)
                // La carte était sélectionnée : on y reste tant qu'aucun bouton ne doit la reprendre.
                avant != null && avant.index == -2 && !retourEnvoye ->
                    if (boutons.isNotEmpty() && (carteTouchee && autres || point == null))
                        // The map keeps the selection when no button must take it. With buttons
                        // present, it gives way if it was touched and they moved, or if no map
                        // point was read.
                        plusProche(boutons, avant.carte ?: Point(largeur / 2, hauteur / 2))
                    else if (point != null) -2 else -1
                boutons.isEmpty() -> -1
                // After a no-button selection (index -1), the nearest button is chosen only if the
                // previous read had no buttons at all.
                avant != null && !retourEnvoye && avant.index < 0 -> if (avant.boutons.isEmpty()) plusProche(boutons, dernierPoint ?: Point(largeur / 2, hauteur / 2)) else -1
                avant != null && !retourEnvoye -> {
                    // Le bouton sélectionné se retrouve par son cadre, sinon au plus proche.
                    val mort = avant.boutons[avant.index].cadre
                    val meme = boutons.indexOfFirst { it.cadre == mort }
                    if (meme >= 0) meme else plusProche(boutons, Point(mort.centerX(), mort.centerY()))
                }
                else -> plusProche(boutons, dernierPoint ?: Point(largeur / 2, hauteur / 2))
            }
            // Clearing the flag here makes a send-back affect only the first read that follows it.
            retourEnvoye = false
            if (index != -2) carteTouchee = false
            val nouvelle = Selection(boutons, index, zones, point)
            // True when the index, the button frames and the presence of a map point are all
            // unchanged. In that case `retenirPoint` and `redessiner` are skipped.
            val pareil = avant != null && avant.index == index && !autres && (avant.carte == null) == (point == null)
            selection = nouvelle
            // La liste des fenêtres n'est nommée que pour expliquer une absence de bouton.
            val pourquoi = if (boutons.isEmpty()) {
                " ; fenêtres : ${ouvertes.joinToString(", ").ifEmpty { "aucune" }}"
            } else ""
            if (avant == null) Journal.log("Carte : sélection affichée, ${boutons.size} bouton(s), sur ${nomSelection(nouvelle)}$pourquoi")
            else if (avant.index != index || (index >= 0 && avant.boutons[avant.index].cadre != boutons[index].cadre)) {
                Journal.log("Carte : l'écran de $appli a changé (${boutons.size} bouton(s)), sélection sur ${nomSelection(nouvelle)}$pourquoi")
            }
            if (!pareil) {
                retenirPoint(nouvelle)
                redessiner()
            }
            // Only the success path reaches this line, so polling stops after a failed read.
            main.postDelayed(suiviSelection, 1000)
        } }
    }

    /**
     * The first line of `brut` is the status line and is skipped. Each later line is
     * "x1,y1,x2,y2", optionally followed by a tab and a name, and may carry a "fenetre ", "barre "
     * or "defile " prefix.
     */
    private fun boutonsLus(brut: String): List<Bouton> {
        val res = mutableListOf<Bouton>()
        val rangs = mutableListOf<Int>()
        val fenetres = mutableListOf<Rect>()
        val ecran = Rect(0, 0, largeur, hauteur)
        // Boutons écartés, presque hors de l'écran ou minuscules.
        val fantomes = mutableListOf<String>()
        val zones = mutableListOf<Zone>()
        val occupes = mutableListOf<Rect>()
        // Before the loop, `ligne` is the field. Inside the loop, the loop variable shadows it,
        // and the call at the end uses `this.ligne`.
        val dpi = densite(ctx, ligne)
        // Minimum button side. At 160 dpi it is 26 px; at 40 dpi it would be 6, which is raised to
        // 8.
        val mini = (dpi * 26 / 160).coerceAtLeast(8)
        for (ligne in brut.lineSequence().drop(1)) {
            val fenetre = ligne.startsWith("fenetre ")
            val barre = ligne.startsWith("barre ")
            val defile = ligne.startsWith("defile ")
            val coords = ligne.removePrefix("fenetre ").removePrefix("barre ")
                .removePrefix("defile ").substringBefore('\t').split(',')
            val c = coords.mapNotNull { it.toIntOrNull() }
            if (c.size != 4) continue
            // Les cadres lus sont ramenés en pixels de SOLO.
            val k = facteur
            // Example: with `facteur` 2, a left edge of 100 becomes 50.
            val r = if (k == 1f) Rect(c[0], c[1], c[2], c[3])
                else Rect(Math.round(c[0] / k), Math.round(c[1] / k), Math.round(c[2] / k), Math.round(c[3] / k))
            // A button's layer rank is the index of the last window line seen before it.
            if (fenetre) { fenetres += r; continue }
            if (defile) {
                if (r.intersect(ecran)) zones += Zone(r, ligne.substringAfter('\t', ""))
                continue
            }
            var nom = ligne.substringAfter('\t', "")
            if (barre && nom.isBlank()) nom = "barre de progression"
            // Surface avant découpe par l'écran.
            val surfaceBouton = r.width().toLong() * r.height()
            // Au-delà de la moitié de l'écran, ce n'est pas un bouton.
            if (r.intersect(ecran) && r.width().toLong() * r.height() <= hauteur.toLong() * largeur / 2) {
                // Android's `Rect.intersect` clips `r` in place, so from here on `r` is the
                // on-screen part. A copy is stored because `r` is still used afterwards.
                occupes += Rect(r)
                // A button is dropped when less than half of it is visible. Example: 100×100
                // clipped to 40×100 gives 8000 < 10000.
                if (r.width().toLong() * r.height() * 2 < surfaceBouton) {
                    fantomes += "« $nom » (presque hors de l'écran)"
                    continue
                }
                if (r.width() >= mini && r.height() >= mini) {
                    if (res.none { it.cadre == r }) {
                        // Bande basse et large sans nom : une poignée.
                        val poignee = nom.isBlank() && r.height() <= dpi * 36 / 160 && r.width() >= r.height() * 4
                        // Example: at 320 dpi a nameless band at most 72 px tall and at least four
                        // times as wide as it is tall gets `genre` 1.
                        res.add(Bouton(r, nom, Point(r.centerX(), r.centerY()), if (poignee) 1 else 0))
                        // `rangs` stays parallel to `res`, because a duplicate frame adds to
                        // neither.
                        rangs += (fenetres.size - 1).coerceAtLeast(0)
                    }
                    continue
                }
                fantomes += "« $nom » (minuscule)"
            }
        }
        // `pointCarte` is only consulted when the field `ligne` is listed in `TOUCHER_LA_CARTE`.
        zonesLues = zones
        carteLue = if (this.ligne in TOUCHER_LA_CARTE) pointCarte(occupes, fenetres) else null
        // `occupes` and `fantomes` also include buttons that the loop rejected.
        return sansRecouverts(res, rangs, fenetres, fantomes)
    }

}
