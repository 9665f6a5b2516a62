/*
 * The IEcranSysteme implementation that runs inside the helper's services worker, under the shell
 * identity. It creates the virtual display that the app's ImageReader surface receives, resizes it,
 * launches activities on it through ActivityOptions, finds, brings and sends back tasks through the
 * activity task manager (reached by reflection), injects keys, taps and swipes on it, and reads its
 * windows and clickable nodes through the UiAutomation that SondeBoutons connects, in the text form
 * that CarteRepliquee parses: an "ok" line, then "fenetre ", "barre ", "defile " or plain lines of
 * "left,top,right,bottom", a tab and a name.
 */
package com.fenmenex.solostrada.tft

import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.UiAutomation
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.net.Uri
import android.os.SystemClock
import android.view.Display
import android.view.InputDevice
import android.view.InputEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.accessibility.AccessibilityNodeInfo
import com.fenmenex.solostrada.serveur.SondeBoutons
import java.lang.reflect.InvocationTargetException

/**
 * L'écran virtuel tenu par le serveur pour l'appli : un seul à la fois, refait par [creer].
 */
class EcranSystemeService(private val ctx: Context) : IEcranSysteme.Stub() {

    companion object {
        /** Drapeaux ajoutés à chaque écran créé (la sonde y met l'écran public). */
        @Volatile var drapeauxEnPlus = 0

        private const val TRUSTED = 1024 // DisplayManager.VIRTUAL_DISPLAY_FLAG_TRUSTED
    }

    private var ecran: VirtualDisplay? = null
    private var taille = ""
    private var erreur: String? = null
    /** Options demandées par l'appli : 1, écran public (lecture des boutons). */
    @Volatile private var options = 0
    private var automate: UiAutomation? = null

    private val id get() = ecran?.display?.displayId ?: -1

    /**
     * Crée l'écran, après avoir libéré le précédent ; [confiance] en fait un écran de confiance,
     * qui reçoit le focus et les touches injectées.
     * @return l'id de l'écran, -1 en cas d'échec (raison dans [etat])
     */
    @Synchronized
    override fun creer(surface: Surface?, largeur: Int, hauteur: Int, dpi: Int, confiance: Boolean): Int {
        ecran?.release()
        ecran = null
        var drapeaux = SondeBoutons.DRAPEAUX and TRUSTED.inv() or drapeauxEnPlus
        if (confiance) drapeaux = drapeaux or TRUSTED
        if (options and 1 != 0) drapeaux = drapeaux or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
        return try {
            val dm = ctx.getSystemService(DisplayManager::class.java)
            ecran = dm.createVirtualDisplay("SoloStradaCarte", largeur, hauteur, dpi, surface, drapeaux)
            taille = "${largeur}x$hauteur à $dpi dpi"
            erreur = null
            id
        } catch (e: Exception) {
            erreur = e.toString()
            -1
        }
    }

    @Synchronized
    override fun etat(): String {
        val d = ecran?.display ?: return erreur?.let { "échec de l'écran : $it" } ?: "pas d'écran"
        return "écran ${d.displayId} $taille, drapeaux 0x${d.flags.toString(16)}"
    }

    @Synchronized
    override fun densite(largeur: Int, hauteur: Int, dpi: Int): String {
        val e = ecran ?: return "pas d'écran"
        e.resize(largeur, hauteur, dpi)
        taille = "${largeur}x$hauteur à $dpi dpi"
        return "écran $id $taille"
    }

    /** Passe l'écran sur [surface] à la nouvelle taille ; « refusé » sans écran. */
    @Synchronized
    override fun redimensionner(surface: Surface?, largeur: Int, hauteur: Int, dpi: Int): String {
        val e = ecran ?: return "refusé : pas d'écran"
        e.resize(largeur, hauteur, dpi)
        e.surface = surface
        taille = "${largeur}x$hauteur à $dpi dpi"
        return "écran $id $taille"
    }

    override fun drapeaux(drapeaux: Int) {
        options = drapeaux
    }

    override fun lancer(composant: String?): String {
        val c = ComponentName.unflattenFromString(composant.orEmpty())
            ?: return "Error: composant illisible $composant"
        return demarrer(Intent.makeMainActivity(c))
    }

    override fun lancerUri(paquet: String?, uri: String?): String =
        demarrer(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(paquet))

    /** Démarre [intent] dans une nouvelle tâche sur l'écran. */
    private fun demarrer(intent: Intent): String {
        val ecranId = id
        if (ecranId < 0) return "Error: pas d'écran"
        return try {
            val o = ActivityOptions.makeBasic().setLaunchDisplayId(ecranId)
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), o.toBundle())
            "Starting: $intent sur l'écran $ecranId"
        } catch (e: Exception) {
            "Error: $e"
        }
    }

    override fun ecranDe(paquet: String?): Int = taches().firstOrNull { paquetDe(it) == paquet }?.let(::ecranDe) ?: -1

    override fun amener(paquet: String?, activite: String?): String {
        val ecranId = id
        val t = tache(paquet, activite) ?: return "échec : pas de tâche pour $paquet/$activite"
        if (ecranDe(t) == ecranId) return "déjà sur l'écran $ecranId"
        return deplacer(t, ecranId) ?: "tâche ${t.taskId} amenée sur l'écran $ecranId"
    }

    override fun retirer(paquet: String?, activite: String?): String {
        val t = tache(paquet, activite)?.takeIf { ecranDe(it) == id }
            ?: return "pas de fenêtre de $paquet sur l'écran"
        return deplacer(t, Display.DEFAULT_DISPLAY) ?: "tâche ${t.taskId} retirée vers le téléphone"
    }

    /** Une ligne par tâche étrangère de l'écran : « paquet\tdétail », ou « ?\tdétail » si elle reste. */
    override fun renvoyer(gardes: String?): String {
        val garde = gardes.orEmpty().split(',')
        val ecranId = id
        return taches().filter { ecranDe(it) == ecranId && paquetDe(it) !in garde }.joinToString("\n") { t ->
            val p = paquetDe(t)
            deplacer(t, Display.DEFAULT_DISPLAY)?.let { "?\t$p reste sur l'écran ($it)" }
                ?: "$p\trenvoyé sur le téléphone (tâche ${t.taskId})"
        }
    }

    override fun touche(code: Int) {
        SondeBoutons.touche(ctx, id, code)
    }

    override fun toucheDirecte(code: Int): String = SondeBoutons.touche(ctx, id, code)

    override fun toucher(x: Float, y: Float): String = SondeBoutons.toucher(ctx, id, x, y)

    /** Un glissé de (x1, y1) à (x2, y2), un mouvement toutes les 16 ms. */
    override fun glisser(x1: Float, y1: Float, x2: Float, y2: Float, dureeMs: Int): String = try {
        val im = ctx.getSystemService(InputManager::class.java)
        val injecter = im.javaClass.getMethod("injectInputEvent", InputEvent::class.java, Int::class.javaPrimitiveType)
        val surEcran = MotionEvent::class.java.getMethod("setDisplayId", Int::class.javaPrimitiveType)
        val pas = (dureeMs / 16).coerceAtLeast(1)
        val t = SystemClock.uptimeMillis()
        val accepte = (0..pas + 1).map { i ->
            val k = i.coerceAtMost(pas).toFloat() / pas
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; pas + 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val e = MotionEvent.obtain(t, t + (dureeMs * k).toLong(), action,
                x1 + (x2 - x1) * k, y1 + (y2 - y1) * k, 0)
            e.source = InputDevice.SOURCE_TOUCHSCREEN
            surEcran.invoke(e, id)
            val ok = injecter.invoke(im, e, 2 /* INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH */) as Boolean
            e.recycle()
            if (action == MotionEvent.ACTION_MOVE) Thread.sleep(16)
            ok
        }
        "accepté : ${accepte.count { it }}/${accepte.size}"
    } catch (e: Throwable) {
        "refusé : ${(e as? InvocationTargetException)?.targetException ?: e}"
    }

    /** Fenêtres de l'écran (la plus haute d'abord), puis leurs boutons, barres et zones défilantes. */
    @Synchronized
    override fun boutons(): String = try {
        val ua = automate ?: SondeBoutons.automate().also { automate = it }
        runCatching { ua.javaClass.getMethod("clearCache").invoke(ua) }
        val fenetres = ua.windowsOnAllDisplays.get(id).orEmpty()
        val lignes = mutableListOf("ok ${fenetres.size} fenêtre(s) sur l'écran $id")
        val r = Rect()
        for (f in fenetres) {
            f.getBoundsInScreen(r)
            val racine = f.root
            lignes += "fenetre ${cadre(r)}\t${f.layer} ${racine?.packageName ?: "?"}"
            racine?.let { parcourir(it, lignes, 0) }
        }
        lignes.joinToString("\n")
    } catch (e: Throwable) {
        "erreur : ${(e as? InvocationTargetException)?.targetException ?: e}"
    }

    private fun parcourir(n: AccessibilityNodeInfo, lignes: MutableList<String>, profondeur: Int) {
        if (!n.isVisibleToUser || profondeur > 60) return
        val r = Rect()
        n.getBoundsInScreen(r)
        val nom = SondeBoutons.nom(n, 0) ?: ""
        when {
            r.isEmpty -> Unit
            n.rangeInfo != null -> lignes += "barre ${cadre(r)}\t$nom"
            n.isScrollable -> lignes += "defile ${cadre(r)}\t$nom"
            n.isClickable && n.isEnabled -> lignes += "${cadre(r)}\t$nom"
        }
        for (i in 0 until n.childCount) n.getChild(i)?.let { parcourir(it, lignes, profondeur + 1) }
    }

    private fun cadre(r: Rect) = "${r.left},${r.top},${r.right},${r.bottom}"

    @Synchronized
    override fun detruire() {
        runCatching { automate?.javaClass?.getMethod("disconnect")?.invoke(automate) }
        automate = null
        ecran?.release()
        ecran = null
    }

    // ——— Les tâches, par le gestionnaire d'activités ———

    @Suppress("DEPRECATION")
    private fun taches(): List<ActivityManager.RunningTaskInfo> =
        ctx.getSystemService(ActivityManager::class.java).getRunningTasks(100).orEmpty()

    private fun paquetDe(t: ActivityManager.RunningTaskInfo) =
        (t.baseActivity ?: t.topActivity)?.packageName

    /** Écran d'une tâche (champ caché de TaskInfo). */
    private fun ecranDe(t: ActivityManager.RunningTaskInfo): Int =
        runCatching { t.javaClass.getField("displayId").getInt(t) }.getOrDefault(-1)

    /** La tâche de [paquet] dont une activité est [activite] (nom complet ou court). */
    private fun tache(paquet: String?, activite: String?): ActivityManager.RunningTaskInfo? =
        taches().firstOrNull { t ->
            paquetDe(t) == paquet && (activite.isNullOrEmpty() ||
                listOfNotNull(t.topActivity, t.baseActivity).any { it.className == activite || it.shortClassName == activite })
        }

    /** Déplace la tâche sur l'écran [vers] ; rend null, ou la raison de l'échec. */
    private fun deplacer(t: ActivityManager.RunningTaskInfo, vers: Int): String? = try {
        val atm = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null)
        atm.javaClass.getMethod("moveRootTaskToDisplay", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            .invoke(atm, t.taskId, vers)
        null
    } catch (e: Throwable) {
        "échec : ${(e as? InvocationTargetException)?.targetException ?: e}"
    }
}
