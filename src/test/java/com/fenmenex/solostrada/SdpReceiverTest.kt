/*
 * SdpReceiver: the UUID broadcast that Android sends after a service discovery, as the system would
 * send it, is logged with the device's name and each service UUID it reports.
 */
package com.fenmenex.solostrada

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdpReceiverTest {
    @Test
    fun lesServicesAnnoncesParLAppareilSontNotes() {
        val app = RuntimeEnvironment.getApplication()
        val appareil = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(appareil).setName("Casque")
        val spp = ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb")
        val hfp = ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_UUID).setPackage(app.packageName)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, appareil)
            .putExtra(BluetoothDevice.EXTRA_UUID, arrayOf(spp, hfp)))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Journal.texteComplet().endsWith("SDP : réponse de Casque : $spp, $hfp"))
    }
}
