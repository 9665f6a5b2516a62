/*
 * Test helper: starts the helper's listener in this JVM once (as app_process would, with the token
 * that surefire puts in the environment) and makes the app know it: its token, and the app's APK
 * path equal to the listener's CLASSPATH so that no relaunch is asked. Never sends it "arret".
 */
package com.fenmenex.solostrada.serveur

import android.app.Application
import org.junit.Assert.assertTrue

/** Garde [jeton] comme jeton de la veille dans les préférences de l'appli. */
fun garderJeton(app: Application, jeton: String = System.getenv(Serveur.ENV_JETON)!!) =
    app.getSharedPreferences("serveur", 0).edit().putString("jeton", jeton).commit()

/** Met la veille en place pour [app] : lancée une seule fois par JVM, puis sondée. */
fun veilleEnPlace(app: Application) {
    app.applicationInfo.sourceDir = System.getenv("CLASSPATH").orEmpty()
    garderJeton(app)
    ServeurMaison.init(app)
    if (!ServeurMaison.attendreVeille(1)) {
        Thread { Serveur.main(emptyArray()) }.apply { isDaemon = true }.start()
        assertTrue(ServeurMaison.attendreVeille())
    }
    assertTrue(ServeurMaison.sonder(prevenir = false))
}
