/*
 * Decides in one place whether listening may start. A stored pause flag and then the Bluetooth
 * connect permission are checked, and only when both pass is ProtoService started in the
 * foreground. Every outcome is logged with the caller's origin, and the result tells the caller
 * whether the start was requested.
 */
package com.fenmenex.solostrada

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager

/**
 * Décide, au même endroit pour tous les points d'entrée, si l'écoute doit être lancée.
 */
object Demarrage {

    private const val CLE_PAUSE = "enPause"

    /**
     * The pause flag lives in the app-private reglages preferences, and an absent key means not
     * paused.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("reglages", Context.MODE_PRIVATE)

    /**
     * Vrai si l'arrêt a été demandé sur le téléphone.
     */
    fun enPause(ctx: Context): Boolean = prefs(ctx).getBoolean(CLE_PAUSE, false)

    fun reglerPause(ctx: Context, pause: Boolean) =
        prefs(ctx).edit().putBoolean(CLE_PAUSE, pause).apply()

    /**
     * Lance l'écoute seulement si elle n'est pas en pause et que la permission
     * Bluetooth est accordée.
     */
    fun lancerSiVoulu(ctx: Context, origine: String): Boolean {
        if (enPause(ctx)) {
            Journal.log("Démarrage ($origine) : arrêt demandé sur le téléphone, on n'écoute pas")
            return false
        }
        if (ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Journal.log("Démarrage ($origine) : permission Bluetooth à accorder, ouvrir SoloStrada")
            return false
        }

        // Any exception from starting the service is logged and turned into false, so callers only
        // ever see a boolean.
        return try {
            ctx.startForegroundService(Intent(ctx, ProtoService::class.java))
            Journal.log("Démarrage ($origine) : écoute lancée")
            true
        } catch (e: Exception) {
            Journal.erreur("Démarrage ($origine) : service refusé", e)
            false
        }
    }
}
