/*
 * The launcher's screens drawn by RenduLanceur: each state gives a frame of the client's size that
 * differs from the others and carries the texts of its resources (welcome, destinations, the tab
 * bar, the player, a ringing call, the reply menu's confirmation, a failed dictation, the CB
 * switched off, the app selector); the weather in the top band keeps clear of the tabs at 800×480;
 * then ProtoService against the stand-in motorcycle: after the welcome, joystick keys open the tab
 * bar, move to the music tab and open the music tile, and each frame the motorcycle gets differs
 * from the one before and matches the render of its state, whose texts are checked; while the map
 * is open no launcher frame goes, and one goes once it closes.
 */
package com.fenmenex.solostrada.lanceur

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import com.fenmenex.solostrada.ProtoService
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.attendreMain
import com.fenmenex.solostrada.sources.EntreeAppel
import com.fenmenex.solostrada.sources.EtatAppel
import com.fenmenex.solostrada.sources.EtatCb
import com.fenmenex.solostrada.sources.EtatDictee
import com.fenmenex.solostrada.sources.EtatMeteo
import com.fenmenex.solostrada.sources.EtatMusique
import com.fenmenex.solostrada.sources.GenreEntree
import com.fenmenex.solostrada.sources.IntensitePluie
import com.fenmenex.solostrada.sources.PhaseAppel
import com.fenmenex.solostrada.sources.PhaseDictee
import com.fenmenex.solostrada.sources.SourceCb
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import moto.Moto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenduLanceurTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    @Test
    fun chaqueEtatDonneSonImageAvecSesTextes() {
        val rendu = RenduLanceur(ctx)
        val sms = EntreeAppel("Léa", "0601", GenreEntree.RECENT)
        val base = Apercu(
            heure = "12:34",
            textos = listOf("J'arrive"),
            destinations = listOf(DESTINATION_VOIX, Destination("Domicile", "1 rue A", GenreDestination.DOMICILE), DESTINATION_CARTE),
            nomNavigation = "Waze",
        )
        val ecran = EtatLanceur(accueil = false)
        val cas = listOf(
            Triple(EtatLanceur(), base, listOf(s(R.string.app_nom).last().toString(), s(R.string.accueil_slogan))),
            Triple(ecran.copy(indexDestination = 1), base,
                listOf("12:34", s(R.string.tuile_navigation), s(R.string.choisissez_ou_aller_dans, "Waze"),
                    s(R.string.dest_voix), "Domicile", s(R.string.dest_carte), s(R.string.nav_menu_aide))),
            Triple(ecran.copy(focusBarre = true, onglet = Tuile.MUSIQUE), base,
                listOf(s(R.string.tuile_musique), s(R.string.barre_aide1), s(R.string.barre_aide2))),
            Triple(ecran.copy(tuile = Tuile.MUSIQUE),
                base.copy(musique = EtatMusique("a", "Radio", "Titre", "Artiste", "", null, false, 0, 0)),
                listOf("Titre", "Artiste", "${s(R.string.en_pause)} · Radio", s(R.string.musique_aide_simple))),
            Triple(ecran.copy(tuile = Tuile.TELEPHONE), base.copy(appel = EtatAppel(PhaseAppel.ENTRANT, "0601", "Léa")),
                listOf(s(R.string.appel_entrant), "Léa", s(R.string.ok_decrocher), s(R.string.gauche_refuser), s(R.string.droite_texto_refus))),
            Triple(ecran.copy(tuile = Tuile.TELEPHONE, texto = EtatTexto(sms, index = 1, confirmation = true)), base,
                listOf(s(R.string.texto_envoyer_a, "Léa"), "J'arrive", s(R.string.texto_ok_envoyer))),
            Triple(ecran.copy(tuile = Tuile.TELEPHONE, texto = EtatTexto(sms)),
                base.copy(dictee = EtatDictee(sms, PhaseDictee.ECHEC, motif = R.string.dictee_echec_reseau)),
                listOf(s(R.string.dictee_entete_echec), s(R.string.dictee_echec_reseau), s(R.string.dictee_ok_recommencer))),
            Triple(ecran.copy(tuile = Tuile.CB), base.copy(cb = EtatCb(relie = true, installee = true)),
                listOf(s(R.string.cb_poste_eteint), s(R.string.cb_ok_allumer))),
            Triple(ecran.copy(selecteur = EtatSelecteur(Tuile.NAVIGATION, listOf(ChoixAppli("w", "Waze"), ChoixAppli("o", "OsmAnd")), 1, "w")), base,
                listOf(s(R.string.sel_appli_navigation), "Waze · ${s(R.string.actuelle)}", "OsmAnd", s(R.string.barre_sel_aide1))),
        )
        val images = cas.map { (etat, apercu, attendus) ->
            val bmp = rendu.rendre(800, 480, etat, apercu)
            assertEquals(800 to 480, bmp.width to bmp.height)
            assertTrue("$etat : ${rendu.textes} doit contenir $attendus", rendu.textes.containsAll(attendus))
            pixels(bmp)
        }
        images.forEachIndexed { i, a ->
            images.drop(i + 1).forEach { b -> assertFalse("deux états, une même image (n°$i)", a.contentEquals(b)) }
        }
    }

    @Test
    fun laMeteoDuBandeauLaisseLesOngletsLisiblesEn800x480() {
        val pluie = EtatMeteo(false, IntensitePluie.MODEREE, dansMin = 10, dureeMin = 30)
        val bmp = RenduLanceur(ctx).rendre(800, 480, EtatLanceur(accueil = false), Apercu(heure = "12:34", meteo = pluie))
        // Les colonnes du texte du bandeau (u = 20 px), au-dessus du soulignement de la tuile.
        fun colonne(x: Int) = (8 until 48).map { bmp.getPixel(x, it) }
        val debutMeteo = (0 until 800).first { x -> colonne(x).any { Color.red(it) - Color.blue(it) > 80 } }
        val finOnglets = (0 until debutMeteo).last { x -> colonne(x).any { it != Color.rgb(10, 13, 18) } }
        assertTrue("onglets jusqu'à $finOnglets, météo dès $debutMeteo", debutMeteo - finOnglets > 20)
    }

    /** Le service, démarré par l'action TCP vers la moto factice comme le fait l'appli. */
    private var controleur: ServiceController<ProtoService>? = null

    @Before
    fun preparer() {
        // Un pont CB muet, que la source CB peut relier, comme dans ProtoServiceTest.
        val cb = ComponentName(SourceCb.PAQUET, SourceCb.SERVICE)
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(cb), cb,
            Messenger(Handler(Looper.getMainLooper())).binder)
    }

    @After
    fun finir() { controleur?.destroy() }

    @Test
    fun lesTouchesDuJoystickMenentLesEcransDuLanceurALaMoto() {
        val moto = Moto(tmp.newFolder("moto")).demarrer()
        val i = Intent(ctx, ProtoService::class.java).setAction(ProtoService.ACTION_TCP)
            .putExtra("hote", "127.0.0.1").putExtra("port", moto.port)
        controleur = Robolectric.buildService(ProtoService::class.java, i).create().also { it.withIntent(i).startCommand(0, 1) }
        val service = controleur!!.get()
        attendreMain("la session") { service.carte != null && moto.runtime.value }
        // L'accueil du lanceur dure quatre secondes, puis les tuiles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        val local = RenduLanceur(ctx)
        val images = ArrayList<Bitmap>()
        val rendus = ArrayList<Bitmap>()
        /** L'image suivante reçue par la moto, et le rendu local du même état avec ses textes. */
        fun image(attendus: List<String>) {
            shadowOf(Looper.getMainLooper()).idle()
            moto.demanderImage(incremental = images.isNotEmpty())
            attendreMain("l'image n°${images.size + 1}") { moto.images.value.size == images.size + 1 }
            images += moto.images.value.last().readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            val apercu = Apercu(
                heure = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date()),
                appels = service.telephone.liste.value,
                textos = service.reglages.textos.value,
                destinations = service.reglages.destinations.value,
                nomNavigation = service.reglages.nomAppli(service.reglages.appliNavigation.value),
            )
            rendus += local.rendre(800, 480, service.lanceur.etat.value, apercu)
            assertTrue("${local.textes} doit contenir $attendus", local.textes.containsAll(attendus))
        }
        /** Écart moyen entre deux images, par canal. */
        fun ecart(a: Bitmap, b: Bitmap): Double {
            val pa = pixels(a); val pb = pixels(b)
            return pa.indices.sumOf { k -> (0..16 step 8).sumOf { d -> Math.abs((pa[k] shr d and 0xff) - (pb[k] shr d and 0xff)) } }.toDouble() / pa.size
        }

        image(listOf(s(R.string.tuile_navigation), s(R.string.dest_voix), s(R.string.nav_menu_aide)))
        // ↑ maintenu : la barre des onglets.
        moto.touche(30, 1)
        attendreMain("l'appui") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)); service.lanceur.etat.value.focusBarre }
        moto.touche(30, 2)
        image(listOf(s(R.string.barre_aide1), s(R.string.barre_aide2)))
        // → : l'onglet Musique, puis Ok : la tuile Musique.
        moto.touche(33, 4)
        attendreMain("l'onglet Musique") { service.lanceur.etat.value.onglet == Tuile.MUSIQUE }
        image(listOf(s(R.string.tuile_musique), s(R.string.barre_aide2)))
        moto.touche(12, 4)
        attendreMain("la tuile Musique") { service.lanceur.etat.value.let { it.tuile == Tuile.MUSIQUE && !it.focusBarre } }
        image(listOf(s(R.string.tuile_musique), s(R.string.rien_ne_joue), s(R.string.musique_lancer)))

        // Chaque image diffère de la précédente et ressemble au rendu de son propre état plus qu'à
        // celui de l'état d'avant.
        for (k in 1 until images.size) {
            assertFalse("images ${k - 1} et $k identiques", pixels(images[k - 1]).contentEquals(pixels(images[k])))
            assertTrue("l'image $k montre son état", ecart(images[k], rendus[k]) < ecart(images[k], rendus[k - 1]))
        }
        assertTrue("l'image 0 montre son état", ecart(images[0], rendus[0]) < ecart(images[0], rendus[1]))

        // Carte ouverte : le lanceur ne fournit plus d'image, la demande attend ; carte refermée, elle part.
        service.lanceur.etat.value = service.lanceur.etat.value.copy(tuile = Tuile.NAVIGATION, carte = true)
        moto.demanderImage(incremental = true)
        val fin = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < fin) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(images.size, moto.images.value.size)
        service.lanceur.etat.value = service.lanceur.etat.value.copy(carte = false)
        attendreMain("l'écran du lanceur après la carte") { moto.images.value.size == images.size + 1 }
    }
}
