/*
 * Keeps a bounded in-memory diagnostic journal, the current status text and the last preview
 * bitmap, and passes each change to registered observers on the main thread. Every line goes
 * through log, which masks phone numbers, adds a timestamp, writes to logcat, appends to the
 * in-memory deque and queues the line for a daemon thread that appends it to the file for this
 * launch. Call init first: before it there is no file, so the writer drops queued lines, and the
 * resource-based etat does nothing.
 */
package com.fenmenex.solostrada

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fenmenex.solostrada.myspin.Enregistrements
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue

/** Journal diagnostique en mémoire + état courant, observable par l'écran. */
object Journal {

    /**
     * Callbacks run on the main thread, because every notification is posted through main.
     */
    interface Observateur {
        fun surLigne(ligne: String)
        fun surEtat(etat: String, genre: GenreEtat)
        fun surApercu(bitmap: Bitmap)
    }

    private const val TAG = "SoloStrada"
    /**
     * Once the deque holds more than this, the oldest lines are dropped, so texteComplet returns
     * at most the last 3000.
     */
    private const val MAX_LIGNES = 3000

    private val lignes = ArrayDeque<String>()
    private val observateurs = mutableSetOf<Observateur>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * SimpleDateFormat has mutable state, and it is only used inside the synchronized log, so one
     * thread formats at a time.
     */
    private val horodate = SimpleDateFormat("HH:mm:ss.SSS", Locale.FRANCE)

    var etat: String = ""
        private set
    var genreEtat: GenreEtat = GenreEtat.ARRET
        private set

    // Dernier aperçu reçu, relisible par l'écran à son ouverture.
    var apercu: Bitmap? = null
        private set
    /**
     * Application context kept by init so that etat(res, ...) can resolve strings.
     */
    private var appCtx: Context? = null

    // journal durable en fichier, écrit sur un thread dédié
    private var fichier: File? = null
    private val ecriture: LinkedBlockingQueue<String> = LinkedBlockingQueue()
    /**
     * This thread is the only reader of ecriture. It blocks on take, then drains whatever else is
     * already queued, so one flush covers a burst of lines.
     */
    private val filEcriture = Thread({
        var w: Writer? = null
        var ouvert: File? = null
        while (true) {
            val l = try {
                ecriture.take()
            } catch (e: InterruptedException) {
                continue
            }
            try {
                // Before init there is no file, so the line just taken is dropped and not retried.
                val f = fichier ?: continue
                // Opens the file in append mode after an error closed the writer, or when fichier
                // points to a new file.
                if (w == null || ouvert != f) {
                    runCatching { w?.close() }
                    w = BufferedWriter(FileWriter(f, true), 65536)
                    ouvert = f
                }
                w.write(l)
                w.write("\n")
                // vider le reliquat déjà en attente avant de flusher
                while (true) {
                    val suivant = ecriture.poll() ?: break
                    w.write(suivant)
                    w.write("\n")
                }
                w.flush()
            } catch (e: Exception) {
                // fichier indisponible : on ferme, réouverture au prochain log
                runCatching { w?.close() }
                w = null
            }
        }
    }, "journal-ecriture").apply {
        // Daemon, so this endless loop never keeps the process alive.
        isDaemon = true
        priority = Thread.MIN_PRIORITY
        start()
    }

    /** Fichier du lancement en cours, null avant init(). */
    fun fichierCourant(): File? = fichier

    /** Prépare le fichier du lancement et purge les anciens journaux. */
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        etat = ctx.getString(R.string.etat_arrete)
        // Uses internal storage when getExternalFilesDir returns null.
        val dossier = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        val nom = "journal-" + SimpleDateFormat(
            "yyyyMMdd-HHmmss", Locale.FRANCE
        ).format(Date()) + ".txt"
        fichier = File(dossier, nom)
        log("Journal : ${fichier?.absolutePath}")
        // purge des journaux de plus de 30 jours, sur un thread jetable :
        // listFiles ne doit pas bloquer l'appelant. Puis ménage des
        // enregistrements myspin du même dossier.
        Thread({
            runCatching {
                // 30 days is 2,592,000,000 ms, which is beyond Int range, so the literal starts
                // with 30L.
                val seuil = System.currentTimeMillis() - 30L * 24 * 3600 * 1000
                val anciens = dossier.listFiles { f ->
                    f.name.startsWith("journal-") && f.name.endsWith(".txt") &&
                        f.lastModified() < seuil
                } ?: emptyArray()
                // listFiles returns null when the folder cannot be read; the elvis turns that into
                // an empty array, so nothing is deleted.
                anciens.forEach { it.delete() }
                if (anciens.isNotEmpty()) {
                    log("Journal : ${anciens.size} journaux de plus de 30 jours supprimés")
                }
            }
            // Runs outside runCatching, after the journal purge.
            Enregistrements.menage(dossier)
        }, "journal-menage").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }
    }

    /** Motif des numéros de téléphone : internationaux (+…) ou FR à
     *  10 chiffres. Les bornes excluent les chiffres collés à d'autres
     *  chiffres, points, virgules ou deux-points (horodatages, décimaux). */
    private val NUMEROS = Regex(
        "\\+\\d[\\d .\\-()]{6,}\\d|(?<![\\d.,:])0[1-9](?:[ .\\-]?\\d{2}){4}(?![\\d.,])"
    )

    /** Remplace les numéros de téléphone visibles par « numéro ••XX »,
     *  en ne gardant que les 2 derniers chiffres. */
    fun masquerNumeros(texte: String): String =
        NUMEROS.replace(texte) { m ->
            val chiffres = m.value.filter(Char::isDigit)
            "numéro ••${chiffres.takeLast(2)}"
        }

    /**
     * Masking runs before the timestamp is added, so the timestamp cannot affect the regex. For
     * example, "appel 06 12 34 56 78" becomes "appel numéro ••78" in logcat, in memory, in the
     * file and on screen.
     */
    @Synchronized
    fun log(brut: String) {
        // toutes les sorties (logcat, fichier, écran) passent par ici :
        // un seul point de masquage
        val msg = masquerNumeros(brut)
        horodate.timeZone = TimeZone.getDefault() // suit le changement de fuseau
        val ligne = "${horodate.format(Date())} $msg"
        Log.i(TAG, msg) // logcat, message masqué
        lignes.addLast(ligne)
        while (lignes.size > MAX_LIGNES) lignes.removeFirst()
        // offer on this unbounded queue does not wait, so log never waits for the disk.
        ecriture.offer(ligne) // sans blocage : écriture sur le thread dédié
        // The snapshot is taken under the lock, so the main thread never iterates the set while it
        // changes, and later add or remove calls don't affect this post.
        val copie = observateurs.toList()
        main.post { copie.forEach { it.surLigne(ligne) } }
    }

    fun erreur(msg: String, t: Throwable? = null) {
        // For example, erreur("lecture", IOException("disque")) logs "ERREUR lecture : IOException
        // disque", and the stack trace goes only to logcat.
        val detail = t?.let { " : ${it.javaClass.simpleName} ${it.message}" } ?: ""
        log("ERREUR $msg$detail")
        t?.let { Log.e(TAG, masquerNumeros(msg), it) }
    }

    @Synchronized
    fun etat(res: Int, vararg args: Any?, genre: GenreEtat = GenreEtat.ATTENTE) {
        // Before init, the state stays unchanged and nothing is logged.
        val ctx = appCtx ?: return
        val nouveau = ctx.getString(res, *args)
        etat = nouveau
        genreEtat = genre
        log("ÉTAT $nouveau")
        val copie = observateurs.toList()
        main.post { copie.forEach { it.surEtat(nouveau, genre) } }
    }

    /** États déjà formatés. */
    @Synchronized
    fun etat(texte: String, genre: GenreEtat = GenreEtat.ATTENTE) {
        // Needs no context, so unlike the resource variant it also works before init.
        etat = texte
        genreEtat = genre
        log("ÉTAT $texte")
        val copie = observateurs.toList()
        main.post { copie.forEach { it.surEtat(texte, genre) } }
    }

    @Synchronized
    fun apercu(bitmap: Bitmap) {
        // Kept so that a screen opened later can read the last preview.
        apercu = bitmap
        val copie = observateurs.toList()
        main.post { copie.forEach { it.surApercu(bitmap) } }
    }

    /**
     * Joins only the in-memory lines, not the file.
     */
    @Synchronized
    fun texteComplet(): String = lignes.joinToString("\n")

    /**
     * Clears memory only; the file and queued writes are untouched.
     */
    @Synchronized
    fun effacer() = lignes.clear()

    /**
     * Backed by a set, so registering the same observer twice still notifies it once.
     */
    @Synchronized
    fun observer(o: Observateur) { observateurs.add(o) }

    @Synchronized
    fun oublier(o: Observateur) { observateurs.remove(o) }
}
