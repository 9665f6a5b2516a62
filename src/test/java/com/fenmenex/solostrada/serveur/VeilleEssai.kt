/*
 * Test helpers: start the helper's listener in this JVM once (as app_process would, with the token
 * that surefire puts in the environment) and make the app know it: its token, and the app's APK
 * path equal to the listener's CLASSPATH so that no relaunch is asked. Never sends it "arret".
 * The services worker's binder taken in this process is handed over wrapped, so that the app's
 * quitter, which ends the worker's process, does not end the tests' JVM.
 */
package com.fenmenex.solostrada.serveur

import android.app.Application
import android.os.IBinder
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

/** Les services de l'ouvrier, pris dans ce processus : quitter y finirait la JVM des tests, il ne fait rien ici. */
class ServicesDuTest(private val vrais: ServeurBinder) : IServeur.Stub() {
    override fun version(): Int = vrais.version()
    override fun ecran(): IBinder = vrais.ecran()
    override fun audio(): IBinder = vrais.audio()
    override fun radio(frequence: Int): String = vrais.radio(frequence)
    override fun instantane(interfaceReseau: String?): String = vrais.instantane(interfaceReseau)
    override fun attacher(temoin: IBinder) = vrais.attacher(temoin)
    override fun quitter() {}
}
