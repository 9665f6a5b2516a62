/*
 * Stand-in for androidx.core's NotificationManagerCompat (Google's repository only), over the
 * platform's NotificationManager and the enabled notification listeners setting.
 */
package androidx.core.app

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/** Accès aux réglages de notification de l'application. */
class NotificationManagerCompat private constructor(private val ctx: Context) {

    /** Vrai si l'utilisateur n'a pas coupé les notifications de l'application. */
    fun areNotificationsEnabled(): Boolean =
        ctx.getSystemService(NotificationManager::class.java).areNotificationsEnabled()

    companion object {
        @JvmStatic
        fun from(ctx: Context) = NotificationManagerCompat(ctx)

        /** Paquets dont un écouteur de notifications est autorisé. */
        @JvmStatic
        fun getEnabledListenerPackages(ctx: Context): Set<String> =
            Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners").orEmpty()
                .split(':').mapNotNull { ComponentName.unflattenFromString(it)?.packageName }.toSet()
    }
}
