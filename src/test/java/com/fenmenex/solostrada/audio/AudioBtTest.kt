/*
 * AudioBt over Robolectric's Bluetooth and audio shadows: two headsets and the motorcycle are
 * bonded and connected on both profiles. BANC_SON's banc call picks the preferred headset for the
 * calls and the media; the motorcycle's hands-free cut is given up after CHUTES_MAX drops and tried
 * again once the setting changes.
 */
package com.fenmenex.solostrada.audio

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioBtTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adaptateur = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val am = app.getSystemService(AudioManager::class.java)!!
    private val hfp: BluetoothHeadset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
    private val a2dp: BluetoothA2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
    private lateinit var casque: BluetoothDevice
    private lateinit var autre: BluetoothDevice
    private lateinit var moto: BluetoothDevice

    private fun appareil(adresse: String, nom: String) =
        adaptateur.getRemoteDevice(adresse).also { shadowOf(it).setName(nom) }

    @Before
    fun monter() {
        oublier()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        casque = appareil("00:11:22:33:44:01", "Casque A")
        autre = appareil("00:11:22:33:44:02", "Casque B")
        moto = appareil("AA:BB:CC:DD:EE:01", "DUCATI Multistrada")
        shadowOf(adaptateur).setBondedDevices(setOf(casque, autre, moto))
        for (d in listOf(casque, autre, moto)) {
            shadowOf(hfp).addConnectedDevice(d)
            shadowOf(a2dp).addDevice(d, BluetoothProfile.STATE_CONNECTED)
        }
        // La moto a pris les appels et la musique.
        hfp.setActiveDevice(moto)
        a2dp.setActiveDevice(moto)
        shadowOf(adaptateur).setProfileProxy(BluetoothProfile.HEADSET, hfp)
        shadowOf(adaptateur).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        shadowOf(am).addAvailableCommunicationDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), false)
    }

    // Un AudioBt par processus : chaque test repart d'un neuf, sur son application, même après un
    // autre test qui en a créé un.
    @After
    fun oublier() {
        AudioBt::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun reglages() = app.getSharedPreferences("reglages", Context.MODE_PRIVATE)

    private fun attendre(audio: AudioBt, condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(audio.bt.looper).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("condition non atteinte", condition())
    }

    @Test
    fun leBancSonDonneAuCasquePrefereLesAppelsEtLaMusique() {
        reglages().edit().putBoolean("motoSansMainsLibres", false).commit()
        val audio = AudioBt.obtenir(app)
        attendre(audio) { audio.moto.value == moto }

        assertEquals(setOf(casque, autre), audio.casques.value.toSet())
        assertEquals(setOf(casque, autre, moto).map { it.address }.toSet(), audio.connectes.value)
        assertEquals(3, audio.compterMainsLibres())
        // Sans casque préféré, Android garde son choix ; l'audio de la moto est interdit d'office.
        assertEquals(moto, audio.appel.value)
        assertNull(am.communicationDevice)
        attendre(audio) { audio.media.value.let { it != null && it != moto } }

        // BANC_SON casque=<B> moto=true : extras absents à null, connecter à true.
        audio.banc(casque = autre.address, moto = true, silence = null, connecter = true, mainsLibres = null)
        attendre(audio) { audio.appel.value == autre }
        assertEquals(autre, hfp.activeDevice)
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, am.communicationDevice?.type)
        assertEquals(autre, a2dp.activeDevice)
        assertFalse(reglages().getBoolean("audioMotoInterdit", true))

        // BANC_SON mainslibres=<moto> connecter=false : le mains libres de la moto est coupé.
        audio.banc(casque = null, moto = null, silence = null, connecter = false, mainsLibres = moto.address)
        attendre(audio) { audio.compterMainsLibres() == 2 }
        assertFalse(moto in hfp.connectedDevices)

        // BANC_SON casque= (vide) : on laisse Android choisir, l'appareil des appels n'est plus imposé.
        audio.banc(casque = "", moto = null, silence = null, connecter = true, mainsLibres = null)
        attendre(audio) { am.communicationDevice == null }
    }

    @Test
    fun laCoupureEstAbandonneeApresTroisChutesPuisRepriseQuandLeReglageChange() {
        val audio = AudioBt.obtenir(app)
        // Réglage d'office : la moto ne voit pas les appels, un casque est là.
        attendre(audio) { moto !in hfp.connectedDevices }

        repeat(AudioBt.CHUTES_MAX) { n ->
            // La moto décroche, puis revient en mains libres.
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, moto))
            attendre(audio) { audio.chutesApresCoupure == n + 1 }
            if (moto !in hfp.connectedDevices) shadowOf(hfp).addConnectedDevice(moto)
            audio.appliquer()
            shadowOf(audio.bt.looper).idle()
        }
        // Abandon : la moto garde son mains libres.
        assertTrue(audio.coupureAbandonnee)
        assertTrue(moto in hfp.connectedDevices)

        // Le réglage coupé puis remis : on repart de zéro et la moto est coupée de nouveau.
        reglages().edit().putBoolean("motoSansMainsLibres", false).commit()
        attendre(audio) { !audio.coupureAbandonnee }
        reglages().edit().putBoolean("motoSansMainsLibres", true).commit()
        audio.appliquer()
        attendre(audio) { moto !in hfp.connectedDevices }
        assertEquals(0, audio.chutesApresCoupure)
    }
}
