/*
 * Watches notifications from one package prefix and one notification id. A fresh posted one is
 * parsed by lire into an AlertePluie and passed to surAlerte. A cancelled one triggers surEffacee.
 * Posting is ignored while SourceGuidage.actif is false, but removal is not.
 */
package com.fenmenex.solostrada.sources

import android.app.Notification
import android.content.Context
import android.service.notification.NotificationListenerService.REASON_APP_CANCEL
import android.service.notification.NotificationListenerService.REASON_CANCEL
import android.service.notification.NotificationListenerService.REASON_CANCEL_ALL
import android.service.notification.StatusBarNotification
import com.fenmenex.solostrada.Journal

/** Relaie les alertes de Rain Alarm lues dans ses notifications. */
object SourceAlertePluie {

    private const val PREFIXE = "de.mdiener.rain"
    private const val ID_LIEU_PRINCIPAL = 1979

    /**
     * Notifications posted more than 600000 ms ago are dropped by recevoir.
     */
    private const val FRAICHE_MS = 10 * 60 * 1000L

    /**
     * Captures a number after ≈, with an optional comma or point decimal, then the next non-space
     * token as the unit. The spaces between them may be non-breaking ones.
     */
    private val DISTANCE = Regex("""≈[\s\u00A0\u202F]*(\d+(?:[.,]\d+)?)[\s\u00A0\u202F]*(\S+)""")
    /**
     * Matches a score such as "7,5 / 10". The \b keeps "/100" from matching.
     */
    private val SUR_DIX = Regex("""(\d+(?:[.,]\d+)?)[\s\u00A0\u202F]*/[\s\u00A0\u202F]*10\b""")
    private val POUR_CENT = Regex("""(\d+(?:[.,]\d+)?)[\s\u00A0\u202F]*%""")

    var surAlerte: ((AlertePluie) -> Unit)? = null
    var surEffacee: (() -> Unit)? = null

    private fun concerne(sbn: StatusBarNotification): Boolean =
        sbn.packageName.startsWith(PREFIXE) && sbn.id == ID_LIEU_PRINCIPAL

    fun recevoir(ctx: Context, sbn: StatusBarNotification) {
        if (!SourceGuidage.actif || !concerne(sbn)) return
        if (System.currentTimeMillis() - sbn.postTime > FRAICHE_MS) return

        val extras = sbn.notification.extras
        val titre = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val texte = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val appli = runCatching {
            ctx.packageManager.getApplicationLabel(
                ctx.packageManager.getApplicationInfo(sbn.packageName, 0)
            ).toString()
        }.getOrDefault("Rain Alarm")

        val alerte = lire(appli, titre, texte)
        Journal.log(
            "Alerte pluie ← ${sbn.packageName} titre=« $titre » texte=« $texte » : ${when {
                alerte == null -> "illisible, ignorée"
                alerte.distance.isEmpty() -> "${alerte.intensite}, déjà là"
                else -> "${alerte.intensite}, à ${alerte.distance} ${alerte.unite}"
            }}"
        )
        alerte?.let { surAlerte?.invoke(it) }
    }

    fun retirer(sbn: StatusBarNotification, raison: Int) {
        // Only cancellations count, by the user or by the app once the rain has passed; other
        // removal reasons are ignored.
        if (concerne(sbn) && (raison == REASON_CANCEL || raison == REASON_CANCEL_ALL || raison == REASON_APP_CANCEL))
            surEffacee?.invoke()
    }

    /**
     * Reads group 1 with the comma replaced by a point, so "7,5" gives 7.5. Returns null when
     * there is no match.
     */
    private fun lireNombre(m: MatchResult?): Double? =
        m?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()

    /** La pluviométrie (note sur 10 ou pourcentage) est ramenée sur 100 pour choisir l'intensité. */
    fun lire(appli: String, titre: String, texte: String): AlertePluie? {
        // A /10 score takes priority over a percentage, so "6/10" becomes 60. With neither, no
        // alert is built.
        val pluviometrie = lireNombre(SUR_DIX.find(texte))?.times(10)
            ?: lireNombre(POUR_CENT.find(texte))
            ?: return null

        // A value of 45 % gives MODEREE, and a value of 60 or more gives FORTE.
        val intensite = when {
            pluviometrie >= 60 -> IntensitePluie.FORTE
            pluviometrie >= 40 -> IntensitePluie.MODEREE
            else -> IntensitePluie.FAIBLE
        }

        val d = DISTANCE.find(titre)
        // Without ≈ in the title, distance and unit stay empty, which recevoir logs as "déjà là".
        return AlertePluie(appli, d?.groupValues?.get(1).orEmpty(), d?.groupValues?.get(2).orEmpty(), intensite)
    }
}
