/*
 * Sets up the process at start. It installs a crash handler that logs before passing the crash on,
 * then loads settings and the journal. Only in the main process, whose name equals the package
 * name, does it start the background modules and post the listening start. The notification
 * channel is created in every process.
 */
package com.fenmenex.solostrada

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Handler
import com.fenmenex.solostrada.maj.MiseAJour
import com.fenmenex.solostrada.maj.Usage
import com.fenmenex.solostrada.serveur.AdbMaison
import com.fenmenex.solostrada.serveur.ServeurMaison
import com.fenmenex.solostrada.sources.SuiviBatterie
import com.fenmenex.solostrada.ui.Strada

/**
 * Point de départ de l'application : on y crée le canal de notification.
 */
class App : Application() {

    companion object { const val CANAL_NOTIF = "session_myspin" }

    override fun onCreate() {
        // Tout plantage passe d'abord dans le journal.
        val precedent = Thread.getDefaultUncaughtExceptionHandler()
        // The handler is chained: the crash is logged first, then the previous handler, if there
        // was one, still runs, so the platform's usual crash behaviour is kept.
        Thread.setDefaultUncaughtExceptionHandler { fil, cause ->
            Journal.erreur("PLANTAGE sur le fil " + fil.name, cause)
            precedent?.uncaughtException(fil, cause)
        }
        super.onCreate()
        // Réglages avant tout le reste.
        Strada.charger(this)
        Journal.init(this)
        if (getProcessName() == packageName) SondeLenteur.demarrer()
        if (getProcessName() == packageName) {
            ServeurMaison.init(this)
            AdbMaison.init(this)
            Usage.init(this)
            MiseAJour.init(this)
            SuiviBatterie.init(this)
        }
        val canal = NotificationChannel(
            CANAL_NOTIF, getString(R.string.notif_canal), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
        if (getProcessName() == packageName) {
            // Posted to the main looper, so the start decision runs after onCreate has returned.
            Handler(mainLooper).post {
                Demarrage.lancerSiVoulu(this, "démarrage du processus")
            }
        }
    }
}
