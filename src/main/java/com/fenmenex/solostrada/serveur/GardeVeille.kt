/*
 * Keeps the time of the last USB debugging use. Android's sticky USB state broadcast tells whether
 * a cable is connected with the adb function on; each such state, and the end of one, is stamped.
 * AdbMaison asks usbRecent before it blames a vanished helper on switching wireless debugging off,
 * since plugging or unplugging USB debugging restarts the adb daemon and its children with it.
 */
package com.fenmenex.solostrada.serveur

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.fenmenex.solostrada.Journal

/**
 * Garde de la veille : retient quand le débogage USB a servi pour la dernière fois.
 */
object GardeVeille {

    /** Diffusion (collante) de l'état de l'USB. */
    private const val ACTION_ETAT_USB = "android.hardware.usb.action.USB_STATE"

    /** L'USB est-il branché avec la fonction adb ? */
    @Volatile private var adbUsb = false

    /** Dernier instant où le débogage USB était actif ; zéro s'il ne l'a jamais été. */
    @Volatile private var dernierUsbMs = 0L

    private val recepteur = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val actif = intent.getBooleanExtra("connected", false) && intent.getBooleanExtra("adb", false)
            // Both the start and the end of a USB debugging session are stamped.
            if (actif || adbUsb) dernierUsbMs = System.currentTimeMillis()
            if (actif != adbUsb) Journal.log("Adb : débogage USB ${if (actif) "branché" else "débranché"}")
            adbUsb = actif
        }
    }

    /** S'abonne à l'état de l'USB, pour tout le processus. */
    fun installer(ctx: Context) {
        runCatching {
            ctx.registerReceiver(recepteur, IntentFilter(ACTION_ETAT_USB), Context.RECEIVER_EXPORTED)
        }.onFailure { Journal.erreur("Adb : garde USB", it) }
    }

    /** Le débogage USB est-il actif, ou l'a-t-il été dans les [ms] dernières millisecondes ? */
    fun usbRecent(ms: Long): Boolean =
        adbUsb || (dernierUsbMs != 0L && System.currentTimeMillis() - dernierUsbMs < ms)
}
