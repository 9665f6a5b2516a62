/*
 * The apps screen as the user opens it, with navigation apps installed through Robolectric's
 * package manager: untick one and it is excluded in Reglages and waits behind "see the others";
 * drag another below its neighbour and the order, and the navigation app that follows it, reach
 * Reglages.
 */
package com.fenmenex.solostrada.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class ApplisActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun installer(paquet: String, nom: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = paquet
            applicationInfo = ApplicationInfo().apply {
                packageName = paquet
                nonLocalizedLabel = nom
            }
        })

    @Test
    fun exclureEtReordonnerLaNavigationArriventAuxReglages() {
        installer("com.google.android.apps.maps", "Google Maps")
        installer("com.here.app.maps", "HERE WeGo")
        installer("com.waze", "Waze")
        val scene = Robolectric.buildActivity(ApplisActivity::class.java).setup().get().composeScene!!
        assertTrue(scene.montre("Google Maps"))

        // La coche de la ligne de Waze.
        val waze = scene.noeud("Waze").boundsInRoot
        val coche = scene.noeuds().single {
            it.config.getOrNull(SemanticsProperties.ToggleableState) != null && it.boundsInRoot.center.y in waze.top..waze.bottom
        }
        scene.toucher(coche.boundsInRoot.center)
        assertTrue("com.waze" in Reglages(app).exclusionsNavigation.value)
        assertFalse(scene.montre("Waze"))
        assertTrue(scene.montre(app.resources.getQuantityString(R.plurals.voir_autres, 1, 1)))

        // Google Maps tenue par sa poignée et descendue sous HERE WeGo.
        val maps = scene.noeud("Google Maps").boundsInRoot
        val here = scene.noeud("HERE WeGo").boundsInRoot
        val poignee = scene.noeuds(fusion = false).single {
            it.texte() == "\u2261" && it.boundsInRoot.center.y in maps.top..maps.bottom
        }.boundsInRoot.center
        scene.glisser(poignee, here.center.y - maps.center.y + 10f)
        val reglages = Reglages(app)
        assertEquals(listOf("com.here.app.maps", "com.google.android.apps.maps", "com.waze"), reglages.ordreNavigation.value)
        assertEquals("com.here.app.maps", reglages.appliNavigation.value)
        assertTrue(scene.noeud("Google Maps").boundsInRoot.top > scene.noeud("HERE WeGo").boundsInRoot.top)
    }
}
