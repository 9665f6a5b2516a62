/*
 * ReveilWifi and its receiver: the Wi-Fi callback's broadcast, as Android sends it through the
 * registered PendingIntent, makes AdbMaison try a launch of the helper; without Wi-Fi that launch
 * arms the reminder alarm, whose broadcast posts the notification asking for a few seconds of Wi-Fi;
 * the re-pairing notification opens the advanced-access screen to pair, and effacer clears both.
 */
package com.fenmenex.solostrada.serveur

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.attendre
import com.fenmenex.solostrada.ui.AccesAvanceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReveilWifiTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifs get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** L'intention de diffusion que ReveilWifi a confiée à Android pour [action], si elle existe. */
    private fun confiee(action: String) = PendingIntent.getBroadcast(app, action.hashCode(),
        Intent(app, ReveilWifiReceiver::class.java).setAction(action),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)

    @Test
    fun leWifiRetrouveFaitTenterUnLancementPuisLeRappelPrevient() {
        // Jumelé, la veille absente (pas son jeton), et aucun Wi-Fi utilisable pour adb.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        app.applicationInfo.sourceDir = System.getenv("CLASSPATH").orEmpty()
        garderJeton(app, "pas-le-jeton-de-la-veille")
        app.getSharedPreferences("serveur", 0).edit().putBoolean("jumele", true).commit()
        ServeurMaison.init(app)
        attendre("la veille vue absente") { ServeurMaison.etat.value == ServeurMaison.Etat.ABSENT }
        AdbMaison.init(app)
        Thread.sleep(1000) // une relance éventuelle de la veille absente s'achève
        ReveilWifi.rearmerRappel()
        val prevus = Regex("Adb : rappel prévu dans 3 min").findAll(Journal.texteComplet()).count()

        confiee("com.fenmenex.solostrada.WIFI_DISPONIBLE")!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        attendre("le réveil reçu") { "Adb : Wi-Fi apparu (réveil par Android)" in Journal.texteComplet() }
        attendre("le lancement tenté, le rappel prévu") {
            Regex("Adb : rappel prévu dans 3 min").findAll(Journal.texteComplet()).count() > prevus
        }
        val alarme = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarme.type)

        alarme.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        attendre("la notification Wi-Fi") { notifs.getNotification(41) != null }
        assertEquals(app.getString(com.fenmenex.solostrada.R.string.wifi_notif_titre),
            notifs.getNotification(41).extras.getString("android.title"))
    }

    @Test
    fun leRejumelageOuvreLAccesAvancePourJumelerEtSEfface() {
        ReveilWifi.montrerJumelage(app)
        val notif = notifs.getNotification(42)
        assertNotNull(notif)
        val ouvre = shadowOf(notif.contentIntent).savedIntent
        assertEquals(AccesAvanceActivity::class.java.name, ouvre.component!!.className)
        assertTrue(ouvre.getBooleanExtra("jumeler", false))
        ReveilWifi.montrer(app)
        ReveilWifi.effacer(app)
        assertEquals(0, notifs.size())
    }
}
