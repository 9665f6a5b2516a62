/*
 * Collects phone message notifications passed in by the notification listener, keeps the newest
 * few in the observable recus list and can answer them through the reply action the messaging app
 * published. recevoir filters and deduplicates each notification, stores its reply action in
 * reponses under the notification key, looks up a callback number, then hands the message to
 * ajouter, which publishes the list and calls surMessage. retirer, vider and repondre use the same
 * keys, so a reply works only while the message is still in recus and its action is still in
 * reponses. banc injects fake messages marked factice, which repondre counts but never sends.
 */
package com.fenmenex.solostrada.sources

import android.Manifest
import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import com.fenmenex.solostrada.Journal
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Messages du téléphone : WhatsApp, SMS, Telegram… tout ce qui prévient par une vraie
 * notification Android est recueilli, avec le nom de l'application.
 *
 * Le fonctionnement est passif : le lecteur de notifications reçoit une notification déjà créée
 * par l'application de messagerie.
 *
 * On ne lit que ce qui a été reconnu comme message : les notifications de catégorie message et
 * les notifications au format MessagingStyle. Les notifications permanentes et les résumés de
 * groupe sont écartés.
 *
 * Les messages restent en mémoire et sont périmés automatiquement au bout de [DUREE_MS].
 *
 * La réponse repart par l'action directe que l'application de messagerie a elle-même publiée
 * avec sa notification. Une notification sans réponse directe ne permet pas de répondre.
 */
object SourceMessages {

    /** Nombre de messages gardés en mémoire, du plus récent au plus ancien. */
    const val MAX = 3

    /** Un message disparaît de la liste une fois cette durée écoulée. */
    const val DUREE_MS = 20 * 60_000L

    /** Numéro d'appel des faux messages du banc d'essai. */
    const val NUMERO_BANC = "banc"

    /** Les messages gardés, du plus récent au plus ancien. */
    val recus = MutableStateFlow<List<MessageRecu>>(emptyList())

    /** Appelé à chaque message reçu. */
    var surMessage: ((MessageRecu) -> Unit)? = null

    /** Les messages ne sont recueillis que si ceci renvoie vrai. */
    var actif: () -> Boolean = { true }

    /** Applications du réglage « Modes » — quelles messageries sont lues. */
    var autorisee: (String) -> Boolean = { true }

    /** Appelé avec le paquet de chaque messagerie vue, autorisée ou non. */
    var surAppliVue: (String) -> Unit = {}

    // Action de réponse directe de chaque notification, par clé.
    private val reponses = HashMap<String, Notification.Action>()

    /** Contenu de chaque notification déjà lue — les répétitions sont écartées. */
    private val vus = HashMap<String, String>()

    /** Applications signalées une fois non autorisées (évite de répéter le journal). */
    private val ignoreesDites = HashSet<String>()

    /**
     * Each check returns early: listening switched on, not our own package, recognised as a
     * message, not ongoing or a group summary, has text and a sender, app allowed, not a repeat.
     * Only a notification that passes all of them reaches ajouter.
     */
    fun recevoir(ctx: Context, sbn: StatusBarNotification) {
        if (!SourceGuidage.actif || !actif()) return
        if (sbn.packageName == ctx.packageName) return // nos propres notifications, jamais lues
        val n = sbn.notification

        // Any failure while extracting the MessagingStyle counts as no style, so only the category
        // can then qualify the notification.
        val style = try {
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        } catch (_: Throwable) {
            null
        }
        val messagerie = n.category == Notification.CATEGORY_MESSAGE
        if (!messagerie && style == null) return

        // Ni les notifications permanentes, ni les résumés de groupe.
        if (n.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_GROUP_SUMMARY) != 0) return

        val ex = n.extras
        val dernier = style?.messages?.lastOrNull()
        // The text of the last MessagingStyle message wins; EXTRA_TEXT is used only when there is
        // no style or that message has no text.
        val texte = (dernier?.text
            ?: ex.getCharSequence(Notification.EXTRA_TEXT))?.toString()?.trim().orEmpty()
        val titre = ex.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        val groupe = style?.conversationTitle?.toString()?.trim().orEmpty()
        val auteur = dernier?.person?.name?.toString()?.trim().orEmpty()
        // Un dernier message sans expéditeur n'est pas lu.
        if (dernier != null && dernier.person == null) return

        // Example: author "Ana" in conversation "Famille" gives "Ana (Famille)"; if the
        // conversation title equals the author, just "Ana"; with no author, the notification title
        // is used.
        val de = when {
            auteur.isNotEmpty() && groupe.isNotEmpty() && auteur != groupe -> "$auteur ($groupe)"
            auteur.isNotEmpty() -> auteur
            else -> titre
        }
        if (texte.isEmpty() || de.isEmpty()) return

        // La messagerie est signalée avant la vérification de l'autorisation.
        surAppliVue(sbn.packageName)

        if (!autorisee(sbn.packageName)) {
            if (ignoreesDites.add(sbn.packageName)) {
                Journal.log("Messages : ${sbn.packageName} n'est pas cochée sur le téléphone, " +
                    "ses messages ne vont pas sur la moto")
            }
            return
        }

        // Keyed by sbn.key, so the same notification posted again with unchanged text is ignored,
        // while a new text under the same key passes and replaces the entry.
        if (vus[sbn.key] == texte) return // même message, notification re-signalée
        // Once more than 200 keys are stored the whole map is emptied, after which an older
        // notification posted again with the same text is read again.
        if (vus.size > 200) vus.clear()
        vus[sbn.key] = texte

        // Only an action whose RemoteInput accepts free-form text counts as a direct reply; when a
        // new post of the same key has none, the action stored from the earlier post is dropped.
        val action = n.actions?.firstOrNull { it.remoteInputs?.any { i -> i.allowFreeFormInput } == true }
        if (action != null) reponses[sbn.key] = action else reponses.remove(sbn.key)

        // The raw package name stands in when the app label can't be resolved.
        val appli = try {
            ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(sbn.packageName, 0))
                .toString()
        } catch (_: Throwable) {
            sbn.packageName
        }
        // Numéro de l'expéditeur, vide s'il est introuvable.
        val appel = try {
            // The person URI of the last message is tried first; the contact name search uses the
            // author, or the title when there is no author.
            numeroDe(ctx, dernier?.person?.uri, auteur.ifEmpty { titre })
        } catch (_: Throwable) {
            ""
        }
        val m = MessageRecu(sbn.key, sbn.packageName, appli, de, texte, System.currentTimeMillis(),
            repondable = action != null, appel = appel)
        Journal.log("Messages : reçu de $de par $appli (${texte.length} caractères, " +
            "${if (m.repondable) "réponse possible" else "sans réponse directe"}, " +
            "${if (appel.isEmpty()) "numéro inconnu" else "rappel possible"})")
        ajouter(m)
    }

    /**
     * Le numéro de l'expéditeur. Pris directement dans une adresse « tel: », sinon cherché dans
     * les contacts (si la permission est accordée), par la fiche du contact puis par le nom.
     */
    private fun numeroDe(ctx: Context, uri: String?, nom: String): String {
        // A "tel:" URI carries the number itself, percent-decoded, and needs no contacts
        // permission.
        if (uri != null && uri.startsWith("tel:")) {
            return Uri.decode(uri.substring(4)).trim()
        }
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return ""
        val tel = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val colonnes = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        // Super-primary numbers sort first, then primary ones, so lire keeps the contact's
        // preferred number.
        val ordre = "${ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY} DESC, " +
            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC"
        // A contact URI is resolved to the current contact, whose last path segment is read as the
        // numeric id; if the lookup fails or finds no number, the name search below still runs.
        if (uri != null && uri.startsWith("content://com.android.contacts")) {
            val fiche = try {
                ContactsContract.Contacts.lookupContact(ctx.contentResolver, Uri.parse(uri))
            } catch (_: Throwable) {
                null
            }
            val id = fiche?.lastPathSegment?.toLongOrNull()
            if (id != null) {
                val n = lire(ctx, tel, colonnes, ordre,
                    "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?", arrayOf(id.toString()))
                if (n.isNotEmpty()) return n
            }
        }
        if (nom.isBlank()) return ""
        // The display name must match exactly, ignoring case only.
        return lire(ctx, tel, colonnes, ordre,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} = ? COLLATE NOCASE", arrayOf(nom.trim()))
    }

    /** Premier numéro par contact ; un seul contact sous ce nom, sinon on ne devine pas. */
    private fun lire(
        ctx: Context,
        tel: Uri,
        colonnes: Array<String>,
        ordre: String,
        selection: String,
        arguments: Array<String>,
    ): String {
        // Insertion-ordered map from contact id to the first non-empty number met, which the sort
        // order makes the preferred one.
        val parContact = LinkedHashMap<Long, String>()
        ctx.contentResolver.query(tel, colonnes, selection, arguments, ordre)?.use { c ->
            while (c.moveToNext()) {
                val numero = c.getString(1)?.trim().orEmpty()
                if (numero.isNotEmpty()) parContact.putIfAbsent(c.getLong(0), numero)
            }
        }
        // Zero matching contacts, or two contacts sharing a name, both give an empty string.
        return if (parContact.size == 1) parContact.values.first() else ""
    }

    /**
     * Un message nouveau prend la tête de liste, les autres glissent d'un rang ; au-delà du
     * maximum le plus ancien tombe, et les messages périmés sont retirés.
     */
    private fun ajouter(m: MessageRecu) {
        val limite = System.currentTimeMillis() - DUREE_MS
        // Example with MAX 3: list [B, C, D] and new A gives [A, B, C]. An older entry with A's
        // key is removed first, so a key appears once, and entries older than DUREE_MS go even if
        // fewer than three remain; expiry is applied only here, when a message is added.
        recus.value = (listOf(m) + recus.value.filter { it.cle != m.cle && it.quand > limite })
            .take(MAX)
        // The listener is called only after the new list has been published.
        surMessage?.invoke(m)
    }

    /** Efface un message et ce qu'on en a mémorisé. */
    fun retirer(cle: String) {
        // Forgetting the dedup entry lets the same key be read again; the list is reassigned only
        // when the key is in it, so recus emits no identical value.
        reponses.remove(cle)
        vus.remove(cle)
        if (recus.value.any { it.cle == cle }) recus.value = recus.value.filter { it.cle != cle }
    }

    /** Vide la liste et la mémoire. */
    fun vider() {
        reponses.clear()
        vus.clear()
        // Apps already logged as not allowed are forgotten too, so they will be logged again.
        ignoreesDites.clear()
        recus.value = emptyList()
    }

    /**
     * Répond au message, par l'action directe publiée par l'application de messagerie.
     * Renvoie false si la réponse n'est pas possible (message disparu, pas de réponse directe,
     * échec de l'envoi).
     */
    fun repondre(ctx: Context, cle: String, texte: String): Boolean {
        // The lookup goes through recus, so a message that expired or was pushed out can't be
        // answered even if its action is still stored.
        val m = recus.value.firstOrNull { it.cle == cle }
        if (m == null) {
            Journal.log("Messages : réponse impossible, le message n'est plus là")
            return false
        }
        // A fake message is removed as if answered and reports success.
        if (m.factice) {
            // Banc d'essai : la réponse se compte, elle ne s'envoie pas.
            Journal.log("Messages (banc) : réponse à ${m.de}, non envoyée " +
                "(faux message, ${texte.length} caractères)")
            retirer(cle)
            return true
        }
        val action = reponses[cle]
        if (action == null) {
            Journal.log("Messages : ${m.appli} ne propose pas de réponse directe")
            return false
        }
        return try {
            val resultats = Bundle()
            // The same text goes under the result key of every RemoteInput of the action.
            for (input in action.remoteInputs ?: emptyArray()) {
                resultats.putCharSequence(input.resultKey, texte)
            }
            val intention = Intent()
            // The results are attached to an empty Intent, which is sent as the fill-in for the
            // app's PendingIntent; any exception, such as a cancelled intent, is caught below and
            // yields false. A real reply leaves the message in the list.
            RemoteInput.addResultsToIntent(action.remoteInputs, intention, resultats)
            action.actionIntent.send(ctx, 0, intention)
            Journal.log("Messages : réponse à ${m.de} remise à ${m.appli} (${texte.length} caractères)")
            true
        } catch (e: Exception) {
            Journal.erreur("Messages : réponse par ${m.appli}", e)
            false
        }
    }

    /** Banc d'essai : injecte un faux message sans attendre un vrai ; un texte vide vide la liste. */
    fun banc(de: String, texte: String, appli: String) {
        // An empty text clears the list, the stored actions and the dedup memory.
        if (texte.isEmpty()) {
            vider()
            Journal.log("Messages (banc) : liste vidée")
            return
        }
        Journal.log("Messages (banc) : faux message de $de par $appli (${texte.length} caractères)")
        // The key is built from the current time so that each fake message is distinct; the
        // callback number is NUMERO_BANC.
        ajouter(MessageRecu("banc:${System.currentTimeMillis()}", "banc", appli, de, texte,
            System.currentTimeMillis(), repondable = true, factice = true, appel = NUMERO_BANC))
    }
}
