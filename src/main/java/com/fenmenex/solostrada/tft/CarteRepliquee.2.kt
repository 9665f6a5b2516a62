/*
 * Turns an app shown on a separate display into a stream of JPEG images of largeur × hauteur
 * handed to surJpeg, and watches whether that app is still showing there. Frames arrive either raw
 * from an ImageReader through lire, which throttles, copies and scales them into reused bitmaps,
 * or already encoded through surImageEmbarquee; both paths end in envoyer, which draws any banner,
 * pastille or selection before compressing. For each raw frame, lire rearms a 4 s silence watchdog
 * and tests for a black picture, and either condition leads to verifierAilleurs. That method
 * queries the service on envoiTouches, then decides on the main handler whether to relaunch the
 * app, show a banner or call rapatrier. Flags shared across threads are volatile, and every
 * deferred step checks them again before acting.
 */
package com.fenmenex.solostrada.tft

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.myspin.FauxLanceur

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow

class CarteRepliquee(
    private val ctx: Context,
    private val largeur: Int,
    private val hauteur: Int,
    private val surJpeg: (ByteArray) -> Unit,
) {
    /**
     * Cleared while stopped; lire and surImageEmbarquee drop frames, and every deferred check
     * returns early, while it is false.
     */
    @Volatile internal var actif = false
    /**
     * True from the moment the app was seen on another display until a frame shows it back;
     * ailleursDepuis then holds the wall-clock time it was first seen there.
     */
    @Volatile private var ailleurs = false
    @Volatile private var ailleursDepuis = 0L
    @Volatile private var assistant = false
    @Volatile private var avis: String? = null
    @Volatile private var avisAppel: String? = null
    private var avisFermee = false
    private var demie: Bitmap? = null
    @Volatile private var dernierJpeg: ByteArray? = null
    private var derniereImageMs = 0L
    private var graceApresRenvoi = false
    private var grande: Bitmap? = null
    /**
     * Frames counted since start; the checks that need more than 3 frames ignore a black or silent
     * picture at startup, and logging fires on frame 1 and every 100th.
     */
    @Volatile private var images = 0
    @Volatile private var lecteur: ImageReader? = null
    /**
     * Set by the silence watchdog and cleared by the next frame in suivreSilence; together with
     * noire it tells verifierAilleurs that a check is still wanted.
     */
    @Volatile private var muette = false
    private var noirSurPlace = 0
    @Volatile private var noire = false
    @Volatile private var pastilleMeteo: Pair<String, Boolean>? = null
    private var relancesTache = 0
    private var sansFenetreRelance = 0L
    private var sansTache = 0
    @Volatile private var selection: Selection? = null
    internal var service: IEcranSysteme? = null
    private var tampon: Bitmap? = null
    private var uri: String? = null
    private val etat = MutableStateFlow(Etat.ARRET)
    internal val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so service queries and relaunches run one at a time and in the order they were
     * submitted, away from the main thread.
     */
    internal val envoiTouches: ExecutorService = Executors.newSingleThreadExecutor()
    internal var appli = ""
    private val reduction = Matrix()
    private val pinceauReduction = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * JPEG quality passed to Bitmap.compress, which accepts 0 to 100.
     */
    @Volatile var qualite = 80
    /**
     * Display id compared with the result of ecranDe; -1 matches no display that ecranDe reports
     * as found.
     */
    @Volatile private var idEcran = -1
    private val verifAilleurs = Runnable { verifierAilleurs() }
    /**
     * Seconds of phone inactivity before rapatrier; 0 turns off the idle case and the dumpsys
     * query, but not the locked-phone case.
     */
    @Volatile var retourS = 0

    // Plus d'image depuis 4 s alors que l'appli tournait : on vérifie où elle est.
    private val guetSilence = Runnable {
        // Fires only if no frame rearmed it for 4 s; the images > 3 guard keeps a slow first frame
        // from counting as silence.
        if (actif && etat.value == Etat.ACTIVE && appli.isNotEmpty() && images > 3) {
            muette = true
            verifierAilleurs()
        }
    }
    private val finAvis = Runnable { poserAvis(null) }
    /**
     * Reposts the current avis, so a delayed post shows whatever message is current when it runs.
     */
    private val debutAvis = Runnable { poserAvis(avis) }

    enum class Etat { ARRET, SANS_SERVEUR, DEMARRAGE, ACTIVE, ERREUR }

    // Fait ignorer la demande d'orientation sur l'écran id, puis y lance l'appli,
    // avec son itinéraire s'il y en a un.
    private fun lancerSurEcran(u: String?, paquet: String, id: Int, tel: String, s: IEcranSysteme,
                               lancement: ComponentName?) {
        // A failing or noisy orientation command is only logged and never stops the launch below;
        // non-empty output is logged cut to 160 characters.
        runCatching {
            commandeShell(arrayOf("wm", "set-ignore-orientation-request", "-d", id.toString(), "true")).trim()
        }.onSuccess {
            if (it.isNotEmpty()) Journal.log("Carte : orientation ignorée sur l'écran $id : ${it.take(160)}")
        }.onFailure {
            Journal.erreur("Carte : orientation ignorée sur l'écran $id", it)
        }
        try {
            // With an itinerary uri the app is started through lancerUri; otherwise lancement must
            // be non-null and its flattened component goes to lancer.
            if (u != null) {
                Journal.log("Carte : itinéraire $u pour $paquet sur l'écran $id, téléphone $tel : " +
                    s.lancerUri(paquet, u))
            } else {
                Journal.log("Carte : lancement de ${lancement!!.flattenToShortString()} sur l'écran $id" +
                    ", téléphone $tel : " + s.lancer(lancement.flattenToString()))
            }
        } catch (e: Exception) {
            Journal.erreur("Carte : lancement", e)
        }
    }

    /**
     * Lit la dernière image capturée, la ramène à largeur × hauteur dans le tampon,
     * suit l'état de l'écran puis l'envoie.
     */
    private fun lire(r: ImageReader) {
        // acquireLatestImage drops older queued frames; a throw or an empty queue both end the
        // call without touching state.
        val im = try { r.acquireLatestImage() } catch (e: Exception) { null } ?: return
        try {
            // Lecteur arrêté ou remplacé entre-temps : l'image est ignorée.
            if (!actif || r != lecteur) return
            // La vidéo tient la carte : les images ne sont pas montrées.
            if (FauxLanceur.tientLaCarte) return
            // Une image au plus toutes les 150 ms.
            val maintenant = System.currentTimeMillis()
            // Frames closer than 150 ms to the last one kept are dropped; e.g. arrivals at 0, 100
            // and 160 ms keep 0 and 160. The image is still closed by the finally block.
            if (maintenant - derniereImageMs < 150) return
            derniereImageMs = maintenant
            val plan = im.planes[0]
            // rowStride en pixels, pas width : la surface peut avoir un rembourrage en bout de ligne.
            val wPix = plan.rowStride / plan.pixelStride
            var b = tampon
            plan.buffer.rewind()
            // At the expected height the tampon keeps the padded width wPix; envoyer later crops
            // it back to largeur.
            if (im.height == hauteur) {
                // Hauteur attendue : copie directe.
                if (b == null || b.width != wPix || b.height != hauteur) {
                    b = Bitmap.createBitmap(wPix, hauteur, Bitmap.Config.ARGB_8888)
                    tampon = b
                }
                b.copyPixelsFromBuffer(plan.buffer)
            } else {
                // Autre taille : copie dans une grande image, puis mise à l'échelle dans le tampon.
                var g = grande
                if (g == null || g.width != wPix || g.height != im.height) {
                    g = Bitmap.createBitmap(wPix, im.height, Bitmap.Config.ARGB_8888)
                    grande = g
                }
                g.copyPixelsFromBuffer(plan.buffer)
                if (b == null || b.width != largeur || b.height != hauteur) {
                    b = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
                    tampon = b
                }
                // The large copy also has wPix columns, but only im.width × im.height is used as
                // the source area of the scaling.
                var source: Bitmap = g
                var lg = im.width
                var ht = im.height
                // Plus du double de la largeur : réduction à moitié d'abord.
                if (lg > largeur * 2) {
                    lg /= 2
                    ht /= 2
                    var d = demie
                    if (d == null || d.width != lg || d.height != ht) {
                        d = Bitmap.createBitmap(lg, ht, Bitmap.Config.ARGB_8888)
                        demie = d
                    }
                    reduction.setScale(0.5f, 0.5f)
                    android.graphics.Canvas(d).drawBitmap(g, reduction, pinceauReduction)
                    source = d
                }
                // Scale factors map the remaining source size exactly onto largeur × hauteur, so
                // the aspect ratio may change.
                reduction.setScale(largeur.toFloat() / lg, hauteur.toFloat() / ht)
                android.graphics.Canvas(b).drawBitmap(source, reduction, pinceauReduction)
            }
            images++
            if (appli.isNotEmpty()) { suivreSilence(); suivreNoir(estNoire(b)); suivreColonne(estEnColonne(b)) }
            envoyer(b, images == 1 || images % 100 == 0)
        } catch (e: Exception) {
            Journal.erreur("Carte : lecture d'image", e)
        } finally {
            im.close()
        }
    }

    /**
     * Image JPEG déjà prête : envoyée telle quelle si rien n'est à dessiner par-dessus
     * et qu'elle a la bonne taille, sinon décodée et repassée par [envoyer].
     */
    private fun surImageEmbarquee(jpeg: ByteArray) {
        surFilLecture {
        // Checked inside the block because actif may have changed between the call and when the
        // block runs.
        if (!actif) return@surFilLecture
        try {
            images++
            if (images == 1 || images % 100 == 0)
                Journal.log("Carte : image embarquée n°$images (${jpeg.size} o JPEG)")
            // A JPEG that cannot be decoded returns null and the frame is skipped silently.
            val b = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size,
                android.graphics.BitmapFactory.Options().apply { inMutable = true }) ?: return@surFilLecture
            tampon = b
            // The original bytes go out unchanged only when there is no message, no pastille to
            // draw (or assistant mode hides it) and the size already matches; anything else is
            // re-encoded by envoyer.
            if ((avisAppel ?: avis) != null || (pastilleMeteo != null && !assistant) ||
                b.width != largeur || b.height != hauteur) {
                envoyer(b)
            } else {
                dernierJpeg = jpeg
                surJpeg(jpeg)
            }
        } catch (e: Exception) {
            Journal.erreur("Carte : image embarquée", e)
        }
        }
    }

    private fun envoyer(b: Bitmap, journaliser: Boolean = false) {
        // A call message takes priority over the ordinary avis.
        val msg = avisAppel ?: avis
        // En mode assistant, ni pastille ni sélection.
        val pastille = pastilleMeteo?.takeIf { !assistant }
        val sel = selection?.takeIf { !assistant }
        val out = if (msg == null && pastille == null && sel == null)
            // Without overlays, a wider bitmap (the padded rowStride case) is cropped to largeur ×
            // hauteur from the top-left corner; a bitmap of the right width is sent as is.
            if (b.width == largeur) b else Bitmap.createBitmap(b, 0, 0, largeur, hauteur)
        else
            avecBandeau(b, msg, pastille, sel)
        // Starts with a 64 KiB buffer so a typical frame needs few reallocations.
        val sortie = java.io.ByteArrayOutputStream(65536)
        out.compress(Bitmap.CompressFormat.JPEG, qualite, sortie)
        if (journaliser) com.fenmenex.solostrada.Journal.log(
            "Carte : image n°" + images + " (${sortie.size()} o JPEG)")
        val jpeg = sortie.toByteArray()
        // Kept as the most recent image sent, the same way surImageEmbarquee keeps a
        // passed-through JPEG.
        dernierJpeg = jpeg
        surJpeg(jpeg)
    }

    /** Temps écoulé depuis la dernière activité de l'utilisateur sur le téléphone, ou null. */
    private fun inactifDepuisMs(): Long? = try {
        val d = commandeShell(arrayOf("dumpsys", "power"))
        // Example: a dump line "mLastUserActivityTime=123456 (…)" yields 123456; no match, a
        // non-number or any exception gives null.
        val ms = Regex("mLastUserActivityTime[^=\\n]*=(\\d+)").find(d)?.groupValues?.get(1)?.toLongOrNull()
        // Compared with uptimeMillis, the clock the code takes that value to be in; a negative
        // difference is clamped to 0.
        ms?.let { (SystemClock.uptimeMillis() - it).coerceAtLeast(0L) }
    } catch (e: Exception) { null }

    private fun suivreSilence() {
        // Each frame pushes the 4 s watchdog back, so it fires only after 4 s without frames.
        main.removeCallbacks(guetSilence)
        main.postDelayed(guetSilence, 4000)
        if (!muette) return
        muette = false
        // If the picture is still black, recovery is left to suivreNoir once real pixels return.
        if (!noire) {
            main.removeCallbacks(verifAilleurs)
            main.post { finSansTache() }
            revenue()
        }
    }

    /** L'appli est revenue sur notre écran : on retire le bandeau. */
    private fun revenue() {
        if (ailleurs) {
            ailleurs = false
            com.fenmenex.solostrada.Journal.log("Carte : $appli est de retour sur l'écran de la moto")
            // Posted because this runs on the frame path while banner state is handled on the main
            // handler.
            main.post { main.removeCallbacks(finAvis); poserAvis(null) }
        }
    }

    /** Noire si aucun point d'une grille de 8 × 4 ne dépasse 24 sur une composante. */
    private fun estNoire(b: Bitmap): Boolean {
        // Example: with 800 × 480, dx = 88 and dy = 96, giving 32 points from (88, 96) to (704,
        // 384); the border and alpha are never tested.
        val dx = largeur / 9
        val dy = hauteur / 5
        for (x in 1..8) for (y in 1..4) {
            val p = b.getPixel(x * dx, y * dy)
            if ((p shr 16) and 0xff > 24 || (p shr 8) and 0xff > 24 || p and 0xff > 24) return false
        }
        return true
    }

    /** Écran noir depuis 2 s : on vérifie où est l'appli. Image revenue : tout rentre dans l'ordre. */
    private fun suivreNoir(maintenant: Boolean) {
        // Acts only on a change of state, so a run of black frames schedules one check.
        if (maintenant == noire) return
        noire = maintenant
        if (maintenant) {
            if (images > 3) main.postDelayed(verifAilleurs, 2000)
        } else {
            // While the watchdog's flag is still set, suivreSilence handles the return instead.
            if (muette) return
            main.removeCallbacks(verifAilleurs)
            main.post { finSansTache(); noirSurPlace = 0 }
            revenue()
        }
    }

    /**
     * Écran noir ou muet : cherche sur quel écran est l'appli. Sans tâche, on la relance ;
     * sur un autre écran, bandeau puis rapatriement si le téléphone est rangé ou laissé.
     */
    private fun verifierAilleurs() {
        val s = service ?: return
        // Leaves early when no service is set, the capture is not active, or neither black nor
        // silent is set any more.
        if (!actif || etat.value != Etat.ACTIVE || (!noire && !muette)) return
        if (FauxLanceur.tientLaCarte) {
            noire = false; muette = false; return
        }
        val paquet = appli
        // ecranDe et dumpsys se font hors du fil principal.
        envoiTouches.execute {
        val ou = try { s.ecranDe(paquet) } catch (e: Exception) {
            Journal.erreur("Carte : où est $paquet", e); return@execute }
        // Inactivity is read only when the app sits on another display and an idle delay is
        // configured, since only that case uses it.
        val inactif = if (ou >= 0 && ou != idEcran && retourS > 0) inactifDepuisMs() else null
        main.post {
        // La situation a pu changer pendant ce temps.
        if (!actif || (!noire && !muette) || paquet != appli) return@post
        // A negative display means no task; once the app is known to be elsewhere this branch is
        // skipped.
        if (ou < 0 && !ailleurs) { suivreSansTache(s, paquet); return@post }
        // Black while still on our display: the no-task count resets and the case goes to
        // suivreNoirSurPlace.
        if (ou == idEcran && noire && !ailleurs) {
            sansTache = 0
            suivreNoirSurPlace(s, paquet, ou)
            return@post
        }
        if (ou >= 0 && ou != idEcran) {
            sansTache = 0
            noirSurPlace = 0
            // Falls back to the package name when no label can be read.
            val nom = runCatching { val pmLocal = ctx.packageManager; pmLocal.getApplicationLabel(
                pmLocal.getApplicationInfo(paquet, 0)).toString() }.getOrDefault(paquet)
            // The banner is set only on the first detection; later checks only re-evaluate whether
            // to bring the app back.
            if (!ailleurs) {
                ailleurs = true
                ailleursDepuis = System.currentTimeMillis()
                Journal.log("Carte : ${if (noire) "écran noir" else "plus d'image"}, $nom est parti sur l'écran " +
                    "$ou (ouvert sur le téléphone) ; bandeau affiché")
                main.removeCallbacks(debutAvis)
                main.removeCallbacks(finAvis)
                poserAvis(ctx.getString(R.string.carte_avis_ailleurs, nom))
            }
            // Écran éteint ou verrouillé : le téléphone est rangé.
            val range = !(ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive ||
                (ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
            // Without a dumpsys reading, time since the app left is used instead; e.g. retourS =
            // 30 and calme = 31000 ms leads to rapatrier.
            val calme = inactif ?: (System.currentTimeMillis() - ailleursDepuis)
            if (range) {
                rapatrier("téléphone rangé")
            } else if (retourS > 0 && calme >= retourS * 1000L) {
                rapatrier("téléphone laissé " + calme / 1000 + " s")
            } else {
                // Neither case holds yet: check again in 3 s while the app stays away.
                main.postDelayed(verifAilleurs, 3000)
            }
            return@post
        }
        // Remaining cases, such as silent but still on our display, just recheck in 3 s.
        sansTache = 0
        main.postDelayed(verifAilleurs, 3000)
        }    // main.post
        }    // execute
    }

    private fun finSansTache() {
        // Nothing to do unless a no-task streak or the closed banner is pending.
        if (sansTache == 0 && !avisFermee) return
        sansTache = 0
        if (avisFermee) { avisFermee = false; poserAvis(null) }
        com.fenmenex.solostrada.Journal.log("Carte : $appli s'affiche de nouveau")
    }

    /**
     * L'appli n'a plus de tâche : on attend une vérification, puis on la relance
     * au plus deux fois ; ensuite un bandeau l'annonce fermée.
     */
    private fun suivreSansTache(s: IEcranSysteme, paquet: String) {
        // Counts consecutive checks that found no task; the first only waits 3 s, so one transient
        // miss never triggers a relaunch.
        sansTache++
        if (sansTache == 1) Journal.log(
            "Carte : ${if (noire) "écran noir" else "image figée"}, $paquet n'a plus de tâche")
        if (sansTache < 2) {
            main.postDelayed(verifAilleurs, 3000)
            return
        }
        // After two relaunches, the check that brings the count to 2 shows the closed banner once;
        // later checks only keep polling every 3 s.
        if (relancesTache >= 2) {
            if (sansTache == 2) {
                val nom = runCatching { val pmLocal = ctx.packageManager; pmLocal.getApplicationLabel(
                    pmLocal.getApplicationInfo(paquet, 0)).toString() }.getOrDefault(paquet)
                Journal.log("Carte : $paquet encore sans tâche après $relancesTache relances ; bandeau affiché")
                main.removeCallbacks(debutAvis)
                main.removeCallbacks(finAvis)
                retirerAvisVerrou()
                poserAvis(ctx.getString(R.string.carte_avis_fermee, nom))
                avisFermee = true
            }
            main.postDelayed(verifAilleurs, 3000)
            return
        }
        // Trace: the second miss with 0 relaunches sends relaunch 1/2 and resets the streak, so
        // two more misses are needed before relaunch 2/2.
        relancesTache++
        sansTache = 0
        sansFenetreRelance = android.os.SystemClock.uptimeMillis(); graceApresRenvoi = false
        val u = uri
        envoiTouches.execute {
            try {
                val r = if (u != null) s.lancerUri(paquet, u)
                    else ctx.packageManager.getLaunchIntentForPackage(paquet)?.component
                        ?.let { s.lancer(it.flattenToString()) } ?: "pas d'activité de lancement"
                Journal.log("Carte : $paquet relancé sur notre écran" +
                    (if (u != null) " avec son itinéraire" else "") + " ($relancesTache/2) : $r")
            } catch (e: Exception) {
                Journal.erreur("Carte : relance de $paquet sans tâche", e)
            }
            // Posted from the executor after the launch call returns, giving the app 6 s to show a
            // task before the next check.
            main.postDelayed(verifAilleurs, 6000)
        }
    }
}
