/*
 * Receives both broadcasts and passes them to ReveilWifi.recu on a separate thread. goAsync keeps
 * the broadcast pending until that work ends.
 */
package com.fenmenex.solostrada.serveur

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Reçoit les deux réveils : « le Wi-Fi est là » (Android) et « rappel » (alarme). */
class ReveilWifiReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync : le traitement se fait sur un fil à part, hors du fil principal.
        val r = goAsync()
        Thread({
            // finish runs even if recu throws, so the pending broadcast is always released.
            try { ReveilWifi.recu(context.applicationContext, intent.action) } finally { r.finish() }
        }, "reveil-wifi").start()
    }
}
