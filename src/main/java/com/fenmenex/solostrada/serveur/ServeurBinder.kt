/*
 * Implements the IServeur stub hosted by the worker: the screen and audio services are built on
 * first request and reused, and one radio probe serves both radio and instantane. The lazy getters
 * are synchronized so that concurrent binder threads build each object only once. attacher sets
 * the flag checked by the 20-second guard and ties the worker's life to the app's token binder.
 */
package com.fenmenex.solostrada.serveur

import android.content.Context
import android.os.IBinder
import com.fenmenex.solostrada.audio.AudioSystemeService
import com.fenmenex.solostrada.tft.EcranSystemeService
import kotlin.system.exitProcess

/**
 * Le binder des services : crée à la demande les capacités écran, audio et radio,
 * sous l'identité shell de la JVM qui l'héberge.
 */
class ServeurBinder(private val ctx: Context) : IServeur.Stub() {
    /** Vrai dès que l'appli s'est attachée; lu par la garde de [Serveur]. */
    @Volatile var attache = false

    /**
     * Null until first requested; afterwards every call returns the same instance.
     */
    private var ecran: EcranSystemeService? = null
    private var audio: AudioSystemeService? = null
    private var radio: SondeRadio? = null

    override fun version(): Int = Serveur.VERSION

    @Synchronized override fun ecran(): IBinder =
        ecran ?: EcranSystemeService(ctx).also { ecran = it }

    @Synchronized override fun audio(): IBinder =
        audio ?: AudioSystemeService(ctx).also { audio = it }

    @Synchronized override fun radio(frequence: Int): String =
        (radio ?: SondeRadio(ctx).also { radio = it }).relever(frequence)

    /**
     * A null interface name is passed on as an empty string.
     */
    @Synchronized override fun instantane(interfaceReseau: String?): String =
        (radio ?: SondeRadio(ctx).also { radio = it }).instantane(interfaceReseau.orEmpty())

    override fun attacher(temoin: IBinder) {
        attache = true
        // À la mort de l'appli, l'ouvrier s'arrête.
        temoin.linkToDeath({
            android.util.Log.i(Serveur.ETIQUETTE, "services : l'appli est morte, arrêt")
            exitProcess(0)
        }, 0)
    }

    /**
     * Errors from detruire are ignored so the worker always exits.
     */
    override fun quitter() {
        // Détruire l'écran, puis quitter.
        runCatching { ecran?.detruire() }
        android.util.Log.i(Serveur.ETIQUETTE, "services rendus par l'appli, arrêt")
        exitProcess(0)
    }
}
