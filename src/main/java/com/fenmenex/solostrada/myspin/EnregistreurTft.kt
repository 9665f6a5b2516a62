/*
 * Records each JPEG frame received while the stream is on as a numbered file in a folder stamped
 * with the start time, plus images.txt, which lists every file with its display duration in
 * ffmpeg's concat syntax. ajouter stamps a frame on the caller's thread and queues ecrire on one
 * daemon thread, and the first ecrire sets up the folder and list through ouvrir. A frame's
 * duration is only known once the next frame arrives, so each write records the entry for the
 * frame before it. fermer queues the last entry behind any pending writes. Counters and the writer
 * are touched only on that thread, and plein and ferme are volatile because callers read them.
 */
package com.fenmenex.solostrada.myspin

import com.fenmenex.solostrada.Journal
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Conserve ce que le TFT envoie quand le flux d'images est actif, afin de
 * pouvoir le rejouer en vidéo plus tard.
 *
 * Format : une séquence d'images JPEG numérotées plus un fichier `images.txt`
 * qui dit à ffmpeg à quelle durée afficher chaque image.
 *
 * L'écriture sur disque se fait sur son propre fil, par une file d'attente,
 * pour ne pas retenir l'appelant.
 */
class EnregistreurTft(racine: File) {
    /**
     * The name is fixed to the second when the object is built, and nothing is created on disk
     * until the first frame is written.
     */
    val dossier = File(racine, "ecran-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.FRANCE).format(Date()))

    // Un seul fil, pour que les images arrivent dans l'ordre et que la liste
    // corresponde exactement à ce qui a été écrit.
    private val fil = Executors.newSingleThreadExecutor { r ->
        Thread(r, "enregistreur-tft").apply { isDaemon = true }
    }

    private var octets = 0L
    private var images = 0

    // Plafond de 3 Go pour un enregistrement.
    companion object { const val PLAFOND_OCTETS = 3_000_000_000L }
    /**
     * Set on the worker thread when a failure occurs or the cap is reached, and never cleared, so
     * the rest of the recording is dropped.
     */
    @Volatile private var plein = false
    @Volatile private var ferme = false

    /**
     * Null until the first successful ouvrir and again after fermer; ouvrir uses it to run its
     * setup only once.
     */
    private var liste: FileWriter? = null
    /**
     * Name and reception time of the last written frame, whose duration line is still pending.
     */
    private var precedente: String? = null
    private var tempsPrecedent = 0L

    /** Ouvre le dossier et la liste au tout premier appel. */
    private fun ouvrir(): FileWriter? {
        liste?.let { return it }
        // Déclarer l'enregistrement avant toute écriture disque : le ménage
        // ne doit pas supprimer le dossier en cours d'écriture.
        Enregistrements.enCours = dossier.name
        // mkdirs also returns false when the folder already exists, hence the isDirectory check.
        if (!dossier.mkdirs() && !dossier.isDirectory) {
            plein = true
            Journal.log("Écran moto : dossier ${dossier.name} impossible à créer")
            return null
        }
        Journal.log("Écran moto : enregistrement dans ${dossier.name}")
        Enregistrements.menage(dossier.parentFile)
        return try {
            FileWriter(File(dossier, "images.txt")).also { liste = it }
        } catch (e: Exception) {
            // Like a folder that can't be made, a list that can't be created stops the recording.
            plein = true
            Journal.log("Écran moto : liste ${dossier.name}/images.txt impossible à créer (${e.message})")
            null
        }
    }

    /**
     * Met en file une image reçue ; ignorée une fois l'enregistrement plein
     * ou fermé.
     */
    fun ajouter(jpeg: ByteArray) {
        if (plein || ferme) return
        val maintenant = System.currentTimeMillis()
        // Instant de réception et non d'écriture : entre les deux, l'image est
        // dans la file, et ce temps d'attente est du temps qu'elle occupe.
        try {
            fil.execute { ecrire(jpeg, maintenant) }
        } catch (e: RejectedExecutionException) {
            // Course rare : une image reçue juste au moment de la coupure.
        }
    }

    private fun ecrire(jpeg: ByteArray, maintenant: Long) {
        val liste = ouvrir() ?: return
        // The frame that would cross the cap is dropped rather than written. For example,
        // 2_999_900_000 bytes so far plus a 200_000-byte frame stops the recording, so the total
        // never exceeds PLAFOND_OCTETS.
        if (octets + jpeg.size > PLAFOND_OCTETS) {
            plein = true
            Journal.log("Écran moto : plafond de ${PLAFOND_OCTETS / 1_000_000} Mo atteint, enregistrement arrêté ($images images)")
            return
        }
        try {
            val nom = "image_%06d.jpg".format(images + 1)
            File(dossier, nom).writeBytes(jpeg)
            images++
            octets += jpeg.size
            // Le temps écoulé depuis l'image précédente fixe sa durée d'affichage.
            ecrireDuree(liste, maintenant)
            precedente = nom
            tempsPrecedent = maintenant
        } catch (e: Exception) {
            // Any failure on the image or the list stops the recording for good.
            plein = true
            Journal.log("Écran moto : écriture impossible (${e.message}), enregistrement arrêté")
        }
    }

    fun fermer() {
        if (ferme) return
        ferme = true
        // On the same single thread, this runs after every frame already queued. shutdown then
        // lets the queue drain and makes later execute calls throw the exception ajouter catches.
        fil.execute {
            val l = liste ?: return@execute
            try {
                // ffmpeg ignore la dernière durée tant que le fichier ne se
                // termine pas par une dernière image sans durée.
                val p = precedente
                // The last frame gets a fixed one-second duration, since no later frame gives its
                // real one.
                if (p != null) l.write("file '$p'\nduration 1.000\n")
                if (p != null) l.write("file '$p'\n")
                l.close()
            } catch (e: Exception) {
                Journal.log("Écran moto : fin de images.txt impossible (${e.message}), liste incomplète")
            }

            liste = null
            // Cleared only if it still names this folder, so a later recording's claim is left
            // alone.
            if (Enregistrements.enCours == dossier.name) Enregistrements.enCours = null
            Journal.log("Écran moto : enregistrement terminé, $images images (${octets / 1_000_000} Mo) dans ${dossier.name}")
        }
        fil.shutdown()
    }

    private fun ecrireDuree(l: FileWriter, maintenant: Long) {
        val p = precedente ?: return
        // Bornée entre 1 ms et 60 s : une pause trop longue ne doit pas
        // produire une image affichée plusieurs minutes.
        val duree = (maintenant - tempsPrecedent).coerceIn(1, 60_000) / 1000.0
        // Locale.ROOT keeps a decimal point, which a French locale would turn into a comma.
        l.write("file '$p'\nduration %.3f\n".format(Locale.ROOT, duree))
        l.flush()
    }
}
