/*
 * Wakes the app when Wi-Fi appears and when a delayed reminder alarm fires. Both reach
 * ReveilWifiReceiver through broadcast PendingIntents with their own actions, and recu hands them
 * to AdbMaison. inscrire registers the Wi-Fi callback, while prevoirRappel arms a single reminder
 * guarded by rappelPrevu until rearmerRappel clears it. The remaining functions post or clear two
 * notifications on one shared channel: one asks for a few seconds of Wi-Fi, the other asks to pair
 * again.
 */
package com.fenmenex.solostrada.serveur

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.ui.AccesAvanceActivity
import com.fenmenex.solostrada.ui.MainActivity

/**
 * Réveil par le Wi-Fi : chaque apparition du Wi-Fi relance la recherche d'adb, et une alarme
 * de rappel vérifie plus tard si l'accès avancé manque encore.
 */
object ReveilWifi {

    private const val ACTION_WIFI = "com.fenmenex.solostrada.WIFI_DISPONIBLE"
    private const val ACTION_RAPPEL = "com.fenmenex.solostrada.RAPPEL_WIFI"
    private const val NOTIF = 41
    private const val NOTIF_JUMELAGE = 42
    private const val CANAL = "acces_avance"

    /** Vrai tant qu'un rappel est déjà programmé, pour ne pas en empiler plusieurs. */
    @Volatile private var rappelPrevu = false

    /**
     * The request code is the action's hash, so the Wi-Fi and reminder intents stay separate
     * PendingIntents. FLAG_UPDATE_CURRENT reuses an existing one for the same action instead of
     * creating a second.
     */
    private fun intention(ctx: Context, action: String, drapeau: Int) =
        PendingIntent.getBroadcast(
            ctx, action.hashCode(), Intent(ctx, ReveilWifiReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or drapeau
        )

    /** S'abonne aux apparitions du Wi-Fi, pour tout le processus. */
    fun inscrire(ctx: Context) {
        runCatching {
            val demande = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
            val mgr = ctx.getSystemService(ConnectivityManager::class.java)
            // The Wi-Fi intent is mutable because the system adds network details to it when it
            // fires. A failure is only logged, and then no Wi-Fi wake-ups arrive.
            mgr.registerNetworkCallback(demande, intention(ctx, ACTION_WIFI, PendingIntent.FLAG_MUTABLE))
        }.onFailure { Journal.erreur("Adb : réveil sur Wi-Fi", it) }
    }

    /** Délai avant le rappel programmé par [prevoirRappel]. */
    const val DELAI_RAPPEL_MS = 3 * 60 * 1000L

    /** Programme une alarme de rappel, une seule à la fois. */
    fun prevoirRappel(ctx: Context) {
        // Once set, the flag stays set until rearmerRappel runs, and nothing in this function
        // clears it.
        if (rappelPrevu) return
        rappelPrevu = true
        runCatching {
            val mgr = ctx.getSystemService(AlarmManager::class.java)
            // ELAPSED_REALTIME does not wake the device, so the alarm is delivered once the device
            // is awake. The window lets the system fire it anywhere in the 30 seconds after the
            // three-minute mark.
            mgr.setWindow(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + DELAI_RAPPEL_MS, 30_000L,
                intention(ctx, ACTION_RAPPEL, PendingIntent.FLAG_IMMUTABLE))
            // 180000 / 60000 gives 3, printed as minutes.
            Journal.log("Adb : rappel prévu dans ${DELAI_RAPPEL_MS / 60_000} min si l'accès avancé manque encore")
        }.onFailure { Journal.erreur("Adb : rappel Wi-Fi", it) }
    }

    /** Permet de programmer à nouveau un rappel. */
    fun rearmerRappel() { rappelPrevu = false }

    /** Traite un des deux réveils reçus par [ReveilWifiReceiver]. */
    internal fun recu(ctx: Context, action: String?) {
        // Any other action, null included, is ignored.
        when (action) {
            ACTION_WIFI -> {
                Journal.log("Adb : Wi-Fi apparu (réveil par Android)")
                AdbMaison.relancerPlusTard("Wi-Fi retrouvé")
            }
            ACTION_RAPPEL -> AdbMaison.verifierRappel(ctx)
        }
    }

    /** Notification demandant quelques secondes de Wi-Fi ; ouvre l'écran principal. */
    fun montrer(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        // Creating the channel on each call is harmless because an existing channel with the same
        // id is kept. It must exist before notify on Android 8 and later.
        mgr.createNotificationChannel(
            NotificationChannel(CANAL, ctx.getString(R.string.wifi_canal), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val ouvrir = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notif = Notification.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(ctx.getString(R.string.wifi_notif_titre))
            .setContentText(ctx.getString(R.string.wifi_notif_texte))
            .setStyle(Notification.BigTextStyle().bigText(ctx.getString(R.string.wifi_notif_texte)))
            .setContentIntent(ouvrir)
            .setAutoCancel(true)
            .build()
        // A failure to post is swallowed without a log; only success is logged.
        runCatching { mgr.notify(NOTIF, notif) }
            .onSuccess { Journal.log("Adb : notification « quelques secondes de Wi-Fi » affichée") }
    }

    /** Efface nos deux notifications. */
    fun effacer(ctx: Context) {
        // Un échec ici ne doit pas faire planter l'appelant.
        runCatching {
            val mgr = ctx.getSystemService(NotificationManager::class.java)
            // Cancelling an id that is not shown does nothing, so both ids are cancelled without
            // checking.
            mgr.cancel(NOTIF)
            mgr.cancel(NOTIF_JUMELAGE)
        }
    }

    /** Notification indiquant que le jumelage est à refaire ; ouvre l'écran d'accès avancé. */
    fun montrerJumelage(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(CANAL, ctx.getString(R.string.wifi_canal), NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Request code 2 differs from the 0 used in montrer. FLAG_UPDATE_CURRENT puts the jumeler
        // extra on any existing matching intent.
        val ouvrir = PendingIntent.getActivity(
            ctx, 2, Intent(ctx, AccesAvanceActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("jumeler", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val texte = ctx.getString(R.string.avance_rejumelage_notif_texte)
        val notif = Notification.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(ctx.getString(R.string.avance_rejumelage_notif_titre))
            .setContentText(texte)
            .setStyle(Notification.BigTextStyle().bigText(texte))
            .setContentIntent(ouvrir)
            .setAutoCancel(true)
            .build()
        runCatching { mgr.notify(NOTIF_JUMELAGE, notif) }
            .onSuccess { Journal.log("Adb : notification « jumelage à refaire » affichée") }
    }
}
