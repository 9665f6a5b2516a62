/*
 * Draws the launcher's state on the dashboard. Each EtatLanceur, with what the sources publish
 * (Apercu: music and media tree, call and call list, dictation, text sending, CB, guidance,
 * weather, clock, phrases and destinations), becomes one screen: the welcome, the app selector,
 * the call screen and its refusal texts, or the panel of the current tile (destinations, guidance,
 * navigation menu and reports; player or browser; call list, reply menu, dictation and sending;
 * CB). A screen is a title, a subtitle, rows with the pointed one highlighted, and key hints at the
 * bottom, under a band with the four tabs, the weather and the clock. It draws into a new
 * ARGB_8888 bitmap of the client's size, in FrameRenderer's palette and Manrope font, sized in
 * 24ths of the height. The texts of the last render are kept in textes. fournirEcrans hands each
 * new state, and each change of what the sources publish, to the mySPIN session, except while the
 * map is on the dashboard.
 */
package com.fenmenex.solostrada.lanceur

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.myspin.MySpinSession
import com.fenmenex.solostrada.sources.EntreeAppel
import com.fenmenex.solostrada.sources.EnvoiTexto
import com.fenmenex.solostrada.sources.EtatAppel
import com.fenmenex.solostrada.sources.EtatCb
import com.fenmenex.solostrada.sources.EtatDictee
import com.fenmenex.solostrada.sources.EtatMeteo
import com.fenmenex.solostrada.sources.EtatMusique
import com.fenmenex.solostrada.sources.EtatParcours
import com.fenmenex.solostrada.sources.GenreEntree
import com.fenmenex.solostrada.sources.Guidage
import com.fenmenex.solostrada.sources.IntensitePluie
import com.fenmenex.solostrada.sources.PhaseAppel
import com.fenmenex.solostrada.sources.PhaseDictee
import com.fenmenex.solostrada.sources.PhaseTexto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Ce que les sources publient et que le lanceur affiche à côté de son état.
 */
data class Apercu(
    val musique: EtatMusique? = null,
    val parcours: EtatParcours? = null,
    /** Nom de l'appli de musique en cours de lancement, s'il y en a une. */
    val lancement: String? = null,
    val appel: EtatAppel? = null,
    val appels: List<EntreeAppel> = emptyList(),
    val dictee: EtatDictee? = null,
    val envoi: EnvoiTexto? = null,
    val cb: EtatCb = EtatCb(),
    val guidage: Guidage? = null,
    val meteo: EtatMeteo? = null,
    /** Heure affichée, HH:mm. */
    val heure: String = "",
    /** Textos tout faits des réglages. */
    val textos: List<String> = emptyList(),
    val destinations: List<Destination> = emptyList(),
    /** Nom de l'appli de navigation choisie, vide s'il n'y en a pas. */
    val nomNavigation: String = "",
    /** Vrai si un signalement est possible depuis la carte. */
    val signaler: Boolean = false,
)

/**
 * Fournit à [session] l'image de chaque état du lanceur et de chaque [apercu], à la taille du
 * client, sauf quand la carte est à l'écran : ses images JPEG passent alors.
 */
internal suspend fun fournirEcrans(session: MySpinSession, rendu: RenduLanceur, etat: Flow<EtatLanceur>, apercu: Flow<Apercu>) =
    combine(etat, apercu, ::Pair).collect { (e, a) ->
        // The map is on screen for the assistant, or open on the Navigation tile with nothing over
        // it, the rule SuiviCarteEtat gives to session.carteActive.
        if (e.assistant || e.carte && e.tuile == Tuile.NAVIGATION && !e.focusBarre && e.selecteur == null && !e.menuNav)
            return@collect
        // Set here too, whichever collector runs first, so the session takes the bitmap at once.
        session.carteActive = false
        session.fournirImage(rendu.rendre(session.client.largeurImage(), session.client.hauteurImage(), e, a))
    }

/**
 * Un écran du lanceur : titre, sous-titre, lignes (dont [choix] est pointée, -1 pour aucune),
 * sur [colonnes] colonnes, image éventuelle et aides des touches.
 */
internal data class Ecran(
    val titre: String,
    val sousTitre: String = "",
    val lignes: List<String> = emptyList(),
    val choix: Int = -1,
    val colonnes: Int = 1,
    val aides: List<String> = emptyList(),
    val image: Bitmap? = null,
)

/**
 * Dessine l'état du lanceur dans les images envoyées au tableau de bord.
 */
internal class RenduLanceur(private val ctx: Context) {
    private val fondSombre = Color.rgb(18, 22, 30)
    private val fondLigne = Color.rgb(34, 40, 52)
    private val blanc = Color.rgb(242, 244, 246)
    private val ambre = Color.rgb(245, 158, 11)
    private val gris = Color.rgb(152, 162, 174)
    private val rouge = Color.rgb(200, 16, 46)
    private val manrope600 = Typeface.Builder(ctx.assets, "manrope.ttf")
        .setFontVariationSettings("'wght' 600").build()
    private val manrope500 = Typeface.Builder(ctx.assets, "manrope.ttf")
        .setFontVariationSettings("'wght' 500").build()

    /** Textes dessinés par le dernier rendu, dans l'ordre. */
    @Volatile var textes: List<String> = emptyList()
        private set
    private val dessines = ArrayList<String>()

    private fun s(id: Int, vararg args: Any): String = ctx.getString(id, *args)

    /** L'image de [etat] à la taille [largeur] × [hauteur] du client. */
    @Synchronized
    fun rendre(largeur: Int, hauteur: Int, etat: EtatLanceur, apercu: Apercu): Bitmap {
        dessines.clear()
        val bmp = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(fondSombre)
        val u = hauteur / 24f
        if (etat.accueil) {
            // Le nom en grand, sa dernière lettre en ambre comme le point du logo, puis le slogan.
            val nom = s(R.string.app_nom)
            val p = pinceau(manrope600, u * 3.4f, blanc)
            var x = (largeur - p.measureText(nom)) / 2f
            nom.forEachIndexed { i, ch ->
                p.color = if (i == nom.lastIndex) ambre else blanc
                x += ecrire(c, ch.toString(), x, hauteur * 0.48f, p)
            }
            val slogan = s(R.string.accueil_slogan)
            val ps = pinceau(manrope500, u * 1.3f, gris)
            ecrire(c, slogan, (largeur - ps.measureText(slogan)) / 2f, hauteur * 0.48f + u * 2.6f, ps)
        } else {
            dessinerBandeau(c, largeur, u, etat, apercu)
            dessinerEcran(c, largeur, hauteur, u, ecran(etat, apercu))
        }
        textes = dessines.toList()
        return bmp
    }

    /** Les quatre onglets (pointé en ambre dans la barre), la météo et l'heure. */
    private fun dessinerBandeau(c: Canvas, largeur: Int, u: Float, e: EtatLanceur, a: Apercu) {
        c.drawRect(0f, 0f, largeur.toFloat(), u * 2.8f, Paint().apply { color = Color.rgb(10, 13, 18) })
        val p = pinceau(manrope600, u * 1.15f, gris)
        var x = u * 0.8f
        Tuile.entries.forEach { t ->
            val libelle = s(t.libelle)
            val l = p.measureText(libelle)
            if (e.focusBarre && t == e.onglet) {
                c.drawRoundRect(RectF(x - u * 0.5f, u * 0.4f, x + l + u * 0.5f, u * 2.4f), u * 0.4f, u * 0.4f,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ambre })
            }
            p.color = when {
                e.focusBarre && t == e.onglet -> fondSombre
                t == e.tuile -> blanc
                else -> gris
            }
            ecrire(c, libelle, x, u * 1.8f, p)
            if (t == e.tuile) c.drawRect(x, u * 2.5f, x + l, u * 2.8f, Paint().apply { color = rouge })
            x += l + u * 1.6f
        }
        p.color = blanc
        val h = a.heure
        val xh = largeur - u * 0.8f - p.measureText(h)
        ecrire(c, h, xh, u * 1.8f, p)
        val m = a.meteo ?: return
        val court = when {
            m.pluie == null -> s(R.string.meteo_sec)
            m.enCours -> s(pluie(m.pluie))
            m.dureeMin <= 0 -> s(R.string.meteo_dans_longue, m.dansMin)
            else -> s(R.string.meteo_dans, m.dansMin)
        }
        // La météo reste à droite des onglets : sans « Météo · », ou rien, quand elle n'y tient pas.
        val temps = listOf(s(R.string.meteo) + " · " + court, court)
            .firstOrNull { xh - u * 1.2f - p.measureText(it) >= x } ?: return
        p.color = if (m.pluie == null) gris else ambre
        ecrire(c, temps, xh - u * 1.2f - p.measureText(temps), u * 1.8f, p)
    }

    private fun pluie(i: IntensitePluie) = when (i) {
        IntensitePluie.FAIBLE -> R.string.meteo_pluie_faible
        IntensitePluie.MODEREE -> R.string.meteo_pluie_moderee
        IntensitePluie.FORTE -> R.string.meteo_pluie_forte
    }

    /** Titre, sous-titre, lignes défilant autour du choix, image à droite, aides en bas. */
    private fun dessinerEcran(c: Canvas, largeur: Int, hauteur: Int, u: Float, ecran: Ecran) {
        val marge = u * 0.8f
        var droite = largeur - marge
        ecran.image?.let { img ->
            // L'image (pochette, manœuvre) occupe un carré de 9 unités à droite.
            val r = RectF(droite - u * 9f, u * 4f, droite, u * 13f)
            c.drawBitmap(img, null, r, Paint(Paint.FILTER_BITMAP_FLAG))
            droite = r.left - marge
        }
        val pt = pinceau(manrope600, u * 1.8f, blanc)
        ecrire(c, couper(ecran.titre, pt, droite - marge), marge, u * 5.6f, pt)
        var y = u * 5.6f
        if (ecran.sousTitre.isNotEmpty()) {
            val ps = pinceau(manrope500, u * 1.25f, gris)
            y += u * 2f
            ecrire(c, couper(ecran.sousTitre, ps, droite - marge), marge, y, ps)
        }
        // Les aides des touches, côte à côte tant qu'elles tiennent dans la largeur, en bas.
        val pa = pinceau(manrope500, u * 1.1f, gris)
        val ecart = u * 2f
        val rangsAides = ArrayList<MutableList<String>>()
        var pris = 0f
        ecran.aides.forEach { aide ->
            val l = pa.measureText(aide)
            if (rangsAides.isEmpty() || pris + ecart + l > largeur - 2 * marge) { rangsAides += mutableListOf(aide); pris = l }
            else { rangsAides.last() += aide; pris += ecart + l }
        }
        rangsAides.forEachIndexed { i, rang ->
            var xa = marge
            val ya = hauteur - u * 1.0f - u * 1.6f * (rangsAides.size - 1 - i)
            rang.forEach { xa += ecrire(c, couper(it, pa, largeur - 2 * marge), xa, ya, pa) + ecart }
        }
        // Les lignes, par rangées de [colonnes] ; on fait défiler pour garder le choix visible.
        val pas = u * 2.3f
        val haut = y + u * 1.2f
        val bas = hauteur - u * (1.6f + 1.6f * rangsAides.size)
        val rangs = ((bas - haut) / pas).toInt().coerceAtLeast(1)
        val col = ecran.colonnes
        val rangChoix = if (ecran.choix >= 0) ecran.choix / col else 0
        val premier = (rangChoix - rangs + 1).coerceAtLeast(0)
        val larg = (droite - marge) / col
        val pl = pinceau(manrope500, u * 1.3f, blanc)
        ecran.lignes.forEachIndexed { i, ligne ->
            val rang = i / col - premier
            if (rang < 0 || rang >= rangs) return@forEachIndexed
            val x = marge + (i % col) * larg
            val r = RectF(x, haut + rang * pas, x + larg - u * 0.4f, haut + rang * pas + pas - u * 0.3f)
            val pointe = i == ecran.choix
            c.drawRoundRect(r, u * 0.4f, u * 0.4f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (pointe) ambre else fondLigne
            })
            pl.color = if (pointe) fondSombre else blanc
            ecrire(c, couper(ligne, pl, r.width() - u * 1.2f), r.left + u * 0.6f, r.bottom - u * 0.6f, pl)
        }
    }

    private fun pinceau(police: Typeface, taille: Float, couleur: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = police; textSize = taille; color = couleur
    }

    /** Dessine [texte] et le retient ; rend sa largeur. */
    private fun ecrire(c: Canvas, texte: String, x: Float, y: Float, p: Paint): Float {
        dessines += texte
        c.drawText(texte, x, y, p)
        return p.measureText(texte)
    }

    /** [texte] raccourci d'une ellipse s'il dépasse [max] pixels. */
    private fun couper(texte: String, p: Paint, max: Float): String {
        if (p.measureText(texte) <= max) return texte
        val n = p.breakText(texte, true, max - p.measureText("…"), null)
        return texte.take(n.coerceAtLeast(0)) + "…"
    }

    /**
     * L'écran de l'état : le sélecteur, puis l'appel qui a le joystick, puis la tuile ; la barre
     * des onglets garde l'écran de la tuile et montre ses propres aides.
     */
    internal fun ecran(e: EtatLanceur, a: Apercu): Ecran {
        e.selecteur?.let { return selecteur(it) }
        val appel = a.appel
        val ecran = when {
            appel != null && (e.tuile == Tuile.TELEPHONE || e.appelCapte) -> appel(e, a, appel)
            else -> when (e.tuile) {
                Tuile.NAVIGATION -> navigation(e, a)
                Tuile.MUSIQUE -> musique(a)
                Tuile.TELEPHONE -> telephone(e, a)
                Tuile.CB -> cb(a.cb)
            }
        }
        return if (e.focusBarre) ecran.copy(aides = listOf(s(R.string.barre_aide1), s(R.string.barre_aide2))) else ecran
    }

    private fun selecteur(sel: EtatSelecteur): Ecran {
        val nav = sel.tuile == Tuile.NAVIGATION
        return Ecran(
            titre = s(if (nav) R.string.sel_appli_navigation else R.string.sel_appli_musique),
            sousTitre = s(if (nav) R.string.sel_nav_aide else R.string.sel_mus_aide),
            lignes = sel.applis.map { if (it.paquet == sel.actuelle) "${it.nom} · ${s(R.string.actuelle)}" else it.nom },
            choix = sel.index,
            colonnes = 2,
            aides = listOf(s(R.string.barre_sel_aide1), s(R.string.barre_sel_aide2), s(R.string.sel_reglage_telephone)),
        )
    }

    /** Appel entrant (ou son menu de refus par texto) et appel en cours. */
    private fun appel(e: EtatLanceur, a: Apercu, appel: EtatAppel): Ecran {
        val qui = appel.nom.ifEmpty { appel.numero }.ifEmpty { s(R.string.numero_masque) }
        val entrant = appel.phase == PhaseAppel.ENTRANT
        val refus = e.texto?.takeIf { it.refus && entrant }
        if (refus != null) return Ecran(
            titre = s(R.string.texto_refus_entete),
            sousTitre = s(R.string.texto_refus_aide),
            lignes = a.textos,
            choix = refus.index.coerceIn(0, (a.textos.size - 1).coerceAtLeast(0)),
            aides = listOf(s(R.string.texto_gauche_annuler), s(R.string.texto_ok_envoyer)),
        )
        val numero = listOfNotNull(appel.numero.takeIf { it.isNotEmpty() && appel.nom.isNotEmpty() })
        if (entrant) return Ecran(
            titre = s(R.string.appel_entrant),
            sousTitre = qui,
            lignes = numero,
            aides = listOfNotNull(
                s(R.string.ok_decrocher), s(R.string.gauche_refuser),
                s(R.string.droite_texto_refus).takeIf { appel.numero.isNotEmpty() && a.textos.isNotEmpty() },
            ),
        )
        return Ecran(
            titre = s(R.string.appel_en_cours),
            sousTitre = qui,
            lignes = numero + listOfNotNull(appel.volume.ifEmpty { null }),
            aides = listOf(s(R.string.gauche_raccrocher), s(R.string.appel_volume),
                s(if (appel.muet) R.string.appel_micro_coupe else R.string.appel_micro)),
        )
    }

    /**
     * Menu de destinations sur une navigation en cours (et signalements), vue de guidage sans la
     * carte, liste des destinations, ou carte en attente derrière la barre.
     */
    private fun navigation(e: EtatLanceur, a: Apercu): Ecran {
        val guide = a.guidage
        if (e.menuNav && Lanceur.enCours(e.carte, guide, e.guidageMasque)) {
            e.signalement?.let { i ->
                return Ecran(
                    titre = s(R.string.signal_entete),
                    lignes = Signalement.entries.map { "${it.symbole}  ${s(it.libelle)}" },
                    choix = i,
                    aides = listOf(s(R.string.signal_gauche), s(R.string.signal_ok)),
                )
            }
            val enCours = e.destination?.let { s(R.string.nav_en_cours_vers, it.libelle) }
                ?: guide?.arrivee?.takeIf { it.isNotEmpty() }?.let { s(R.string.nav_en_cours_arrivee, it) }
                ?: s(R.string.nav_en_cours_seule)
            val i = e.indexDestination.coerceIn(0, a.destinations.size)
            return Ecran(
                titre = s(R.string.destination_entete),
                lignes = listOf(enCours) + a.destinations.map { libelle(it) },
                choix = i,
                aides = if (i == 0) listOfNotNull(
                    s(R.string.nav_gauche_arreter),
                    s(R.string.nav_droite_signaler).takeIf { e.carte && a.signaler },
                    s(R.string.nav_ok_reprendre),
                ) else listOf(s(R.string.nav_menu_aide), s(R.string.nav_ok_remplacer)),
            )
        }
        if (e.carte) return Ecran(titre = s(R.string.etiquette_carte_attente))
        if (guide != null && guide.detaille && guide.appli != e.guidageMasque) return Ecran(
            titre = listOf(guide.distance, guide.rue).filter { it.isNotEmpty() }.joinToString(" · "),
            sousTitre = guide.nomAppli,
            lignes = listOfNotNull(
                guide.suivant.takeIf { it.isNotEmpty() }?.let { "${s(R.string.puis)} $it" },
                guide.arrivee.takeIf { it.isNotEmpty() }?.let { "${s(R.string.arrivee)} $it" },
                guide.resume.takeIf { it.isNotEmpty() },
            ),
            image = guide.manoeuvre,
            aides = listOf(s(R.string.etiquette_ok_carte)),
        )
        return Ecran(
            titre = if (a.nomNavigation.isEmpty()) s(R.string.choisissez_ou_aller)
                else s(R.string.choisissez_ou_aller_dans, a.nomNavigation),
            lignes = a.destinations.map { libelle(it) },
            choix = if (a.destinations.isEmpty()) -1 else e.indexDestination.coerceIn(0, a.destinations.size - 1),
            aides = listOf(s(R.string.nav_menu_aide)),
        )
    }

    private fun libelle(d: Destination) = when (d.genre) {
        GenreDestination.VOIX -> s(R.string.dest_voix)
        GenreDestination.CARTE -> s(R.string.dest_carte)
        else -> d.libelle
    }

    /** Parcours des médias, lancement d'une appli, lecteur, ou rien ne joue. */
    private fun musique(a: Apercu): Ecran {
        a.parcours?.let { p ->
            return Ecran(
                titre = p.chemin.lastOrNull()?.titre ?: s(R.string.musique_favoris_de, p.nomAppli),
                sousTitre = if (p.chargement) s(R.string.chargement) else p.message,
                lignes = p.elements.map { it.titre },
                choix = if (p.elements.isEmpty()) -1 else p.index,
                aides = listOf(s(R.string.parcours_aide),
                    s(if (p.chemin.isEmpty()) R.string.parcours_retour_fermer else R.string.parcours_retour_parent)),
            )
        }
        a.lancement?.let {
            return Ecran(titre = s(R.string.musique_lancement, it), sousTitre = s(R.string.musique_patienter))
        }
        val m = a.musique ?: return Ecran(titre = s(R.string.rien_ne_joue), aides = listOf(s(R.string.musique_lancer)))
        return Ecran(
            titre = m.titre.ifEmpty { s(R.string.titre_inconnu) },
            sousTitre = m.artiste,
            lignes = listOfNotNull(m.album.takeIf { it.isNotEmpty() },
                "${s(if (m.enLecture) R.string.en_lecture else R.string.en_pause)} · ${m.nomAppli}"),
            image = m.pochette,
            aides = listOf(s(R.string.musique_aide_simple)),
        )
    }

    /** Envoi d'un texto, dictée, menu de réponse, ou liste des appels. */
    private fun telephone(e: EtatLanceur, a: Apercu): Ecran {
        a.envoi?.let { x ->
            val titre = when (x.phase) {
                PhaseTexto.ENVOI -> s(R.string.texto_envoi)
                PhaseTexto.ENVOYE -> if (x.appli.isEmpty()) s(R.string.texto_envoye) else s(R.string.message_envoye_par, x.appli)
                PhaseTexto.ECHEC -> when {
                    x.sansPermission -> s(R.string.texto_echec_permission)
                    x.appli.isNotEmpty() -> s(R.string.message_echec_par, x.appli)
                    else -> s(R.string.texto_echec)
                }
            }
            return Ecran(titre = titre, sousTitre = x.nom)
        }
        a.dictee?.let { return dictee(it) }
        e.texto?.let { t ->
            val lignes = lignesTexto(t.entree, a.textos)
            val i = t.index.coerceIn(0, (lignes.size - 1).coerceAtLeast(0))
            val ligne = lignes.getOrNull(i)
            if (t.confirmation && ligne != null) return Ecran(
                titre = s(R.string.texto_envoyer_a, t.entree.nom),
                lignes = listOf(ligne.texte),
                aides = listOf(s(R.string.texto_gauche_annuler), s(R.string.texto_ok_envoyer)),
            )
            return Ecran(
                titre = s(if (t.entree.genre == GenreEntree.MESSAGE) R.string.message_entete else R.string.texto_entete),
                sousTitre = if (t.entree.genre == GenreEntree.MESSAGE) "${t.entree.nom} : ${t.entree.detail}" else t.entree.nom,
                lignes = lignes.map {
                    when (it.genre) {
                        GenreLigneTexto.APPELER -> s(R.string.texto_appeler)
                        GenreLigneTexto.DICTER -> s(R.string.texto_dicter)
                        GenreLigneTexto.PHRASE -> it.texte
                    }
                },
                choix = i,
                aides = listOf(
                    when (ligne?.genre) {
                        GenreLigneTexto.APPELER -> s(R.string.texto_appeler_aide)
                        GenreLigneTexto.DICTER -> s(R.string.texto_dicter_aide)
                        else -> s(R.string.texto_aide)
                    },
                    s(R.string.texto_gauche_annuler),
                ),
            )
        }
        val liste = a.appels
        if (liste.isEmpty()) return Ecran(titre = s(R.string.appeler_entete), sousTitre = s(R.string.aucun_appel))
        val i = e.indexAppel.coerceIn(0, liste.size - 1)
        val pointee = liste[i]
        return Ecran(
            titre = s(R.string.appeler_entete),
            lignes = liste.map {
                when (it.genre) {
                    GenreEntree.ASSISTANT -> s(R.string.dire_un_nom)
                    GenreEntree.MANQUE -> "${it.nom} · ${s(R.string.appel_manque)}"
                    GenreEntree.MESSAGE -> "${it.nom} · ${it.detail}"
                    else -> it.nom.ifEmpty { it.numero }
                }
            },
            choix = i,
            aides = when (pointee.genre) {
                GenreEntree.ASSISTANT -> listOf(s(R.string.appel_ok_appeler))
                GenreEntree.MESSAGE -> listOfNotNull(s(R.string.message_ok_lire),
                    s(R.string.message_droite_repondre).takeIf { lignesTexto(pointee, a.textos).isNotEmpty() })
                else -> listOf(s(R.string.appel_ok_appeler), s(R.string.appel_droite_texto))
            },
        )
    }

    private fun dictee(d: EtatDictee): Ecran = when (d.phase) {
        PhaseDictee.PREPARATION -> Ecran(
            titre = s(R.string.dictee_entete_preparation), sousTitre = s(R.string.dictee_preparation),
            aides = listOf(s(R.string.texto_gauche_annuler), s(R.string.dictee_ok_fini)),
        )
        PhaseDictee.ECOUTE -> Ecran(
            titre = s(R.string.dictee_entete_ecoute), sousTitre = s(R.string.dictee_parlez),
            lignes = listOfNotNull(d.texte.takeIf { it.isNotEmpty() }),
            aides = listOf(s(R.string.texto_gauche_annuler), s(R.string.dictee_ok_fini)),
        )
        PhaseDictee.RELECTURE -> Ecran(
            titre = s(R.string.dictee_relecture), sousTitre = d.entree.nom, lignes = listOf(d.texte),
            aides = listOf(s(R.string.texto_gauche_annuler), s(R.string.dictee_bas_recommencer), s(R.string.texto_ok_envoyer)),
        )
        PhaseDictee.ECHEC -> Ecran(
            titre = s(R.string.dictee_entete_echec),
            sousTitre = if (d.motif != 0) s(d.motif) else "",
            aides = listOf(s(R.string.texto_gauche_annuler), s(R.string.dictee_ok_recommencer)),
        )
    }

    /** CB non reliée (promotion ou liaison), poste éteint, ou poste allumé sur ses canaux. */
    private fun cb(cb: EtatCb): Ecran {
        val maintenant = System.currentTimeMillis()
        if (!cb.relie) return if (cb.installee) Ecran(titre = s(R.string.cb_non_reliee), sousTitre = s(R.string.cb_liaison))
        else Ecran(
            titre = s(R.string.cb_promo_accroche),
            sousTitre = s(R.string.cb_promo_atouts),
            lignes = listOf(s(R.string.cb_installez)),
            aides = listOf(s(if (cb.lienEnvoyeJusqua > maintenant) R.string.cb_promo_envoye else R.string.cb_promo_ok)),
        )
        if (!cb.allume) return Ecran(titre = s(R.string.cb_poste_eteint), aides = listOf(s(R.string.cb_ok_allumer)))
        val canal = cb.canalActif
        val activite = when {
            cb.emet -> s(R.string.cb_vous_parlez)
            cb.recoit -> cb.orateur?.let { s(R.string.cb_x_parle, it) } ?: s(R.string.cb_quelquun_parle)
            cb.silencieux -> s(R.string.cb_mode_silencieux)
            cb.dernierRecu != null -> s(R.string.cb_a_parle_sur, cb.dernierRecu.qui,
                cb.canaux.firstOrNull { it.id == cb.dernierRecu.canal }?.titre ?: cb.dernierRecu.canal)
            else -> canal?.sousTitre.orEmpty()
        }
        val retour = cb.retour?.let { r ->
            val fin = r.finPrevue
            when {
                fin != null -> s(R.string.cb_retour_dans, r.depart.titre, ((fin - maintenant) / 1000).coerceAtLeast(0).toInt())
                r.parti -> s(R.string.cb_retour_bientot, r.depart.titre)
                else -> s(R.string.cb_retour_apres, r.depart.titre)
            }
        }
        val volume = if (cb.volumeAfficheJusqua > maintenant && cb.volume >= 0)
            "${s(R.string.cb_volume)} ${cb.volume}/${cb.volumeMax}" else null
        return Ecran(
            titre = canal?.titre ?: s(R.string.cb_aucun_canal),
            sousTitre = listOfNotNull(activite.ifEmpty { null }, retour, volume).joinToString(" · "),
            lignes = cb.canaux.map { it.titre },
            choix = cb.canaux.indexOfFirst { it.id == cb.canalId },
            aides = listOf(when {
                cb.reponse != null -> s(R.string.cb_ok_repondre)
                cb.emet -> s(R.string.cb_ok_terminer)
                cb.peutParler -> s(R.string.cb_ok_parler)
                else -> s(R.string.cb_parler_indispo)
            }),
        )
    }
}
