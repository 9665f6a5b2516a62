/*
 * The start: runs the app in its host, Robolectric, so that a person can look at its screens. App is
 * created from the manifest, MainActivity opens and its screen is saved as target/demarrage/
 * telephone.png; ProtoService is started with the TCP action toward the stand-in motorcycle on
 * loopback (the CB app's bridge is a silent one), which asks for the dashboard's frames for a few seconds and keeps them in
 * target/demarrage/moto/. Run by the README's start command (surefire leaves it out of the tests).
 */
package com.fenmenex.solostrada

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import com.fenmenex.solostrada.sources.SourceCb
import com.fenmenex.solostrada.ui.MainActivity
import moto.Moto
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Demarrer {
    @Test
    fun demarrer() {
        val dossier = File("target/demarrage").apply { deleteRecursively(); mkdirs() }
        val principal = shadowOf(Looper.getMainLooper())

        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        principal.idle()
        val ecran = File(dossier, "telephone.png")
        ecran.writeBytes(activite.composeScene!!.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        println("Écran du téléphone : ${ecran.absolutePath}")

        val app = RuntimeEnvironment.getApplication()
        // Le pont de l'appli CB, que la source CB relie : muet, comme un poste éteint.
        val cb = ComponentName(SourceCb.PAQUET, SourceCb.SERVICE)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(cb), cb,
            Messenger(Handler(Looper.getMainLooper())).binder)
        val moto = Moto(File(dossier, "moto")).demarrer()
        Robolectric.buildService(ProtoService::class.java,
            Intent(app, ProtoService::class.java).setAction(ProtoService.ACTION_TCP)
                .putExtra("hote", "127.0.0.1").putExtra("port", moto.port))
            .create().startCommand(0, 1)
        // La moto demande l'écran deux fois par seconde, pendant l'accueil du lanceur et après.
        val fin = System.currentTimeMillis() + 8_000
        while (System.currentTimeMillis() < fin) {
            if (moto.runtime.value) moto.demanderImage()
            Thread.sleep(500)
            principal.idleFor(Duration.ofMillis(500))
        }
        println("Images du tableau de bord : ${moto.images.value.size} dans ${File(dossier, "moto").absolutePath}")
        moto.fermer()
    }
}
