/*
 * The launcher's screens drawn by RenduLanceur: each state gives a frame of the client's size that
 * differs from the others and carries the texts of its resources (welcome, destinations, the tab
 * bar, the player, a ringing call, the reply menu's confirmation, a failed dictation, the CB
 * switched off, the app selector); then, through the stand-in motorcycle, the frames that
 * fournirEcrans hands to the mySPIN session as the state goes from the welcome to the tiles, the
 * tab bar and the music tile, none while the map is shown, and a new one when a source changes.
 */
package com.fenmenex.solostrada.lanceur

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.attendre
import com.fenmenex.solostrada.myspin.FrameRenderer
import com.fenmenex.solostrada.myspin.MySpinSession
import com.fenmenex.solostrada.sources.EntreeAppel
import com.fenmenex.solostrada.sources.EtatAppel
import com.fenmenex.solostrada.sources.EtatCb
import com.fenmenex.solostrada.sources.EtatDictee
import com.fenmenex.solostrada.sources.EtatMusique
import com.fenmenex.solostrada.sources.GenreEntree
import com.fenmenex.solostrada.sources.PhaseAppel
import com.fenmenex.solostrada.sources.PhaseDictee
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import moto.Moto

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // App n'est pas encore dans le build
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
    fun lesEcransDuLanceurArriventALaMoto() {
        val moto = Moto(tmp.newFolder("moto"), 480, 272).demarrer()
        val session = MySpinSession("127.0.0.1", moto.port, FrameRenderer(ctx)) {}
        session.demarrer()
        attendre("RUNTIME") { session.phase == MySpinSession.Phase.RUNTIME && moto.runtime.value }
        val rendu = RenduLanceur(ctx)
        val etat = MutableStateFlow(EtatLanceur())
        val apercu = MutableStateFlow(Apercu(heure = "12:34", destinations = listOf(DESTINATION_VOIX, DESTINATION_CARTE)))
        val portee = CoroutineScope(Dispatchers.Default)
        portee.launch { fournirEcrans(session, rendu, etat, apercu) }
        val images = ArrayList<IntArray>()
        fun image(attendus: List<String>) {
            attendre("les textes $attendus") { rendu.textes.containsAll(attendus) }
            moto.demanderImage(incremental = images.isNotEmpty())
            attendre("l'image n°${images.size + 1}") { moto.images.value.size == images.size + 1 }
            val bmp = moto.images.value.last().readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            assertEquals(480 to 272, bmp.width to bmp.height)
            images += pixels(bmp)
        }
        image(listOf(s(R.string.accueil_slogan)))
        etat.value = EtatLanceur(accueil = false)
        image(listOf(s(R.string.choisissez_ou_aller), s(R.string.dest_voix)))
        etat.value = etat.value.copy(focusBarre = true, onglet = Tuile.MUSIQUE)
        image(listOf(s(R.string.tuile_musique), s(R.string.barre_aide2)))
        etat.value = etat.value.copy(focusBarre = false, tuile = Tuile.MUSIQUE)
        image(listOf(s(R.string.rien_ne_joue), s(R.string.musique_lancer)))
        images.zipWithNext().forEachIndexed { i, (a, b) -> assertFalse("image $i puis ${i + 1} identiques", a.contentEquals(b)) }

        // Carte à l'écran : ses images passent, le lanceur ne dessine plus, même quand l'heure change.
        etat.value = etat.value.copy(tuile = Tuile.NAVIGATION, carte = true)
        apercu.value = apercu.value.copy(heure = "12:35")
        Thread.sleep(300)
        assertFalse(rendu.textes.contains("12:35"))
        etat.value = etat.value.copy(carte = false)
        image(listOf("12:35", s(R.string.choisissez_ou_aller)))

        portee.cancel()
        session.fermer()
        moto.fermer()
    }
}
