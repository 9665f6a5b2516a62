/*
 * Moves a held list item by adding each finger movement to decalage, which is Compose state, and
 * asks surDeplace to swap it with another item of the same tile once its shifted centre enters
 * that item's bounds. debut must be called first: glisse does nothing while cleTenue is null, and
 * fin resets both fields.
 */
package com.fenmenex.solostrada.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenmenex.solostrada.lanceur.Tuile

/**
 * Mode Glisse : la tuile tenue suit le doigt (décalage cumulé) ; quand son centre
 * passe sur une autre appli de la même tuile, les deux paquets sont échangés.
 */
internal class Glisse(
    private val liste: LazyListState,
    private val surDeplace: (tuile: Tuile, d: String, a: String) -> Unit,
) {
    var cleTenue by mutableStateOf<String?>(null)
    var decalage by mutableFloatStateOf(0f)

    fun debut(cle: String) {
        cleTenue = cle
        decalage = 0f
    }

    fun fin() {
        cleTenue = null
        decalage = 0f
    }

    fun glisse(dy: Float) {
        val cle = cleTenue ?: return
        decalage += dy
        val visibles = liste.layoutInfo.visibleItemsInfo
        val tenue = visibles.firstOrNull { it.key == cle } ?: return
        // Example: offset 100, size 80 and decalage 30 give centre 170, inside an item at offset
        // 160 of size 80, whose range is 160 to 240; decalage then becomes 30 + 100 − 160 = −30.
        val centre = tenue.offset + decalage + tenue.size / 2f
        val cible = visibles.firstOrNull { item ->
            val k = item.key
            k.estAppli() && k != cle && (k as String).tuileDe() == cle.tuileDe() &&
                centre >= item.offset && centre < item.offset + item.size
        } ?: return
        // On compense le décalage pour que la tuile reste sous le doigt après l'échange.
        decalage += tenue.offset - cible.offset
        surDeplace(cle.tuileDe(), cle.paquetDe(), (cible.key as String).paquetDe())
    }
}
