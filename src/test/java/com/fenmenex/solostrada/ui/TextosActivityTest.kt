/*
 * The texts screen as the user opens it: a saved text is added, edited and deleted through the
 * editor and reaches Reglages each time; a blank text is refused, as the editor's check says.
 */
package com.fenmenex.solostrada.ui

import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.lanceur.Reglages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Each test opens TextosActivity, acts on its Compose scene through the Scene.kt helpers, then
 * checks both what the scene shows and a fresh read of Reglages' textos against the list taken
 * before any touch, so the checks hold whatever list Reglages starts with.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class TextosActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A new Reglages on each call, so every assertion reads the list as saved after the last
     * touch.
     */
    private fun textos() = Reglages(app).textos.value

    @Test
    fun unTextoSAjouteSeModifieEtSeSupprime() {
        val scene = Robolectric.buildActivity(TextosActivity::class.java).setup().get().composeScene!!
        val avant = textos()
        // Needs a non-empty starting list: first() throws on an empty one.
        assertTrue(scene.montre(avant.first()))

        scene.toucher(app.getString(R.string.ajouter_texto))
        scene.saisir(0, "J'arrive dans dix minutes")
        scene.toucher(app.getString(R.string.enregistrer))
        assertEquals(avant + "J'arrive dans dix minutes", textos())
        assertTrue(scene.montre("J'arrive dans dix minutes"))

        // noeud uses single, so the text must sit in exactly one node; a second match on screen
        // would make this touch throw.
        scene.toucher("J'arrive dans dix minutes")
        scene.saisir(0, "J'arrive dans vingt minutes")
        scene.toucher(app.getString(R.string.enregistrer))
        // Same length as after the add: the edit replaced the last text in place instead of
        // appending one.
        assertEquals(avant + "J'arrive dans vingt minutes", textos())
        assertFalse(scene.montre("dix minutes"))

        scene.toucher("J'arrive dans vingt minutes")
        scene.toucher(app.getString(R.string.supprimer))
        assertEquals(avant, textos())
        assertFalse(scene.montre("vingt minutes"))
    }

    @Test
    fun unTextoVideEstRefuse() {
        val scene = Robolectric.buildActivity(TextosActivity::class.java).setup().get().composeScene!!
        val avant = textos()
        scene.toucher(app.getString(R.string.ajouter_texto))
        // Spaces only, so what is refused is a blank text, not just an empty one.
        scene.saisir(0, "   ")
        scene.toucher(app.getString(R.string.enregistrer))
        // Toujours dans l'éditeur, rien d'enregistré.
        assertTrue(scene.montre(app.getString(R.string.nouveau_texto)))
        assertEquals(avant, textos())
    }
}
