/*
 * Hosts an activity with no view that may only live on a secondary display while a dictation is
 * expected, and its companion reports whether it is in the foreground. Callers set attendue before
 * starting it and call fermer to end it. onCreate leaves at once if it was not expected or if it
 * is on the phone's display. Otherwise it registers itself as the current instance and schedules a
 * forced finish after 45 s.
 */
package com.fenmenex.solostrada.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Display
import com.fenmenex.solostrada.Journal
import java.lang.ref.WeakReference

/**
 * Activité sans vue ouverte hors de l'écran du téléphone pendant une dictée ;
 * elle se referme d'office au bout de DUREE_MAX_MS.
 */
class MicroActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Posted in onCreate and removed in onDestroy, so an activity that was already destroyed never
     * runs it.
     */
    private val finForcee = Runnable {
        Journal.log("Micro : fenêtre de dictée refermée d'office")
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ouverture seulement si elle est attendue et hors de l'écran du téléphone ;
        // sinon on sort aussitôt.
        if (!attendue || surTelephone()) {
            finish()
            return
        }
        // Held weakly so the companion does not keep a destroyed activity alive; onDestroy clears
        // it only if it still points to this instance, in case a newer one has replaced it.
        courante = WeakReference(this)
        main.postDelayed(finForcee, DUREE_MAX_MS)
    }

    override fun onResume() {
        super.onResume()
        // Sur l'écran du téléphone : rendre la main aussitôt.
        if (surTelephone()) finish() else enPlace = true
    }

    override fun onPause() {
        enPlace = false
        super.onPause()
    }

    override fun onDestroy() {
        main.removeCallbacks(finForcee)
        enPlace = false
        if (courante?.get() === this) courante = null
        super.onDestroy()
    }

    /** Vrai si l'activité est sur l'écran par défaut (celui du téléphone). */
    private fun surTelephone(): Boolean = (display?.displayId ?: Display.DEFAULT_DISPLAY) == Display.DEFAULT_DISPLAY

    companion object {
        /** Vrai si une ouverture a été demandée : évite de l'ouvrir sinon. */
        @Volatile var attendue = false

        /** Vrai entre onResume et onPause. */
        @Volatile var enPlace = false
            private set

        @Volatile private var courante: WeakReference<MicroActivity>? = null

        /** Annule l'attente et referme l'activité courante, s'il y en a une. */
        fun fermer() {
            attendue = false
            // runOnUiThread lets fermer be called from any thread, and the isFinishing check
            // avoids calling finish a second time.
            courante?.get()?.let { activite ->
                activite.runOnUiThread { if (!activite.isFinishing) activite.finish() }
            }
        }

        /** Durée au bout de laquelle l'activité est refermée d'office. */
        const val DUREE_MAX_MS = 45_000L
    }
}
