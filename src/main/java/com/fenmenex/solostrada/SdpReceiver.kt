/*
 * Logs the service UUIDs that a Bluetooth device reports in a discovery broadcast, without storing
 * them.
 */
package com.fenmenex.solostrada

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.ParcelUuid

import androidx.core.content.IntentCompat

/** Récepteur de la réponse SDP (la liste des services exposés par un appareil). */
class SdpReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val device = IntentCompat.getParcelableExtra(i, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        // The UUID array is read under its raw extra key and typed as ParcelUuid.
        val uuids = IntentCompat.getParcelableArrayExtra(i, "android.bluetooth.device.extra.UUID", ParcelUuid::class.java)
        // A missing device or array still logs a line, with a null name or the no-service text.
        Journal.log("SDP : réponse de ${device?.name} : ${uuids?.joinToString { it.toString() } ?: "aucun service"}")
    }
}
