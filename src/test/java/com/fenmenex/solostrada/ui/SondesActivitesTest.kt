/*
 * The two probe activities: MicroActivity leaves at once when it is not expected or when it opens
 * on the phone's display, stays on a secondary display while a dictation is expected and leaves on
 * fermer; SondePortraitActivity shows the screen's size in dp.
 */
package com.fenmenex.solostrada.ui

import android.app.ActivityOptions
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.Display
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class SondesActivitesTest {
    /**
     * Ouvre le micro sur l'écran [ecran], dans un contexte d'activité lié à cet écran comme sous
     * Android ; une activité finie dès onCreate s'arrête là.
     */
    private fun ouvrirMicro(ecran: Int): MicroActivity {
        System.setProperty("robolectric.createActivityContexts", "true")
        try {
            val c = Robolectric.buildActivity(MicroActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MicroActivity::class.java),
                ActivityOptions.makeBasic().setLaunchDisplayId(ecran).toBundle()).create()
            if (!c.get().isFinishing) c.start().resume().visible()
            return c.get()
        } finally {
            System.clearProperty("robolectric.createActivityContexts")
        }
    }

    @Test
    fun leMicroNeResteQueSurUnEcranSecondaireEtAttendu() {
        MicroActivity.attendue = false
        assertTrue(ouvrirMicro(Display.DEFAULT_DISPLAY).isFinishing)
        MicroActivity.attendue = true
        assertTrue(ouvrirMicro(Display.DEFAULT_DISPLAY).isFinishing)

        val moto = ShadowDisplayManager.addDisplay("w800dp-h300dp")
        val micro = ouvrirMicro(moto)
        assertEquals(moto, micro.display!!.displayId)
        assertFalse(micro.isFinishing)
        assertTrue(MicroActivity.enPlace)
        MicroActivity.fermer()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(micro.isFinishing)
        assertFalse(MicroActivity.attendue)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun laSondePortraitAfficheLaTailleDeLEcran() {
        val sonde = Robolectric.buildActivity(SondePortraitActivity::class.java).setup().get()
        val texte = sonde.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals("411 x 891 dp", texte.text.toString())
    }
}
