/*
 * SourceCb's talk command against a stand-in CitizenBand bridge bound through Robolectric: pressing
 * and releasing the talk key reach the bridge as its press and release messages, each carrying the
 * messenger that the bridge answers to.
 */
package com.fenmenex.solostrada.sources

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SourceCbParoleTest {
    @Test
    fun laParoleRepartVersLePont() {
        val app = RuntimeEnvironment.getApplication()
        // Le pont note chaque ordre reçu, et à qui répondre.
        val recus = mutableListOf<Int>()
        val repondre = mutableListOf<Messenger?>()
        val pont = Messenger(Handler(Looper.getMainLooper()) { m -> recus += m.what; repondre += m.replyTo; true })
        val composant = ComponentName(SourceCb.PAQUET, SourceCb.SERVICE)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(composant), composant, pont.binder)

        val cb = SourceCb(app)
        cb.demarrer()
        shadowOf(Looper.getMainLooper()).idle()
        cb.parler(true)
        cb.parler(false)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(SourceCb.MSG_ABONNER, SourceCb.MSG_APPUI, SourceCb.MSG_RELACHE), recus)
        assertTrue(repondre.all { it != null })
        cb.arreter()
    }
}
