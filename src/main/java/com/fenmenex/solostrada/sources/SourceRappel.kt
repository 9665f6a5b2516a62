/*
 * Filters incoming status-bar notifications down to fresh reminder and event notifications and
 * hands each one, once, to the surRappel callback, while full-screen notifications are reported
 * per package through surPleinEcran. recevoir is synchronized and owns the dits and pleinsEcrans
 * maps, which banc shares by clearing dits under the same lock before posting a test reminder
 * tagged banc-rappel that recevoir lets through.
 */
package com.fenmenex.solostrada.sources

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.service.notification.StatusBarNotification
import com.fenmenex.solostrada.Journal

/**
 * Notifications de rappel et d'événement, annoncées une fois chacune : catégories
 * Android standard plus une liste blanche d'applications d'agenda.
 */
object SourceRappel {

	/** Délai pendant lequel une même notification n'est pas annoncée de nouveau. */
	private const val REPOS_MS = 120_000L

	/** Délai minimal entre deux avis plein écran d'une même application. */
	private const val REPOS_PLEIN_ECRAN_MS = 10_000L

	/** Âge maximal d'une notification pour qu'elle soit prise en compte. */
	private const val FRAICHE_MS = 60_000L

	/** Appelé pour chaque rappel à annoncer. */
	var surRappel: ((Rappel) -> Unit)? = null

	/** Appelé, avec le nom du paquet, pour une notification plein écran. */
	var surPleinEcran: ((String) -> Unit)? = null

	/** Applications d'agenda acceptées quelle que soit la catégorie de leurs notifications. */
	private val AGENDAS = setOf("com.samsung.android.calendar", "com.google.android.calendar",
		"com.samsung.android.app.reminder")

	/** Clé de notification → instant de son annonce. */
	private val dits = HashMap<String, Long>()
	/** Paquet → instant de son dernier avis plein écran. */
	private val pleinsEcrans = HashMap<String, Long>()

	@Synchronized
	fun recevoir(ctx: Context, sbn: StatusBarNotification) {
		// While SourceGuidage.actif is false nothing is read or remembered, so notifications
		// received then leave no trace in dits or pleinsEcrans.
		if (!SourceGuidage.actif)
			return
		// The app's own notifications are dropped, except the test one that banc posts under the
		// banc-rappel tag.
		val banc = sbn.packageName == ctx.packageName && sbn.tag == TAG_BANC
		if (sbn.packageName == ctx.packageName && !banc)
			return
		val n = sbn.notification
		val maintenant = System.currentTimeMillis()
		// Example: a notification posted 61 s ago gives 61 000 > 60 000 and is dropped, while one
		// posted exactly 60 s ago passes.
		if (maintenant - sbn.postTime > FRAICHE_MS)
			return // trop ancienne
		// Plein écran : signalé au plus une fois par REPOS_PLEIN_ECRAN_MS et par paquet.
		if (n.fullScreenIntent != null) {
			val l = pleinsEcrans[sbn.packageName]
			// A package never seen reads as 0, so its first full-screen notification always
			// passes; a second one 9 s later is dropped, and one 10 s later is reported.
			if (maintenant - (l ?: 0L) >= REPOS_PLEIN_ECRAN_MS) {
				pleinsEcrans[sbn.packageName] = maintenant
				Journal.log("Rappel : notification plein écran de ${sbn.packageName} " +
					"(catégorie ${n.category ?: "aucune"})")
				// The full-screen report comes before the category filter, so it fires even for
				// notifications that are not announced as reminders.
				surPleinEcran?.invoke(sbn.packageName)
			}
		}
		// Agenda packages skip the category test, and every other package needs CATEGORY_REMINDER
		// or CATEGORY_EVENT; a null category fails it.
		val agenda = sbn.packageName in AGENDAS
		if (n.category != Notification.CATEGORY_REMINDER && n.category != Notification.CATEGORY_EVENT
			&& !agenda)
			return
		// Either flag set is enough to drop the notification.
		if (n.flags and (Notification.FLAG_GROUP_SUMMARY or Notification.FLAG_ONGOING_EVENT) != 0)
			return // résumé de groupe ou notification permanente
		// Newlines become spaces so title and text stay on one line, and missing extras give empty
		// strings.
		val titre = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
			?.replace('\n', ' ')?.trim().orEmpty()
		val texte = n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
			?.replace('\n', ' ')?.trim().orEmpty()
		// If the label lookup throws, the package name stands in as the application name.
		val appli = runCatching {
			ctx.packageManager.getApplicationLabel(
				ctx.packageManager.getApplicationInfo(sbn.packageName, 0)
			).toString()
		}.getOrDefault(sbn.packageName)
		// Ce que porte la notification, pour le journal.
		val forme = "catégorie ${n.category ?: "aucune"}, canal ${n.channelId}, " +
			"${if (n.fullScreenIntent != null) "plein écran" else "sans plein écran"}, " +
			"titre de ${titre.length} caractères, texte de ${texte.length}"
		// A missing or blank title returns before the key is stored in dits, so a later update of
		// the same notification that has a title can still be announced.
		if (titre.isEmpty()) {
			Journal.log("Rappel ← ${sbn.packageName} ($forme) : sans titre, ignoré")
			return
		}
		// Oublie les annonces plus vieilles que REPOS_MS.
		dits.entries.removeAll { maintenant - it.value >= REPOS_MS }
		// The pruning just above runs first, so a key announced 120 s or more ago counts as new
		// again. Example: an announcement made 45 s ago logs "déjà dit il y a 45 s".
		if (dits.containsKey(sbn.key)) {
			val tantot = (maintenant - dits.getValue(sbn.key)) / 1000
			Journal.log("Rappel ← ${sbn.packageName} ($forme) : déjà dit il y a $tantot s")
			return
		}
		// The key is stored before the callback runs, so an exception thrown by surRappel still
		// leaves it marked as announced.
		dits[sbn.key] = maintenant
		Journal.log("Rappel ← ${sbn.packageName} ($forme) : annoncé")
		surRappel?.invoke(Rappel(appli, titre, texte))
	}

	/**
	 * Banc d'essai : publie une fausse notification de rappel au nom de l'application
	 * (texte vide : la retire), ou simule un avis plein écran.
	 */
	fun banc(ctx: Context, titre: String, texte: String, plein: Boolean) {
		// A full-screen test posts nothing and passes the fixed string "banc" to surPleinEcran in
		// place of a package name.
		if (plein) {
			Journal.log("Rappel (banc) : fausse notification plein écran")
			surPleinEcran?.invoke("banc")
			return
		}
		val nm = ctx.getSystemService(NotificationManager::class.java)
		// Cancelling uses the same tag and ID as notify below, so it removes exactly the test
		// notification.
		if (texte.isEmpty()) {
			nm.cancel(TAG_BANC, ID_BANC)
			Journal.log("Rappel (banc) : notification retirée")
			return
		}
		// Le banc repart d'une mémoire vide.
		synchronized(this) { dits.clear() }
		// CATEGORY_REMINDER lets the test notification pass the category filter in recevoir, which
		// still ignores it if titre is empty.
		val n = Notification.Builder(ctx, "session_myspin")
			.setSmallIcon(android.R.drawable.ic_menu_today)
			.setContentTitle(titre).setContentText(texte)
			.setCategory(Notification.CATEGORY_REMINDER).setAutoCancel(true).build()
		Journal.log("Rappel (banc) : fausse notification de rappel publiée " +
			"(titre de ${titre.length} caractères)")
		nm.notify(TAG_BANC, ID_BANC, n)
	}

	private const val ID_BANC = 4512
	private const val TAG_BANC = "banc-rappel"
}
