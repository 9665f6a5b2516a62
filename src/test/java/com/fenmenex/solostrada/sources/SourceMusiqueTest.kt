/*
 * SourceMusique from its start over Robolectric's media session manager, with two music apps'
 * sessions: the one that plays is shown, and play/pause goes to that session's own controls, not
 * to the other app's.
 */
package com.fenmenex.solostrada.sources

import android.content.Context
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Looper
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SourceMusiqueTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ordres = mutableListOf<String>()

    /**
     * La session d'une appli de musique et son contrôleur ; la session (ce que l'appli publie au
     * système) note les ordres de lecture et de pause qu'elle reçoit.
     */
    private fun session(paquet: String, titre: String, etat: Int): MediaController {
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { soi, m, a ->
            when (m.name) {
                "play", "pause" -> { ordres += "$paquet ${m.name}"; null }
                "asBinder" -> Binder()
                "equals" -> soi === a?.get(0)
                else -> when (m.returnType) {
                    java.lang.Boolean.TYPE -> false; java.lang.Long.TYPE -> 0L; Integer.TYPE -> 0; else -> null
                }
            }
        } as ISessionController
        return MediaController(app, MediaSession.Token(10_000, session)).also {
            shadowOf(it).setPackageName(paquet)
            shadowOf(it).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, titre).build())
            shadowOf(it).setPlaybackState(PlaybackState.Builder().setState(etat, 0L, 1f).build())
        }
    }

    @Test
    fun lectureEtPauseVontALaSessionAffichee() {
        val gestionnaire = shadowOf(app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager)
        gestionnaire.addController(session("org.exemple.radio", "Journal", PlaybackState.STATE_PAUSED))
        val joue = session("org.exemple.musique", "Nocturne", PlaybackState.STATE_PLAYING)
        gestionnaire.addController(joue)

        val musique = SourceMusique(app)
        musique.demarrer()
        assertEquals("Nocturne", musique.etat.value?.titre)
        assertEquals(true, musique.etat.value?.enLecture)

        musique.lecturePause(null)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(joue).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0L, 1f).build())
        musique.lecturePause(null)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("org.exemple.musique pause", "org.exemple.musique play"), ordres)
        musique.arreter()
    }
}
