/*
 * Stand-in for androidx.core's NotificationCompat.MessagingStyle (Google's repository only): reads a
 * posted notification's messaging style back from its extras (template, conversation title and the
 * message bundles), as the platform writes them.
 */
package androidx.core.app

import android.app.Notification
import android.os.Bundle

/** Espace de noms de [MessagingStyle]. */
class NotificationCompat private constructor() {

    /** Style « messagerie » relu d'une notification : titre de conversation et messages. */
    class MessagingStyle private constructor(
        val conversationTitle: CharSequence?,
        val messages: List<Message>,
    ) {
        /** Un message : son texte et son expéditeur (null : l'utilisateur lui-même). */
        class Message(val text: CharSequence?, val person: Person?)

        companion object {
            /** Le style de [n], ou null si la notification n'en porte pas. */
            @JvmStatic
            fun extractMessagingStyleFromNotification(n: Notification): MessagingStyle? {
                val ex = n.extras ?: return null
                val modele = ex.getString(Notification.EXTRA_TEMPLATE)
                if (modele != Notification.MessagingStyle::class.java.name && !ex.containsKey(Notification.EXTRA_MESSAGES)) return null
                @Suppress("DEPRECATION")
                val messages = ex.getParcelableArray(Notification.EXTRA_MESSAGES).orEmpty().mapNotNull { it as? Bundle }.map { b ->
                    @Suppress("DEPRECATION")
                    val personne = (b.getParcelable("sender_person") as? android.app.Person)?.let { Person(it.name, it.uri) }
                        ?: b.getCharSequence("sender")?.let { Person(it, null) }
                    Message(b.getCharSequence("text"), personne)
                }
                return MessagingStyle(ex.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE), messages)
            }
        }
    }
}
