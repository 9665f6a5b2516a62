/*
 * Turns what is on screen into targets for key navigation and draws the current target.
 * sansRecouverts keeps the buttons whose centre is not hidden by a window or a larger button and
 * marks handles and containers. pointCarte picks a free spot of the view for the map entry. voisin
 * moves the selection with the arrow keys across the buttons, the back pill (-1) and the map pill
 * (-2). dessinerSelection then outlines the chosen element, and toucheEmbarquee passes keys on to
 * FauxLanceur when it is in service.
 */
package com.fenmenex.solostrada.tft

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.view.KeyEvent
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.myspin.FauxLanceur
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CarteRepliquee(contexte: Context) {

    // Bouton à désigner : rectangle (coordonnées écran), nom, point visé, et genre de cadre
    // (0 : normal, 1 : poignée, avec sa marque, 2 : contient d'autres boutons, en pointillés)
    private class Bouton(val cadre: Rect, val nom: String, val point: Point,
                         val genre: Int = 0)

    // Choisit un point libre de la vue : la case la plus éloignée des cases occupées et des
    // bords, ou null si moins de la moitié des cases sont libres
    private fun pointCarte(occupes: List<Rect>, fenetres: List<Rect>): Point?
    {
        /**
         * The view is split into 24 × 8 = 192 cells, so at least 96 free cells are needed.
         */
        val nx = 24
        val ny = 8
        /**
         * Every window but the last counts as lying over the view.
         */
        val dessus = fenetres.dropLast(1)
        // On ne teste que le centre de chaque case
        val libre = Array(ny) { j -> BooleanArray(nx) { i ->
            val x = abscisse(nx, i)
            val y = ordonnee(ny, j)
            !occupes.any { it.contains(x, y) } && !dessus.any { it.contains(x, y) }
        } }
        /**
         * The check uses the free cells only, not the pixel area.
         */
        if (libre.sumOf { rangee -> rangee.count { it } } < 0.5f * nx * ny) return null
        var meilleur: Point? = null
        var note = -1f
        for (j in 0 until ny)
            for (i in 0 until nx) {
                if (!libre[j][i]) continue
                // Distance de Tchebychev aux bords et aux cases occupées
                var dist = min(min(i + 1, nx - i), min(j + 1, ny - j))
                for (k in 0 until ny)
                    for (l in 0 until nx)
                        if (!libre[k][l]) dist = min(dist, max(abs(l - i), abs(k - j)))
                // À égalité, la case la plus centrée de la vue
                val s = dist - 0.001f * (abs(abscisse(nx, i) - largeur / 2) +
                                         abs(ordonnee(ny, j) - hauteur / 2))
                // The comparison is strict, so on an exact tie the first cell in row order wins.
                if (s > note) {
                    note = s
                    meilleur = Point(abscisse(nx, i), ordonnee(ny, j))
                }
            }
        return meilleur
    }

    /**
     * This is the pixel centre of column i. With largeur = 960 and nx = 24, i = 0 gives 20 and i =
     * 23 gives 940.
     */
    private fun abscisse(nx: Int, i: Int) = ((i + 0.5f) * largeur / nx).toInt()

    private fun ordonnee(ny: Int, j: Int) = ((j + 0.5f) * hauteur / ny).toInt()

    /**
     * lus and rangs are parallel lists. rangs[i] is the window rank of button i, and windows with
     * a lower index in fenetres lie on top. The fantomes entries are only added to the log.
     */
    private fun sansRecouverts(lus: List<Bouton>, rangs: List<Int>, fenetres: List<Rect>,
                               fantomes: List<String> = emptyList()): List<Bouton>
    {
        val gardes = mutableListOf<Bouton>()
        val ecartes = mutableListOf<String>()
        ecartes += fantomes
        for (i in lus.indices)
        {
            val r = lus[i].cadre
            val cx = r.centerX()
            val cy = r.centerY()
            // Centre couvert par une fenêtre d'un rang inférieur
            val sousFenetre = (0 until rangs[i]).any { fenetres[it].contains(cx, cy) }
            if (sousFenetre)
            {
                ecartes += "« ${lus[i].nom} » (sous une autre fenêtre)"
                continue
            }
            // Centre couvert par un bouton de même rang au moins quatre fois plus grand,
            // sans que l'un contienne l'autre
            val dessous = lus.indices.firstOrNull { j -> j != i &&
                    rangs[j] == rangs[i] && lus[j].cadre.contains(cx, cy) &&
                    part(r, lus[j].cadre) < 0.85f && part(lus[j].cadre, r) < 0.85f &&
                    aire(lus[j].cadre) >= 4 * aire(r) }
            if (dessous != null)
            {
                ecartes += "« ${lus[i].nom} » (sous « ${lus[dessous].nom} »)"
                continue
            }
            // Boutons plus petits de même rang contenus à 85 % au moins dans celui-ci
            val dedans = lus.indices.filter { j -> j != i && rangs[j] == rangs[i] &&
                                    aire(lus[j].cadre) < aire(r) &&
                                    part(lus[j].cadre, r) >= 0.85f }.map { lus[it].cadre }
            // A handle keeps its kind even when it contains smaller buttons.
            val genre = when { lus[i].genre == 1 -> 1
                               dedans.isNotEmpty() -> 2 else -> 0 }
            // Le point ne doit pas tomber sur l'un des boutons contenus
            val point = if (dedans.none { it.contains(cx, cy) }) lus[i].point
                        else pointLibre(r, dedans)
            gardes += Bouton(r, lus[i].nom, point, genre)
        }
        val note = ecartes.joinToString(", ")
        // The log is written only when the set of discarded buttons changes, so repeated passes
        // over the same screen stay silent.
        if (note != recouvertsNotes)
        {
            recouvertsNotes = note
            if (note.isNotEmpty()) Journal.log("Carte : sélection, écarté(s) : ${note.take(400)}")
        }
        return gardes
    }

    /**
     * The product is computed as a Long, so large rectangles cannot overflow Int.
     */
    private fun aire(r: Rect) = r.width().toLong() * r.height()

    // Fraction de r couverte par dans
    private fun part(r: Rect, dans: Rect): Float
    {
        // intersect changes the rectangle it is called on. The copy keeps r unchanged.
        val commun = Rect(r)
        // coerceAtLeast(1) makes an empty r give 0 instead of dividing by zero.
        return if (commun.intersect(dans)) aire(commun).toFloat() / aire(r).coerceAtLeast(1) else 0f
    }

    // Point d'une grille 10 × 6 du bouton, hors des boutons contenus, le plus proche de son centre
    private fun pointLibre(r: Rect, dedans: List<Rect>): Point
    {
        var meilleur = Point(r.centerX(), r.centerY())
        var note = Long.MAX_VALUE
        // This tries 9 × 5 = 45 inner points, skipping the edges. If every point is covered, the
        // centre is kept.
        for (fx in 1..9) for (fy in 1..5)
        {
            val x = r.left + r.width() * fx / 10
            val y = r.top + r.height() * fy / 6
            if (dedans.any { it.contains(x, y) }) continue
            val s = (x - r.centerX()).toLong() * (x - r.centerX()) +
                    (y - r.centerY()).toLong() * (y - r.centerY())
            if (s < note) { note = s; meilleur = Point(x, y) }
        }
        return meilleur
    }

    /**
     * The result is the index of the button whose centre is closest to p, or -1 when the list is
     * empty. On a tie the earliest button wins, because only a strictly smaller distance replaces
     * it.
     */
    private fun plusProche(boutons: List<Bouton>, p: Point): Int
    {
        var best: Int? = null
        var bestD = 0
        for (k in boutons.indices) {
            val cadre = boutons[k].cadre
            val dx = cadre.centerX() - p.x
            val dy = cadre.centerY() - p.y
            val d = dx * dx + dy * dy
            if (best == null || bestD > d) {
                best = k
                bestD = d
            }
        }
        return best ?: -1
    }

    // Index de l'élément voisin dans la direction de la touche (-2 : carte, -1 : retour)
    private fun voisin(sel: Selection, code: Int): Int?
    {
        // The pills are stored as RectF and are rounded outward so they can be compared with the
        // button Rects.
        val retour = Rect()
        cadreRetour.roundOut(retour)
        val carte = Rect()
        cadreCarte.roundOut(carte)
        fun cadreVoisin(i: Int): Rect = when
        {
            i == -2 -> carte
            i < 0 -> retour
            else -> sel.boutons[i].cadre
        }
        // Écart entre deux intervalles, 0 s'ils se chevauchent
        fun trou(a1: Int, a2: Int, b1: Int, b2: Int) = max(0, max(b1 - a2, a1 - b2)).toFloat()
        val a = cadreVoisin(sel.index)
        var meilleur: Int? = null
        var note = Float.MAX_VALUE
        // The map pill (-2) is a candidate only when the selection has a map point.
        for (i in (if (sel.carte != null) -2 else -1) until sel.boutons.size)
        {
            if (i == sel.index) continue
            val b = cadreVoisin(i)
            val horizontal = code == KeyEvent.KEYCODE_DPAD_LEFT ||
                             code == KeyEvent.KEYCODE_DPAD_RIGHT
            // Any other key code is treated as up.
            val avance = when (code)
            {
                KeyEvent.KEYCODE_DPAD_DOWN -> b.exactCenterY() - a.exactCenterY()
                KeyEvent.KEYCODE_DPAD_LEFT -> a.exactCenterX() - b.exactCenterX()
                KeyEvent.KEYCODE_DPAD_RIGHT -> b.exactCenterX() - a.exactCenterX()
                else -> a.exactCenterY() - b.exactCenterY()
            }
            val ecart = if (horizontal) trou(a.top, a.bottom, b.top, b.bottom)
                        else trou(a.left, a.right, b.left, b.right)
            // A candidate must lie at least 4 px ahead. Its side gap may be at most twice that
            // advance, so one 50 px ahead may be off to the side by up to 100 px.
            if (avance < 4f || ecart > 2f * avance) continue
            // This is true when b spans a's centre along the direction of travel.
            val surplombe = if (horizontal) b.left <= a.exactCenterX() &&
                            a.exactCenterX() <= b.right
                        else b.top <= a.exactCenterY() && a.exactCenterY() <= b.bottom
            // Un élément en surplomb n'est retenu que s'il chevauche le cadre de départ
            if (!(surplombe && min(if (horizontal) a.bottom else a.right,
                                      if (horizontal) b.bottom else b.right) -
                                  max(if (horizontal) a.top else a.left,
                                      if (horizontal) b.top else b.left) <= 0))
            {
                // With no side gap, a button 100 px ahead and 40 px off-axis scores 100 + 0.05 ×
                // 40 = 102. It therefore beats one 110 px ahead on the same line.
                val decalage = if (horizontal) abs(b.exactCenterY() - a.exactCenterY())
                               else abs(b.exactCenterX() - a.exactCenterX())
                val n = avance + 2f * ecart + 0.05f * decalage
                if (n < note) { note = n; meilleur = i }
            }
        }
        // The result is null when nothing qualifies, and the caller keeps the current selection.
        return meilleur
    }

    private fun dessinerCadre(toile: Canvas, r: RectF, rayon: Float, genre: Int = 0)
    {
        // Handles and containers get thinner strokes than plain buttons and pills.
        val fin = genre != 0
        pinceauCadre.pathEffect = null
        pinceauCadre.color = Color.BLACK
        pinceauCadre.strokeWidth = if (fin) 5f else 7f
        // The wide black stroke goes under the coloured one, so the outline stays visible on light
        // and dark backgrounds.
        toile.drawRoundRect(r, rayon, rayon, pinceauCadre)
        pinceauCadre.color = 0xFFF59E0B.toInt()
        pinceauCadre.strokeWidth = if (fin) 2f else 3f
        if (genre == 2) pinceauCadre.pathEffect = pointilles
        toile.drawRoundRect(r, rayon, rayon, pinceauCadre)
        // The dash effect is removed again because the pinceauCadre paint is shared with the
        // circle drawing.
        pinceauCadre.pathEffect = null
    }

    private fun dessinerSelection(toile: Canvas, sel: Selection)
    {
        toile.drawRoundRect(cadreRetour, 15f, 15f, pinceauPastille)
        pinceauTextePastille.color = 0xFFF59E0B.toInt()
        val m = pinceauTextePastille.fontMetrics
        toile.drawText(texteRetour, cadreRetour.left + 12f,
                       cadreRetour.top + (30f - (m.descent + m.ascent)) / 2f, pinceauTextePastille)
        sel.carte?.let { case ->
            toile.drawRoundRect(cadreCarte, 15f, 15f, pinceauPastille)
            toile.drawText(texteCarte, cadreCarte.left + 12f,
                           cadreCarte.top + (30f - (m.descent + m.ascent)) / 2f, pinceauTextePastille)
            if (sel.index == -2)
            {
                // Cadre de la pastille et cercle autour du point de la carte
                dessinerCadre(toile, cadreCarte, 15f)
                pinceauCadre.color = Color.BLACK
                pinceauCadre.strokeWidth = 7f
                toile.drawCircle(case.x.toFloat(), case.y.toFloat(), 13f, pinceauCadre)
                pinceauCadre.color = 0xFFF59E0B.toInt()
                pinceauCadre.strokeWidth = 3f
                toile.drawCircle(case.x.toFloat(), case.y.toFloat(), 13f, pinceauCadre)
                return
            }
        }
        // This covers -1, and also -2 when there is no map point.
        if (sel.index < 0)
        {
            dessinerCadre(toile, cadreRetour, 15f)
            return
        }
        val bouton = sel.boutons[sel.index]
        // Cadre ramené à l'intérieur de l'écran
        val r = RectF(bouton.cadre)
        // The rectangle is clamped 3 px inside the screen so a button at the edge keeps its whole
        // outline.
        r.intersect(3f, 3f, largeur - 3f, hauteur - 3f)
        dessinerCadre(toile, r, 8f, bouton.genre)
        if (bouton.genre != 1) return
        dessinerMarquePoignee(toile, r)
    }

    // Pastille au centre du bouton avec deux flèches, vers le haut et vers le bas
    private fun dessinerMarquePoignee(toile: Canvas, r: RectF)
    {
        // The height stays between 10 and 20, and is 4 px below the button when it fits. A button
        // 50 px tall gives h = 20 and a pill 30 px wide. A button 8 px tall still gets h = 10.
        val h = min(r.height() - 4f, 20f).coerceAtLeast(10f)
        val l = 1.5f * h
        val x = r.centerX()
        val y = r.centerY()
        toile.drawRoundRect(x - l / 2, y - h / 2, x + l / 2, y + h / 2, h / 2, h / 2, pinceauPastille)
        // The triangles have their tips at ±0.38 h from the centre and their bases at ±0.1 h, with
        // a half-width of 0.3 h.
        val p = 0.3f * h
        val e = 0.1f * h
        // rewind clears the reused path without freeing its storage, so no Path is allocated for
        // each frame.
        traceMarque.rewind()
        traceMarque.moveTo(x, y - 0.38f * h)
        traceMarque.lineTo(x - p, y - e)
        traceMarque.lineTo(x + p, y - e)
        traceMarque.close()
        traceMarque.moveTo(x, y + 0.38f * h)
        traceMarque.lineTo(x - p, y + e)
        traceMarque.lineTo(x + p, y + e)
        traceMarque.close()
        toile.drawPath(traceMarque, pinceauMarque)
    }

    private fun toucheEmbarquee(code: Int): Boolean
    {
        // A false result leaves the key to the caller, both when FauxLanceur is not in service and
        // for other keys.
        if (!FauxLanceur.enService) return false
        return when (code)
        {
            KeyEvent.KEYCODE_BACK -> FauxLanceur.touche(1011, KeyEvent.KEYCODE_BACK)
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT ->
            {
                // Envoi avec 0, puis avec 1 si le premier envoi a abouti
                val consomme = FauxLanceur.touche(0, code)
                // The result is the one from the first send, so the outcome of the second send is
                // not reported.
                if (consomme) FauxLanceur.touche(1, code)
                consomme
            }
            // The centre key is passed on as ENTER.
            KeyEvent.KEYCODE_DPAD_CENTER -> FauxLanceur.touche(1011, KeyEvent.KEYCODE_ENTER)
            else -> false
        }
    }
}
