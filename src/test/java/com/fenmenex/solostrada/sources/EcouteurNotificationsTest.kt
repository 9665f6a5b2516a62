/*
 * The notification listener from its start (the service built by Robolectric, connected, then given
 * the notifications that other apps post): a messaging notification becomes a MessageRecu whose
 * reply goes back through the app's RemoteInput action, a reminder is announced once however often
 * it is posted, a navigation app's ongoing notification becomes the Guidage shown, cleared when
 * the notification goes, and the rain radar's alert is read, then its cancellation passed on.
 */
package com.fenmenex.solostrada.sources

import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.fenmenex.solostrada.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EcouteurNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var ecouteur: EcouteurNotifications

    @Before
    fun connecter() {
        // SourceGuidage and SourceMessages are shared objects that outlive a test, so guidance is
        // enabled and the message list emptied before each one. Without this, the single() in the
        // message test could see a message left over from an earlier test.
        SourceGuidage.activer(true)
        SourceMessages.vider()
        ecouteur = Robolectric.buildService(EcouteurNotifications::class.java).create().get()
        // Robolectric's create() runs only onCreate, so the test calls onListenerConnected itself,
        // as the system would once the listener is bound; every test then posts straight into this
        // instance.
        ecouteur.onListenerConnected()
    }

    /** Une application installée sous son nom. */
    private fun installer(paquet: String, nom: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = paquet
            // nonLocalizedLabel is the name the listener reports as the app, which is why the
            // assertions expect "Messagerie", "Agenda" and "OsmAnd".
            applicationInfo = ApplicationInfo().apply { packageName = paquet; nonLocalizedLabel = nom }
        })

    /** La notification telle que le système la remet au lecteur. */
    private fun publiee(paquet: String, id: Int, n: Notification) =
        StatusBarNotification(paquet, paquet, id, null, 10_123, 0, n, Process.myUserHandle(), null,
            System.currentTimeMillis())

    private fun notification(b: Notification.Builder.() -> Unit): Notification =
        Notification.Builder(app, "canal").setSmallIcon(android.R.drawable.ic_dialog_info).apply(b).build()

    @Test
    fun unMessageRecuEtSaReponseParLActionDeLAppli() {
        installer("org.exemple.messagerie", "Messagerie")
        // The PendingIntent is mutable so that the RemoteInput reply text can be filled into its
        // intent when SourceMessages sends it.
        val repondre = PendingIntent.getBroadcast(app, 0, Intent("org.exemple.REPONDRE"), PendingIntent.FLAG_MUTABLE)
        val n = notification {
            setCategory(Notification.CATEGORY_MESSAGE)
            style = Notification.MessagingStyle(Person.Builder().setName("Moi").build())
                .setConversationTitle("Famille")
                .addMessage("On se retrouve à midi ?", System.currentTimeMillis(), Person.Builder().setName("Ana").build())
            addAction(Notification.Action.Builder(null, "Répondre", repondre)
                .addRemoteInput(RemoteInput.Builder("texte").setAllowFreeFormInput(true).build()).build())
        }
        val sbn = publiee("org.exemple.messagerie", 7, n)
        ecouteur.onNotificationPosted(sbn)

        val m = SourceMessages.recus.value.single()
        // The sender and the conversation title are combined as "Ana (Famille)", and repondable is
        // true because the action carries a RemoteInput.
        assertEquals(listOf(sbn.key, "Messagerie", "Ana (Famille)", "On se retrouve à midi ?", true),
            listOf(m.cle, m.appli, m.de, m.texte, m.repondable))

        assertEquals(true, SourceMessages.repondre(app, m.cle, "J'arrive"))
        // Robolectric records every broadcast sent. The reply is found as the last one with the
        // app's action, and its text is read back under the RemoteInput key "texte".
        val envoye = shadowOf(app).broadcastIntents.last { it.action == "org.exemple.REPONDRE" }
        assertEquals("J'arrive", RemoteInput.getResultsFromIntent(envoye)?.getCharSequence("texte")?.toString())
    }

    @Test
    fun unRappelEstAnnonceUneFois() {
        installer("org.exemple.agenda", "Agenda")
        val rappels = mutableListOf<Rappel>()
        // The callback is replaced for this test, so every announcement ends up in rappels.
        SourceRappel.surRappel = { rappels += it }
        val n = notification {
            setCategory(Notification.CATEGORY_REMINDER)
            setContentTitle("Contrôle technique"); setContentText("Garage, 14 h")
        }
        // Publiée puis republiée (mise à jour à l'identique) : une seule annonce.
        ecouteur.onNotificationPosted(publiee("org.exemple.agenda", 3, n))
        ecouteur.onNotificationPosted(publiee("org.exemple.agenda", 3, n))

        // Two posts with the same content produce exactly one Rappel.
        assertEquals(listOf(Rappel("Agenda", "Contrôle technique", "Garage, 14 h")), rappels)
    }

    @Test
    fun uneNotificationDeNavigationDevientLeGuidage() {
        installer("net.osmand", "OsmAnd")
        val n = notification {
            setOngoing(true)
            setContentTitle("300 m · Tournez à gauche"); setContentText("Rue de la Paix")
            setSubText("14:05 · 12 km")
        }
        val sbn = publiee("net.osmand", 1, n)
        ecouteur.onNotificationPosted(sbn)

        // The title "300 m · Tournez à gauche" splits into distance and instruction. The subtext
        // "14:05 · 12 km" splits into "14:05" and "12 km", and the remaining distance is passed
        // through R.string.distance_restante.
        assertEquals(Guidage("net.osmand", "OsmAnd", null, "300 m", "Tournez à gauche", "", "14:05",
            app.getString(R.string.distance_restante, "12 km")), SourceGuidage.etat.value)

        // The removal of the same notification clears the shown Guidage back to null.
        ecouteur.onNotificationRemoved(sbn, null, NotificationListenerService.REASON_APP_CANCEL)
        assertNull(SourceGuidage.etat.value)
    }

    @Test
    fun uneAlerteDuRadarDePluiePuisSonRetrait() {
        val alertes = mutableListOf<AlertePluie>()
        var effacees = 0
        SourceAlertePluie.surAlerte = { alertes += it }
        SourceAlertePluie.surEffacee = { effacees++ }
        val sbn = publiee("de.mdiener.rain.usa", 1979, notification {
            setContentTitle("Pluie ≈ 3,5 km"); setContentText("Intensité 6/10")
        })
        ecouteur.onNotificationPosted(sbn)
        // The app is not installed here, yet its name is expected as "Rain Alarm". "Pluie ≈ 3,5
        // km" gives the value "3,5" and the unit "km", and "Intensité 6/10" maps to FORTE.
        assertEquals(listOf(AlertePluie("Rain Alarm", "3,5", "km", IntensitePluie.FORTE)), alertes)

        ecouteur.onNotificationRemoved(sbn, null, NotificationListenerService.REASON_CANCEL)
        assertEquals(1, effacees)
        // L'appli retire elle-même l'alerte quand la pluie est passée.
        ecouteur.onNotificationRemoved(sbn, null, NotificationListenerService.REASON_APP_CANCEL)
        // surEffacee fires on each removal whatever its reason: once after a user dismissal
        // (REASON_CANCEL), then again after the app's own cancel, so the count goes from 1 to 2.
        assertEquals(2, effacees)
    }
}
