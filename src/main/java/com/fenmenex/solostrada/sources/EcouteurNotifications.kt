/*
 * Reads system notifications: every posted one goes to the message, rain-alert and reminder
 * sources, and notifications from the followed app are turned into a Guidage value published in
 * SourceGuidage.etat. Connecting sets the access flag and installs SourceGuidage.relire, a
 * callback that re-reads all active notifications. Disconnecting clears that callback and the
 * flag. A removed notification is first handed to the rain alert with its reason, then reaches the
 * single-argument overload, which forgets it and rebuilds the guidance from the relevant
 * notifications still showing. The vues set is shared by every analyser call so each distinct
 * content is logged only once.
 */
package com.fenmenex.solostrada.sources

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.graphics.drawable.toBitmap
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R

/**
 * Service de lecture des notifications : les transmet aux sources de messages, d'alerte pluie
 * et de rappel, et en extrait le guidage de navigation de l'appli suivie.
 */
class EcouteurNotifications : NotificationListenerService() {

    override fun onListenerConnected() {
        // The flag is raised before the callback exists, so SourceGuidage can report access even
        // if no re-read has happened yet.
        SourceGuidage.accesNotifications = true
        Journal.log("Notifications : accès actif")
        // SourceGuidage can call this closure at any time to re-scan what is already on screen,
        // and any exception from the scan is logged instead of escaping to that caller.
        SourceGuidage.relire = {
            try {
                // Only guidance and the rain alert are fed here, so a re-read never delivers
                // messages or reminders a second time.
                activeNotifications?.forEach { analyser(it); SourceAlertePluie.recevoir(this, it) }
            } catch (e: Exception) {
                Journal.erreur("Notifications : lecture", e)
            }
        }
        // Guidance switched on before the connection would otherwise miss notifications posted
        // earlier.
        if (SourceGuidage.actif) SourceGuidage.relire?.invoke()  // lire les notifs déjà affichées
    }

    override fun onListenerDisconnected() {
        // The callback is dropped first so nothing invokes a closure bound to a disconnected
        // service.
        SourceGuidage.relire = null
        SourceGuidage.accesNotifications = false
        Journal.log("Notifications : accès perdu")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Guidance is analysed before the three forwarders, outside their separate try blocks.
        analyser(sbn)
        // Chaque lecteur isole ses propres erreurs
        try { SourceMessages.recevoir(this, sbn) } catch (t: Throwable) { Journal.erreur("Messages : lecture de la notification", t) }
        try { SourceAlertePluie.recevoir(this, sbn) } catch (t: Throwable) { Journal.erreur("Alerte pluie : lecture de la notification", t) }
        try { SourceRappel.recevoir(this, sbn) } catch (t: Throwable) { Journal.erreur("Rappel : lecture de la notification", t) }
    }

    // Notification retirée : transmise à l'alerte pluie avec la raison du retrait.
    override fun onNotificationRemoved(sbn: StatusBarNotification, rangs: RankingMap?, raison: Int) {
        SourceAlertePluie.retirer(sbn, raison)
        // The inherited implementation passes on to the narrower overloads, which is how the
        // single-argument version below is reached.
        super.onNotificationRemoved(sbn, rangs, raison)
    }

    // Notification retirée : oubliée des messages et du guidage ; si elle portait le guidage
    // affiché, celui-ci est effacé puis relu depuis les notifications concernées restantes.
    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        SourceMessages.retirer(sbn.key)
        // The key no longer counts as carrying guidance, whatever it did before.
        SourceGuidage.noterGuidage(sbn.packageName, sbn.key, false)
        if (!SourceGuidage.actif) return
        val e = SourceGuidage.etat.value
        // Only removal of a notification from the app whose guidance is displayed can invalidate
        // that display.
        if (e == null || e.appli != sbn.packageName) return
        // Une autre notification concernée reste-t-elle active ?
        var restantes: List<StatusBarNotification>? = null
        try {
            // The active list can still hold the removed notification, so its key is excluded. If
            // reading fails, the result is treated as an empty list.
            restantes = activeNotifications?.filter { SourceGuidage.concerne(it) && it.key != sbn.key }
        } catch (_: Exception) {}
        restantes = restantes ?: emptyList()
        // The state is cleared before re-analysis so a remaining notification without detail sees
        // no current state and may post the "no detail" text.
        SourceGuidage.etat.value = null
        if (restantes.isEmpty()) Journal.log("Guidage : terminé (${sbn.packageName})")
        else restantes.forEach { analyser(it) }
    }

    /** Extrait les données utiles (temps, distance, flèche...) du guidage de l'appli suivie. */
    private fun analyser(sbn: StatusBarNotification) {
        if (!SourceGuidage.actif || !SourceGuidage.concerne(sbn)) return   // guidage inactif ou notification non concernée
        val n = sbn.notification
        val ex = n.extras
        val titre = ex.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val texte = ex.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        // Seules les notifications continues (en cours ou de service au premier plan) ou de
        // catégorie navigation portent le guidage ; les autres sont ignorées (journalisées une fois).
        val continu = (n.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_FOREGROUND_SERVICE)) != 0
        // For example, flags with only FLAG_AUTO_CANCEL and category "msg" are rejected here,
        // while an ongoing notification of any category passes.
        if (!continu && n.category != Notification.CATEGORY_NAVIGATION) {
            SourceGuidage.noterGuidage(sbn.packageName, sbn.key, false)
            // The key includes the title, so each distinct ignored title is logged once per
            // notification id.
            if (vues.add("${sbn.packageName}/${sbn.id}/ignorée/$titre"))
                Journal.log("Guidage : message de ${sbn.packageName} ignoré (ni continu, ni de navigation) : « $titre »")
            return
        }
        val sousTexte = ex.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString().orEmpty()
        val grand = ex.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
        val info = ex.getCharSequence(Notification.EXTRA_INFO_TEXT)?.toString().orEmpty()
        // Journal de diagnostic : une fois par contenu visible distinct
        val cle = "${sbn.packageName}/${sbn.id}/$titre/$texte/$sousTexte"
        // HashSet.add returns true only the first time a key is seen, which gates both diagnostic
        // lines.
        if (vues.add(cle)) {
            val infoPrincipale = ex.getString("android.ongoingActivityNoti.primaryInfo").orEmpty()
            val infoSecondaire = ex.getString("android.ongoingActivityNoti.secondaryInfo").orEmpty()
            Journal.log("Guidage ← ${sbn.packageName} id=${sbn.id} continue=${(n.flags and Notification.FLAG_ONGOING_EVENT) != 0} titre=« $titre » texte=« $texte » sous=« $sousTexte » grand=« $grand » info=« $info » activité=« $infoPrincipale / $infoSecondaire » progression=${ex.getInt(Notification.EXTRA_PROGRESS, -1)}/${ex.getInt(Notification.EXTRA_PROGRESS_MAX, -1)} actions=${n.actions?.size ?: 0}")
            // Structure complète : canal, catégorie, gabarit, grande icône, actions et tous les extras
            val canal = n.channelId
            val cat = n.category
            val gab = ex.getString(Notification.EXTRA_TEMPLATE)?.substringAfterLast('$')
            val icone = n.largeIcon != null
            val acts = n.actions?.joinToString("|") { it.title?.toString() ?: "?" }
            val champs = ex.keySet().sorted().joinToString(" ; ") { k -> "$k=${resumerValeur(ex.get(k))}" }
            Journal.log("Guidage ⇐ ${sbn.packageName} canal=$canal catégorie=$cat gabarit=$gab grandeIcône=$icone actions=$acts champs=$champs")
            // Past 500 keys the whole set is emptied, so old contents may be logged again later.
            if (vues.size > 500) vues.clear()
        }
        // The notification is marked as not guiding, and the current state is left untouched.
        if (titre.isEmpty() && texte.isEmpty()) {                // rien à afficher
            SourceGuidage.noterGuidage(sbn.packageName, sbn.key, false)
            return
        }
        // If the app label cannot be read, the package name is used as the display name.
        val nom = try {
            val ai = packageManager.getApplicationInfo(sbn.packageName, 0)
            packageManager.getApplicationLabel(ai).toString()
        } catch (_: Exception) { sbn.packageName }
        // Flèche de manœuvre : grande icône.
        val manoeuvre: Bitmap? = try {
            // A BitmapDrawable's bitmap is reused, and any other drawable is drawn at 96×96.
            n.getLargeIcon()?.loadDrawable(this)?.let { enBitmap(it) }
        } catch (_: Exception) { null }

        // Distance : d'abord les infos structurées (primaryInfo, puis shortCriticalText),
        // sinon le texte libre (mesures SI et impériales).
        val distRegex = Regex("""\b\d+(?:[.,]\d+)?\s?(?:m|km|mi|ft|yd)\b""")
        // The structured fields win. Otherwise the first regex hit in text, big text and title is
        // used, so "Turn right in 300 m" yields "300 m" and "1,5 km" also matches.
        val distance = run {
            val info = ex.getString("android.ongoingActivityNoti.primaryInfo")?.takeIf { it.isNotBlank() }
                ?: ex.getString("android.shortCriticalText")?.takeIf { it.isNotBlank() }
            info ?: listOf(texte, grand, titre)
                .firstNotNullOfOrNull { distRegex.find(it)?.value } ?: ""
        }
        // Notification sans détail exploitable : ni distance, ni flèche (et hors catégorie
        // navigation, ou avec pour titre le seul nom de l'appli).
        val titreAppli = titre.trim().equals(nom, ignoreCase = true)   // titre réduit au nom de l'appli
        // With no distance and no arrow, a NAVIGATION-category notification is still treated as a
        // detailed one unless its title is just the app name.
        val sansDetail = distance.isEmpty() && manoeuvre == null &&
            (n.category != Notification.CATEGORY_NAVIGATION || titreAppli)
        // Preuve de navigation : un détail, la catégorie navigation, ou un mot de navigation
        val preuve = !sansDetail || n.category == Notification.CATEGORY_NAVIGATION ||
            MOT_NAVIGATION.containsMatchIn("$titre $texte")
        // Proof is recorded even when no detail is shown, so SourceGuidage.guide can later compare
        // apps.
        SourceGuidage.noterGuidage(sbn.packageName, sbn.key, preuve)
        if (sansDetail) {
            // N'affiche « sans détail » que si rien n'est affiché, si l'état actuel est nu et vient
            // de la même appli, ou s'il est nu, prouvé, et que son appli ne guide pas.
            val e = SourceGuidage.etat.value
            // A bare state has neither a distance nor an arrow.
            val eNu = e != null && e.distance.isEmpty() && e.manoeuvre == null
            // A bare state from app B is replaced by a proved bare state from app A only if
            // guide(B) is false, and a detailed state is never replaced by a bare one.
            if (e == null || (e.appli == sbn.packageName && eNu) ||
                (preuve && eNu && !SourceGuidage.guide(e.appli)))
                SourceGuidage.etat.value = Guidage(sbn.packageName, nom, null, "", "", "", "",
                    getString(R.string.guidage_sans_detail, nom))
            return
        }
        // Manœuvre dans le titre : retirer la distance, garder la suite
        val instruction = if (titre.isNotEmpty() && !distRegex.matches(titre.trim()))
            // "300 m · Turn left" becomes "Turn left". A title that is only "300 m" matches the
            // whole regex, so the text is used instead.
            titre.replace(distRegex, "").trim(' ', '·', '-', '•') else texte
        // Heure d'arrivée : cherchée dans le sous-texte, puis le texte, puis le grand texte.
        val heure = listOf(sousTexte, texte, grand).firstNotNullOfOrNull { HEURE.find(it)?.value } ?: ""
        // Reste à parcourir : d'après la progression (en mètres), sinon la distance d'un
        // sous-texte qui porte une heure.
        val champRestant = when {
            // A maximum above 1000 is read as metres. For example, max 25000 with progress 12000
            // leaves 13000, shown as "13". 1500 left gives "1.5" (with the locale's decimal
            // separator), and 800 left gives 800 metres.
            n.extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0) > 1000 -> {
                val restant = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0) - n.extras.getInt(Notification.EXTRA_PROGRESS, 0)
                if (restant >= 10_000) getString(R.string.km_restants, (restant / 1000).toString())
                else if (restant >= 1_000) getString(R.string.km_restants, "%.1f".format(restant / 1000.0))
                else getString(R.string.m_restants, restant)
            }
            // Without usable progress, a sub-text carrying an hour such as "14:05 · 12 km"
            // supplies the remaining distance, here "12 km".
            HEURE.containsMatchIn(sousTexte) ->
                distRegex.find(sousTexte)?.value?.let { getString(R.string.distance_restante, it) }.orEmpty()
            else -> ""
        }
        // Blank parts are dropped, so a single present part appears without a separator.
        val detail = listOf(champRestant, info).filter { it.isNotBlank() }.joinToString(" · ")
        SourceGuidage.etat.value = Guidage(sbn.packageName, nom, manoeuvre, distance, instruction,
            "", heure, detail)
    }

    /** Aperçu lisible d'une valeur d'extra, pour le journal. */
    private fun resumerValeur(v: Any?): String = when (v) {
        // Null shows as a symbol, and text values have their line breaks marked and are cut to 120
        // characters.
        null -> "∅"
        is CharSequence, is Number, is Boolean -> v.toString().replace("\n", " ⏎ ").take(120).let { if (it.length == 120) "$it…" else it }
        is Bitmap -> "bitmap ${v.width}x${v.height}"
        is Icon -> "icône"
        is Array<*> -> "[" + v.size + "] " + v.take(4).joinToString(", ") { resumerValeur(it) }
        is Bundle -> "{" + v.keySet().joinToString(", ") { "$it=${resumerValeur(v.get(it))}" }.take(200) + "}"
        else -> v.javaClass.simpleName
    }

    /**
     * Used only for the large-icon arrow.
     */
    private fun enBitmap(d: Drawable): Bitmap =
        if (d is BitmapDrawable) d.bitmap else d.toBitmap(96, 96)

    private val vues = HashSet<String>()   // clés des notifications déjà journalisées

    companion object {
        // Indices de navigation dans le titre ou le texte.
        private val MOT_NAVIGATION = Regex("""(?i)navig|naveg""")
        // Heure au format H:MM ou HH:MM.
        private val HEURE = Regex("""\b\d{1,2}:\d{2}\b""")
    }
}
