/*
 * Hands out FauxLanceur.binder only for intents carrying the mySPIN bind action; any other bind
 * gets null and fails.
 */
package com.fenmenex.solostrada.myspin

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Répond à la liaison mySPIN avec le binder du faux lanceur. */
class ServiceFauxLanceur : Service() {
    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == "com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE") FauxLanceur.binder else null
}
