/*
 * Test helpers for the Compose screens under Robolectric: read the scene's semantics nodes after a
 * frame, touch a node at its centre or drag from a point, type into the n-th text field, and let
 * the main looper run after each gesture.
 */
package com.fenmenex.solostrada.ui

import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

/** Les nœuds de l'écran (fusionnés ou non), après une image qui applique les changements d'état. */
internal fun ImageComposeScene.noeuds(fusion: Boolean = true): List<SemanticsNode> {
    render()
    return semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = fusion) }
}

/** Le texte d'un nœud, ses descriptions comprises. */
internal fun SemanticsNode.texte(): String =
    (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

/** Le seul nœud qui porte [texte]. */
internal fun ImageComposeScene.noeud(texte: String): SemanticsNode = noeuds().single { texte in it.texte() }

internal fun ImageComposeScene.montre(texte: String): Boolean = noeuds().any { texte in it.texte() }

/** Laisse passer les messages du fil principal, puis une image. */
internal fun ImageComposeScene.calme() {
    shadowOf(Looper.getMainLooper()).idle()
    render()
}

internal fun ImageComposeScene.toucher(texte: String) = toucher(noeud(texte).boundsInRoot.center)

internal fun ImageComposeScene.toucher(point: Offset) {
    sendPointerEvent(PointerEventType.Press, point, type = PointerType.Touch)
    sendPointerEvent(PointerEventType.Release, point, type = PointerType.Touch)
    calme()
}

/** Pose le doigt en [depart] et le descend de [dy] pixels, par petits pas, puis le lève. */
internal fun ImageComposeScene.glisser(depart: Offset, dy: Float) {
    sendPointerEvent(PointerEventType.Press, depart, type = PointerType.Touch)
    val pas = 20
    for (i in 1..pas) sendPointerEvent(PointerEventType.Move, depart + Offset(0f, dy * i / pas), type = PointerType.Touch)
    sendPointerEvent(PointerEventType.Release, depart + Offset(0f, dy), type = PointerType.Touch)
    calme()
}

/** Remplace le texte du [rang]-ième champ de saisie de l'écran. */
internal fun ImageComposeScene.saisir(rang: Int, texte: String) {
    val champ = noeuds().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[rang]
    champ.config[SemanticsActions.SetText].action!!(AnnotatedString(texte))
    calme()
}
