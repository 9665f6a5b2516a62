/*
 * Runs each message normally but catches any SecurityException it throws. The exception is logged
 * with at most 60 characters of its message, so the looper keeps running. Other exceptions still
 * propagate.
 */
package com.fenmenex.solostrada.audio

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.fenmenex.solostrada.Journal

// Une SecurityException levée faute de permission Bluetooth est consignée
// au lieu de remonter dans le Looper.
internal class AudioBtHandler(looper: Looper) : Handler(looper) {
    override fun dispatchMessage(msg: Message) {
        try {
            super.dispatchMessage(msg)
        } catch (e: SecurityException) {
            Journal.log("Son : permission Bluetooth manquante, rien n'est fait (" +
                    e.message?.take(60) + ")")
        }
    }
}
