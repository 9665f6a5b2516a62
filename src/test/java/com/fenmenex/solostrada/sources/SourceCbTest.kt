/*
 * SourceCb against a stand-in CitizenBand bridge bound through Robolectric: the binding and the
 * state that the bridge sends on subscription mark the radio as linked, and a lost bridge clears
 * the link while the installed package is still seen; pressing and releasing the talk key reach the
 * bridge as its press and release messages, each carrying the messenger that the bridge answers to.
 */
package com.fenmenex.solostrada.sources

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SourceCbTest {
    private val app = RuntimeEnvironment.getApplication()
    private val composant = ComponentName(SourceCb.PAQUET, SourceCb.SERVICE)

    /** Sert [pont] sous le service du poste, puis démarre une SourceCb qui s'y relie. */
    private fun relier(pont: Messenger): SourceCb {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(composant), composant, pont.binder)
        return SourceCb(app).apply { demarrer(); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun lePontReliePuisPerduSeLitDansLEtat() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = SourceCb.PAQUET
            applicationInfo = ApplicationInfo().apply { packageName = SourceCb.PAQUET }
        })
        // Le pont : à l'abonnement, il répond par l'état du poste.
        val pont = Messenger(Handler(Looper.getMainLooper()) { m ->
            if (m.what == SourceCb.MSG_ABONNER) m.replyTo.send(Message.obtain(null, SourceCb.MSG_ETAT).apply {
                data = Bundle().apply {
                    putBoolean("allume", true); putString("canalId", "c1"); putInt("volume", 9)
                    putParcelableArrayList("canaux", arrayListOf(Bundle().apply {
                        putString("id", "c1"); putString("titre", "Canal 1"); putBoolean("peutParler", true)
                    }))
                }
            })
            true
        })
        val cb = relier(pont)
        val relie = cb.etat.value
        assertTrue(relie.relie)
        assertTrue(relie.allume)
        assertEquals("Canal 1", relie.canalActif?.titre)

        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(composant)
        val perdu = cb.etat.value
        assertFalse(perdu.relie)
        assertTrue(perdu.installee)
        assertFalse(perdu.allume)
        cb.arreter()
    }

    @Test
    fun laParoleRepartVersLePont() {
        // Le pont note chaque ordre reçu, et à qui répondre.
        val recus = mutableListOf<Int>()
        val repondre = mutableListOf<Messenger?>()
        val pont = Messenger(Handler(Looper.getMainLooper()) { m -> recus += m.what; repondre += m.replyTo; true })
        val cb = relier(pont)
        cb.parler(true)
        cb.parler(false)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(SourceCb.MSG_ABONNER, SourceCb.MSG_APPUI, SourceCb.MSG_RELACHE), recus)
        assertTrue(repondre.all { it != null })
        cb.arreter()
    }
}
