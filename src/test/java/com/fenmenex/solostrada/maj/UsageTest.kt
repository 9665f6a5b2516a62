/*
 * Tests the usage counter against the stand-in update site: a day of activity is posted to
 * usage.php on the local base with the phone's number, the version and the days counted, and
 * switching the counter off posts the stop that deletes the line.
 */
package com.fenmenex.solostrada.maj

import android.content.Context
import banc.SiteMiseAJour
import com.fenmenex.solostrada.attendre
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UsageTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val site = SiteMiseAJour()

    @After
    fun apres() = site.close()

    @Test
    fun leCompteurEstPosteAuSitePuisEffaceALArret() {
        Usage.init(ctx)
        MiseAJour.init(ctx)
        MiseAJour.setBaseBanc(site.base)
        Usage.moto()
        Usage.apresVerification(force = true)
        assertEquals(listOf(mapOf("i" to Usage.numero, "v" to "0.5.10", "c" to "36", "j" to "1", "d" to "0")), site.usages)
        assertEquals(1, Usage.dernier.value?.jours)

        Usage.regler(false)
        attendre("le second envoi") { site.usages.size == 2 && !Usage.aEffacer.value }
        assertEquals(mapOf("i" to Usage.numero, "stop" to "1"), site.usages[1])
    }
}
