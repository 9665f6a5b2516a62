/*
 * Runs one server-side session of the head-unit protocol over a TCP socket. A background thread
 * reads packets with lirePaquet and dispatches them in traiter, which moves phase from
 * POIGNEE_DE_MAIN through INIT to RUNTIME and fills client from ClientInit. Every outgoing packet
 * is built with Ecrivain and routed through envoyer onto the single myspin-envoi thread, so
 * callers never block on the socket. Once RUNTIME starts, a scheduled executor sends pings,
 * resends the vehicle-data filter and refreshes the frame. Frames come from the internal renderer
 * or from fournirJpeg/fournirImage and go out only when a FrameRequest asks for one, and fermer
 * runs when the read loop ends, before surFin.
 */
package com.fenmenex.solostrada.myspin

import android.graphics.Bitmap
import android.os.SystemClock
import com.fenmenex.solostrada.GenreEtat
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

// Nom du fil d'envoi.
private const val FIL_ENVOI = "myspin-envoi"

/**
 * Session mySPIN : l'appli joue le rôle de serveur mySPIN face à la moto.
 *
 *  1. poignée de main : la moto envoie sa version de protocole, on répond
 *     ServerProtocolAcknowledge(1) ;
 *  2. elle envoie ClientInit (nom, écran, capacités, formats acceptés) ;
 *  3. on répond ServerInitAcknowledge, ServerInit, ServerInitDone ;
 *  4. elle confirme ClientInitDone : passage en RUNTIME, où elle demande des
 *     images (FrameRequest) et envoie touches et données véhicule.
 */
class MySpinSession(
    private val hote: String,
    private val port: Int,
    private val rendu: FrameRenderer,
    /** Socket déjà ouvert ; null pour se connecter à [hote]:[port]. */
    private val socketPret: Socket? = null,
    private val surFin: () -> Unit,
) {
    /**
     * Phase only moves forward: INIT after the version packet (type 1), RUNTIME after a positive
     * ClientInitDone, FERME in fermer; nothing in this class sets it back.
     */
    enum class Phase { POIGNEE_DE_MAIN, INIT, RUNTIME, FERME }

    /** Ce que la moto nous dit d'elle-même. */
    class Client {
        var nom: String = "?"
        var largeur: Int = 0
        var hauteur: Int = 0
        var largeurPhys: Int = 0
        var hauteurPhys: Int = 0
        var capacites: Long = 0
        /**
         * The defaults hold until ClientInit overwrites them: format 3 is ARGB8888 according to
         * formatPixel(), and any boutisme other than 1 is treated as little-endian by pixelsBruts.
         */
        var formatPixel: Int = 3
        var boutisme: Int = 2
        /**
         * Bit mask of accepted compressions; bit 1 is JPEG and bit 4 is raw, as read by compresser
         * and compressions().
         */
        var compressions: Long = 1L
        var extra: Int = 0
        /**
         * Zero means nothing is imposed, so compresser falls back to compressions.
         */
        var compressionImposee: Long = 0
        /**
         * Set only by SetMaxFrameSize (type 169); 0 means no limit in largeurImage/hauteurImage.
         */
        var maxLargeur: Int = 0
        var maxHauteur: Int = 0
        /** Codes des touches non tactiles, reçus dans ClientInit. */
        var touchesNonTactiles: IntArray = IntArray(0)

        /** Largeur réellement utilisée : la contrainte moto si elle est plus petite. */
        fun largeurImage(): Int =
            if (maxLargeur in 1..<largeur) maxLargeur else largeur

        /**
         * Same rule as largeurImage: hauteur 480 with maxHauteur 272 gives 272, while a maxHauteur
         * of 0 or of 480 and above keeps 480.
         */
        fun hauteurImage(): Int =
            if (maxHauteur in 1..<hauteur) maxHauteur else hauteur
    }

    @Volatile var phase = Phase.POIGNEE_DE_MAIN
        private set
    val client = Client()

    /**
     * Receives timings for reads, writes, frames and pings from every thread of the session.
     */
    val mesure = MesureLiaison(hote, port)
    /**
     * elapsedRealtime at the moment the socket was obtained; stays 0 until then.
     */
    @Volatile var connecteMs: Long = 0L
        private set

    /**
     * Cleared only by fermer; the read loop, the connect cancel callback and envoyer all check it.
     */
    @Volatile private var actif = true
    private var socket: Socket? = null

    /**
     * Tout l'envoi passe par un seul thread : aucun appelant ne se bloque
     * jamais sur le réseau.
     */
    private val filEnvoi = Executors.newSingleThreadExecutor { r ->
        Thread(r, FIL_ENVOI).apply { isDaemon = true }
    }
    /**
     * Set once fournirJpeg has accepted a frame, which then makes fournirImage ignore bitmaps; the
     * carteActive setter clears it.
     */
    @Volatile private var carteEnImages = false

    @Volatile var enregistreur: EnregistreurTft? = null
    @Volatile var surRuntime: ((largeur: Int, hauteur: Int) -> Unit)? = null
    /** Appui sur un bouton physique du joystick (code, action). */
    @Volatile var surTouche: ((code: Int, action: Int) -> Unit)? = null
    /** Une carte fournit-elle ses propres images JPEG ? */
    @Volatile var carteActive = false
        set(v) {
            field = v
            // Turning the card off clears carteEnImages so that fournirImage bitmaps are accepted
            // again.
            if (!v) carteEnImages = false
        }

    /** Planificateur du mode RUNTIME (ping, filtre véhicule, images) ; null avant. */
    private var planificateur: ScheduledExecutorService? = null
    /**
     * The ping and image task handles are kept so that fermer can cancel them.
     */
    private var tachePing: ScheduledFuture<*>? = null
    private var tacheImage: ScheduledFuture<*>? = null

    /**
     * True when a FrameRequest found no new image; the next image produced is then sent at once by
     * whoever produces it.
     */
    @Volatile private var demandeEnAttente = false
    /**
     * Last compressed frame, guarded by this object's monitor; it stays after sending so a full
     * request can resend it.
     */
    private var imagePrete: ByteArray? = null
    @Volatile private var imageNouvelle = false
    /**
     * Compression bit matching imagePrete: 1 for JPEG, 4 for raw pixels.
     */
    private var compressionPrete: Long = 1L
    /**
     * compteurPing is the number of the next ping to send.
     */
    private var compteurPing = 0
    /**
     * -1 before any PingAck, so the delay seen by ping() counts from the very first ping.
     */
    private var dernierPingAck = -1
    /** Dernière valeur reçue pour chaque clé véhicule (on ne journalise que les changements). */
    private val valeursVehicule = HashMap<Long, String>()
    private var reponsesIdentiques = 0   // réponses VehicleData identiques depuis le dernier renvoi du filtre
    /**
     * Filled as "major.minor.build" from the version packet.
     */
    private var versionClient = "?"

    // Compteurs de débogage
    private var demandesImage = 0
    /**
     * imagesEnvoyees also numbers the FramebufferUpdate log lines and sets their sampling.
     */
    private var imagesEnvoyees = 0
    /** Fin du créneau d'accueil. Après ce délai on passe au rendu normal. */
    private var finAccueil: Long = 0L

    /**
     * Always false while finAccueil is 0, that is, before the first full FrameRequest.
     */
    private fun enAccueil(): Boolean = System.currentTimeMillis() < finAccueil

    // -------------------------------------------------- cycle de vie

    fun demarrer() {
        // Each call starts a new non-daemon reader thread, so demarrer is meant to be called once.
        Thread({ boucle() }, "myspin-session").start()
    }

    /**
     * The actif check makes fermer idempotent; it is reached from the read loop, from envoyer on a
     * write failure, from ping() and from outside callers.
     */
    fun fermer() {
        if (!actif) return
        actif = false
        phase = Phase.FERME
        mesure.arreter()
        tachePing?.cancel(false)
        tacheImage?.cancel(false)
        planificateur?.shutdownNow()
        // shutdownNow drops any packets still queued for sending.
        filEnvoi.shutdownNow()
        try {
            // Closing the socket makes the blocking read in boucle throw, which ends the loop.
            socket?.close()
        } catch (e: IOException) {
        }
    }

    /**
     * Connects, then reads and dispatches packets until the socket fails or fermer is called;
     * every exit path goes through finally.
     */
    private fun boucle() {
        try {
            Journal.etat(R.string.etat_tcp_vers, "$hote:$port")
            // A socket passed in is used as is; otherwise AdresseLocale.connecter is given a
            // lambda that reads actif.
            val s = socketPret ?: AdresseLocale.connecter(hote, port) { actif }
            socket = s
            connecteMs = SystemClock.elapsedRealtime()
            // fermer may have run during the connect; the socket is closed here, and finally still
            // runs.
            if (!actif) { runCatching { s.close() }; return }
            // Writes are buffered in 256 KiB, and envoyer flushes after each packet.
            sortie = s.getOutputStream().buffered(256 * 1024)
            Journal.etat(R.string.etat_myspin_connecte, "$hote:$port")

            val entree = DataInputStream(s.getInputStream())
            // The loop leaves by an exception (closed socket or end of stream) or once actif is
            // false.
            while (actif) {
                val p = lirePaquet(entree)
                mesure.recu()
                traiter(p)
            }
        } catch (e: Exception) {
            // After fermer the closed socket makes reads throw, so those errors are not logged.
            if (actif) Journal.erreur("mySPIN session", e)
        } finally {
            Journal.log("mySPIN : session terminée ($imagesEnvoyees images envoyées " +
                    "sur $demandesImage demandes)")
            // fermer, closing the recorder and surFin all run once here, whatever made the loop
            // end.
            fermer()
            enregistreur?.fermer(); enregistreur = null
            surFin()
        }
    }

    /**
     * Null until boucle has connected, so writes attempted before that do nothing.
     */
    private var sortie: OutputStream? = null
    private val verrouSortie = Any()

    /**
     * Sends a packet from the send thread only; discret hides the log line and image adds frame
     * timing to mesure.
     */
    private fun envoyer(e: Ecrivain, description: String, discret: Boolean = false, image: Boolean = false) {
        // Calls from any other thread are re-queued unchanged onto filEnvoi, so packets leave in
        // the order of the calls; runCatching absorbs the rejection that follows shutdownNow.
        if (Thread.currentThread().name != FIL_ENVOI) {
            if (!actif) return
            runCatching { filEnvoi.execute { envoyer(e, description, discret, image) } }
            return
        }
        // Serialization runs on the send thread too, keeping it off the caller.
        val octets = e.toBytes()
        try {
            val t0 = System.nanoTime()
            synchronized(verrouSortie) {
                sortie?.write(octets)
                sortie?.flush()
            }
            val dt = System.nanoTime() - t0
            // dt covers both write and flush, so it includes the time spent waiting on the
            // network.
            mesure.ecrit(dt)
            if (image) mesure.imageEcrite(octets.size, dt)
            if (!discret) Journal.log("mySPIN → $description (${octets.size} o)")
        } catch (e: IOException) {
            if (actif) Journal.erreur("mySPIN envoi $description", e)
            // Any write failure ends the whole session.
            fermer()
        }
    }

    // -------------------------------------------------- poignée de main et init

    private fun traiter(p: Paquet) {
        // Les paquets fréquents (demandes d'image, touches, données véhicule, PingAck)
        // ne sont pas journalisés ici.
        if (p.type != Types.FRAMEBUFFER_UPDATE_REQUEST && p.type != Types.TOUCH_EVENT && p.type != Types.VEHICLE_DATA && p.type != Types.PING_ACK) {
            // Every type except 25, 33, 55 and 129 is logged with its flags and a hex dump of its
            // payload.
            Journal.log("mySPIN ← ${Types.nom(p.type)} drapeaux=${p.drapeaux} ${p.charge.hex()}")
        }
        when (p.type) {
            // Version packet: three u16 values. Versions 2.0 and 0.1 are expected; any other still
            // receives the same acknowledgement and sequence.
            Types.CLIENT_PROTOCOL_VERSION -> {
                val l = Lecteur(p.charge)
                val maj = l.u16(); val min = l.u16(); val build = l.u16()
                versionClient = "$maj.$min.$build"
                Journal.log("mySPIN : la moto parle la version $versionClient")
                if (!((maj == 2 && min == 0) || (maj == 0 && min == 1))) {
                    Journal.log("mySPIN : version inattendue, on tente quand même la séquence 2.0")
                }
                envoyer(Ecrivain(Types.SERVER_PROTOCOL_ACK).u8(1), "ServerProtocolAcknowledge(1)")
                // From here the moto is expected to send ClientInit (type 11).
                phase = Phase.INIT
            }

            // ClientInit: the three replies are queued in this order on the single send thread, so
            // they leave in this order.
            Types.CLIENT_INIT -> {
                lireClientInit(p.charge)
                envoyer(Ecrivain(Types.SERVER_INIT_ACK).u8(1), "ServerInitAcknowledge(1)")
                envoyer(
                    Ecrivain(Types.SERVER_INIT)
                        .u8(1)
                        .u8(1)
                        .u32(14)
                        .chaine("Android")
                        .chaine(""),
                    "ServerInit(softkeys=[1], 14, \"Android\", \"\")"
                )
                // The moto answers ServerInitDone with ClientInitDone (type 17).
                envoyer(Ecrivain(Types.SERVER_INIT_DONE).u8(1), "ServerInitDone(1)")
            }

            // A payload byte of 1 means accepted; any other value leaves phase at INIT, so no
            // runtime task starts.
            Types.CLIENT_INIT_DONE -> {
                val ok = Lecteur(p.charge).u8()
                if (ok != 1) { Journal.log("mySPIN : ClientInitDone négatif ($ok), la moto refuse l'initialisation"); return }
                phase = Phase.RUNTIME
                Journal.log("mySPIN : RUNTIME avec ${client.nom} ${client.largeur}x${client.hauteur}")
                Journal.etat(R.string.etat_runtime, genre = GenreEtat.SESSION)
                // The runtime tasks start before surRuntime is invoked, so the callback sees a
                // working scheduler.
                demarrerRuntime()
                surRuntime?.invoke(client.largeurImage(), client.hauteurImage())
            }

            // FrameRequest: screen, rectangle and an incremental flag, where 0 asks for a full
            // frame.
            Types.FRAMEBUFFER_UPDATE_REQUEST -> {
                val l = Lecteur(p.charge)
                val ecran = l.u32(); val x = l.u16(); val y = l.u16(); val w = l.u16(); val h = l.u16()
                val inc = l.u8()
                demandesImage++
                mesure.demandeRecue()
                // On ne journalise que les demandes complètes et une demande sur 300.
                if (inc == 0 || (demandesImage % 300) == 1)
                    // With this sampling, requests 1, 301 and 601 are logged, plus every full
                    // request.
                    Journal.log("mySPIN : demande d'image n°$demandesImage, écran=$ecran rect=($x,$y,$w,$h) incrémental=$inc")
                // Première demande complète : écran d'accueil pendant 3 s, puis le rendu normal.
                if (inc == 0 && finAccueil == 0L && !sourceExterne) {
                    // finAccueil becomes nonzero, so the welcome screen is set up only once; with
                    // an external source it never starts.
                    finAccueil = System.currentTimeMillis() + 3000
                    // 3100 ms falls just after the 3000 ms window, so this render produces the
                    // normal view.
                    planificateur?.schedule(
                        { preparerImage() }, 3100, TimeUnit.MILLISECONDS
                    )
                    // Renders the welcome screen at once so that this very request can be
                    // answered.
                    preparerImage()
                }
                // A full request resends the current image even if it was already sent; an
                // incremental one waits for a new image.
                if (phase == Phase.RUNTIME) envoyerImage(surTout = inc == 0)
            }

            // SoftkeyEvent: key, action and a u32 time; the event text is shown by the renderer on
            // the next frame.
            Types.SOFTKEY_EVENT -> {
                val l = Lecteur(p.charge)
                val touche = l.u8(); val action = l.u8(); val t = l.u32()
                Journal.log("mySPIN ← SoftkeyEvent touche=$touche action=$action t=$t")
                rendu.evenement = "softkey $touche action=$action"
                preparerImage()
            }

            // TouchEvent: n points of action, x, y and id, then two u32 values; only the last
            // point stays in derniereTouche.
            Types.TOUCH_EVENT -> {
                val l = Lecteur(p.charge)
                val n = l.u8()
                val sb = StringBuilder()
                repeat(n) {
                    val action = l.u8(); val x = l.u16(); val y = l.u16(); val id = l.u32()
                    sb.append("[action=$action x=$x y=$y id=$id] ")
                    rendu.derniereTouche = Triple(x, y, action)
                }
                val a = l.u32(); val b = l.u32()
                Journal.log("mySPIN ← TouchEvent n=$n $sb u32=$a u32=$b")
                preparerImage()
            }

            // ClientState: a state number, a value byte and a u32.
            Types.CLIENT_STATE -> {
                val l = Lecteur(p.charge)
                val etat = l.u8(); val valeur = l.u8(); val u32 = l.u32()
                val nom = when (etat) {
                    1 -> "PhoneCall"
                    2 -> "Navigation"
                    3 -> "FrameRequestsSuspended"
                    4 -> "IsVisible"
                    5 -> "NeedA2DP"
                    else -> "?$etat"
                }
                val commentaire = if (etat == 3 && valeur == 1)
                    " : la moto n'affiche pas nos images tant que sa page Ducati Connect n'est pas sélectionnée"
                else if (etat == 3 && valeur == 0)
                    " : la page est visible, la moto accepte les images"
                else ""
                Journal.log("mySPIN : ClientState $nom=$valeur u32=$u32$commentaire")
                // State 3 with value 1 tells mesure the page was left; value 0 triggers a new
                // render, so a pending request gets a fresh frame.
                if (etat == 3 && valeur == 1) mesure.pageQuittee()
                if (etat == 3 && valeur == 0) preparerImage()
            }

            // PingAck: the expected counter is the last ping sent; after pings 0 to 5 an ack of 5
            // matches, while an ack of 3 logs the offset.
            Types.PING_ACK -> {
                val compteur = Lecteur(p.charge).u32().toInt()
                dernierPingAck = compteur
                mesure.pingAcquitte(compteur, compteurPing - 1)
                if (compteur != compteurPing - 1)
                    Journal.log("mySPIN : PingAck décalé (reçu $compteur, attendu ${compteurPing - 1})")
            }

            // VehicleData: key u32, JSON string, trailing u32; put returns the previous value for
            // that key.
            Types.VEHICLE_DATA -> {
                val l = Lecteur(p.charge)
                val cle = l.u32()
                val json = l.chaine()
                val fin = l.u32()
                val nom = VehicleKeys.nom(cle)
                val precedente = valeursVehicule.put(cle, json)
                if (precedente == null) {
                    // Première valeur reçue pour cette clé.
                    Journal.log("mySPIN ← VehicleData $nom ($cle) = $json  [u32=$fin]")
                } else if (precedente != json) {
                    Journal.log("mySPIN ← VehicleData CHANGEMENT $nom : $precedente → $json  [u32=$fin]")
                    // A changed value is always passed to the renderer and triggers a new frame.
                    rendu.donnee(nom, json)
                    preparerImage()
                } else {
                    // Counted until the next filter resend, which logs the count and resets it.
                    reponsesIdentiques++
                }
                // Les clés « not supported » ne sont pas affichées.
                if (!json.contains("not supported") && precedente == null) {
                    rendu.donnee(nom, json)
                }
            }

            // BinaryVehicleData: a u16 length, with the read limited to the bytes left in the
            // payload.
            Types.BINARY_VEHICLE_DATA -> {
                val l = Lecteur(p.charge)
                val n = l.u16()
                val inconnu = l.octets(minOf(n, l.reste))
                Journal.log("mySPIN : BinaryVehicleData $n o : ${inconnu.hex(64)}")
            }

            Types.CLIENT_VOICE_SUPPORT_INFO -> {
                Journal.log("mySPIN : ClientVoiceSupportInfo ${p.charge.hex()}")
            }

            // SetMaxFrameSize: stored in client and applied by largeurImage/hauteurImage from the
            // next frame on.
            Types.SET_MAX_FRAME_SIZE -> {
                val l = Lecteur(p.charge)
                val largeur = l.u16(); val hauteur = l.u16()
                client.maxLargeur = largeur; client.maxHauteur = hauteur
                Journal.log("mySPIN : SetMaxFrameSize ${largeur}x${hauteur}")
            }

            Types.SCREEN_REQUEST -> {
                Journal.log("mySPIN : ScreenRequest ${p.charge.hex()} (non géré)")
            }

            // ClientCustomData: kind u8, key u16, length u16, then the data, limited to what
            // remains.
            Types.CLIENT_CUSTOM_DATA -> {
                val l = Lecteur(p.charge)
                val genre = l.u8()
                val cle = l.u16()
                val n = l.u16()
                val donnees = l.octets(minOf(n, l.reste))
                when (genre) {
                    1 -> {
                        // ISO-8859-1 maps each byte to one char; only codes 32 to 126 are kept in
                        // the log.
                        val texte = String(donnees, Charsets.ISO_8859_1)
                        Journal.log("mySPIN : ClientCustomData chaîne clé=$cle « ${texte.filter { it.code in 32..126 }} » (${donnees.hex()})")
                    }
                    5 -> {
                        // Joystick : code de touche, puis horodatage éventuel ; la clé donne l'action.
                        val d = Lecteur(donnees)
                        val code = d.u8()
                        // The timestamp is read only if four bytes remain, otherwise -1.
                        val t = if (d.reste >= 4) d.u32() else -1L
                        val action = when (cle) {
                            1 -> "appui"
                            2 -> "relâché"
                            3 -> "appui long"
                            4 -> "clic"
                            6 -> "abandon"
                            else -> "action$cle"
                        }
                        val ev = "${nomTouche(code)} $action"
                        Journal.log("mySPIN ← joystick $ev (code $code, t=$t)")
                        rendu.evenement = ev
                        // surTouche receives the raw code and the key number, not the names built
                        // for the log.
                        surTouche?.invoke(code, cle)
                        preparerImage()
                    }
                    else ->
                        Journal.log("mySPIN : ClientCustomData genre=$genre clé=$cle ${donnees.hex(64)}")
                }
            }

            Types.CLIENT_SETTINGS ->
                Journal.log("mySPIN : ClientSettings (langue ?) = « ${String(p.charge, Charsets.ISO_8859_1)} »")

            // OEMData: key u32, u16 length, then data limited to what remains; the renderer shows
            // it under "OEM" plus the key.
            Types.OEM_DATA -> {
                val l = Lecteur(p.charge)
                val cle = l.u32()
                val n = l.u16()
                val donnees = l.octets(minOf(n, l.reste))
                Journal.log("mySPIN ← OEMData clé=$cle (${n} o) ${donnees.hex(96)} " +
                        "texte=« ${String(donnees, Charsets.ISO_8859_1).filter { it.code in 32..126 }} »")
                rendu.donnee("OEM $cle", donnees.hex(16))
            }

            // Request (162) and the type 163 are only logged: a byte and two u32 values.
            162, 163 -> {
                val l = Lecteur(p.charge)
                Journal.log("mySPIN ← ${Types.nom(p.type)} type=${l.u8()} u32=${l.u32()} u32=${l.u32()}")
            }

            Types.POSITION_INFORMATION ->
                Journal.log("mySPIN : PositionInformation « ${Lecteur(p.charge).chaine()} »")

            else -> Unit
        }
    }

    /**
     * Fields are read in wire order, so changing any read shifts every later field.
     */
    private fun lireClientInit(charge: ByteArray) {
        val l = Lecteur(charge)
        client.nom = l.chaine()
        client.largeur = l.u16()
        client.hauteur = l.u16()
        client.largeurPhys = l.u16()
        client.hauteurPhys = l.u16()
        client.capacites = l.u32()
        client.formatPixel = l.u8()
        client.boutisme = l.u8()
        client.compressions = l.u32()
        client.extra = l.u8()
        client.compressionImposee = l.u32()
        val nCustom = l.u8()
        Journal.log("mySPIN : ClientInit nom=« ${client.nom} » écran=${client.largeur}x${client.hauteur} " +
                "px, physique=${client.largeurPhys}x${client.hauteurPhys}")
        Journal.log("mySPIN : capacités=0x${client.capacites.toString(16)} " +
                "[${capacites(client.capacites)}]")
        Journal.log("mySPIN : pixel=${formatPixel(client.formatPixel)} " +
                "boutisme=${if (client.boutisme == 1) "big" else "little"} " +
                "compressions=${compressions(client.compressions)} " +
                "extra=${client.extra} imposée=${compressions(client.compressionImposee)}")
        // Logs whatever follows the fixed fields, from the reader's current position.
        Journal.log("mySPIN : CustomDataList n=$nCustom, reste=${l.reste} o : " +
                charge.copyOfRange(l.pos, charge.size).hex(96))

        // Sans données personnalisées, la suite peut donner les touches non tactiles :
        // nombre, codes sur un octet chacun, puis un uint16 et un uint32.
        if (nCustom == 0 && l.reste >= 1) {
            // The count needs that many bytes plus 6 for the u16 and u32: 3 keys need 9 bytes, and
            // if they are missing touchesNonTactiles stays empty.
            val nTouches = l.u8()
            if (l.reste >= nTouches + 6) {
                client.touchesNonTactiles = IntArray(nTouches) { l.u8() }
                val u16 = l.u16()
                val u32 = l.u32()
                Journal.log("mySPIN : touches non tactiles=${client.touchesNonTactiles.joinToString()} " +
                        "u16=$u16 u32=$u32")
            }
        }
    }

    /** Nom lisible d'un code de touche du joystick. */
    private fun nomTouche(code: Int): String = when (code) {
        // Names are only for logs and rendu.evenement; any other code becomes "touche" plus the
        // number.
        30 -> "Haut"
        31 -> "Bas"
        32 -> "Gauche"
        33 -> "Droite"
        12 -> "Ok"
        14 -> "Retour"
        20 -> "molette+"
        21 -> "molette-"
        else -> "touche$code"
    }

    // -------------------------------------------------- exécution

    private fun demarrerRuntime() {
        // Created only on a positive ClientInitDone; fermer shuts it down with shutdownNow.
        val pl = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "myspin-planif") }
        planificateur = pl
        // The first ping leaves at once, then one every 500 ms.
        tachePing = pl.scheduleAtFixedRate({ ping() }, 0, 500, TimeUnit.MILLISECONDS)
        // mesure is given a condition that stays true only while the session is active and in
        // RUNTIME.
        mesure.demarrer { actif && phase == Phase.RUNTIME }

        // SetVehicleDataFilter : toutes les clés véhicule connues.
        val cles = VehicleKeys.noms.keys.toList()
        // Filter: a u16 count, then one u32 for each key known to VehicleKeys.
        val e = Ecrivain(Types.SET_VEHICLE_DATA_FILTER).u16(cles.size)
        cles.forEach { e.u32(it) }
        envoyer(e, "SetVehicleDataFilter(${cles.size} clés)")

        val maintenant = System.currentTimeMillis()
        // getOffset includes daylight saving at this instant; at UTC+2 it adds 7,200,000 ms to the
        // second value.
        val decalage = TimeZone.getDefault().getOffset(maintenant)
        // Keys 4 and 6 carry UTC time and local time as 8-byte values built by customData.
        envoyer(customData(4, maintenant),
            "ServerCustomData(UTC=$maintenant)")
        envoyer(customData(6, maintenant + decalage),
            "ServerCustomData(locale=${maintenant + decalage})")
        envoyer(Ecrivain(Types.SERVER_STATE).u8(4).u8(1).u32(0),
            "ServerState(LauncherAppState=VisibleFirst)")
        // AppLaunchStatus: a package name string, then status 2.
        envoyer(Ecrivain(74)
            .chaine("com.ducati.ducatilinkapp")
            .u32(2),
            "AppLaunchStatus(com.ducati.ducatilinkapp, Success)")

        envoyer(Ecrivain(162)
            .u8(6)
            .u32(0).u32(0),
            "Request(6 = StartOemData)")

        // Renvoi périodique du filtre véhicule.
        pl.scheduleAtFixedRate({
            // Starting 5 s after RUNTIME and then every 5 s, the filter is resent quietly, and the
            // count of identical replies is logged and reset.
            if (phase == Phase.RUNTIME) {
                Journal.log("mySPIN : renvoi du filtre véhicule " +
                        "(réponses identiques depuis le dernier : $reponsesIdentiques)")
                reponsesIdentiques = 0
                val e2 = Ecrivain(Types.SET_VEHICLE_DATA_FILTER).u16(cles.size)
                cles.forEach { e2.u32(it) }
                envoyer(e2, "SetVehicleDataFilter(${cles.size} clés)", true)
            }
        }, 5000, 5000, TimeUnit.MILLISECONDS)

        // Renders a frame every second after 200 ms; preparerImage returns at once once an
        // external source has taken over.
        tacheImage = pl.scheduleAtFixedRate({ preparerImage() }, 200,
            1000, TimeUnit.MILLISECONDS)
    }

    /** ServerCustomData : entier de 8 octets, poids faible en premier. */
    private fun customData(cle: Int, valeur: Long): Ecrivain {
        // Kind 2, a u16 key, a u16 length of 8, then 8 bytes with the lowest first: 0x0102 gives
        // 02 01 00 00 00 00 00 00.
        val e = Ecrivain(Types.SERVER_CUSTOM_DATA).u8(2).u16(cle).u16(8)
        for (i in 0 until 8) e.u8(((valeur ushr (8 * i)) and 0xFF).toInt())
        return e
    }

    /**
     * Ping périodique + détection d'une moto qui ne répond plus : après trop de
     * pings sans PingAck, la session est fermée.
     */
    private fun ping() {
        // Runs on the scheduler thread every 500 ms and does nothing outside RUNTIME.
        if (phase != Phase.RUNTIME) return
        val c = compteurPing
        compteurPing = c + 1
        mesure.pingDemande(c)
        envoyer(Ecrivain(Types.PING).u32(c.toLong()), "Ping($c)", true)
        // retard is the number of pings since the last ack: with no ack yet (-1) and c at 7,
        // retard is 8 and the warning is logged, since 8 is a multiple of 4.
        val retard = c - dernierPingAck
        if (c > 6 && retard > 6 && retard % 4 == 0) {
            Journal.log("mySPIN : aucun PingAck depuis $retard pings")
        }
        // About 10 s without an ack closes the session: with the last ack at 4, c at 25 gives
        // retard 21.
        if (c > 20 && retard > 20) {
            Journal.log("mySPIN : $retard pings sans réponse, la moto ne répond plus, fermeture de la session")
            fermer()
        }
    }

    // Les images viennent de l'extérieur (fournirJpeg / fournirImage) plutôt que
    // du rendu interne.
    @Volatile private var sourceExterne = false

    /** Image JPEG fournie par la carte active ; ignorée hors RUNTIME ou sans carte active. */
    @Synchronized
    fun fournirJpeg(jpeg: ByteArray) {
        // Shares the monitor with preparerImage and envoyerImage, so imagePrete is never replaced
        // during a send.
        if (phase != Phase.RUNTIME || !carteActive) return
        carteEnImages = true
        // Nothing in this class sets sourceExterne back to false, so internal rendering stops for
        // the rest of the session.
        sourceExterne = true
        imagePrete = jpeg
        compressionPrete = 1L
        imageNouvelle = true
        // A request that was waiting is answered with this frame right away.
        if (demandeEnAttente) envoyerImage(surTout = false)
    }

    @Synchronized
    fun fournirImage(bmp: Bitmap) {
        // Bitmaps are ignored while the card supplies its own JPEG images.
        if (phase != Phase.RUNTIME || carteEnImages) return
        sourceExterne = true
        Journal.apercu(bmp)
        val (compression, donnees) = compresser(bmp)
        imagePrete = donnees
        compressionPrete = compression
        imageNouvelle = true
        if (demandeEnAttente) envoyerImage(surTout = false)
    }

    /**
     * Renders the internal view, compresses it and stores it as the next frame, sending it if a
     * request is waiting.
     */
    private fun preparerImage() {
        synchronized(this) {
            if (phase != Phase.RUNTIME || sourceExterne) return
            val largeur = client.largeurImage()
            val hauteur = client.hauteurImage()
            // A size of zero, for example before ClientInit has been read, produces no frame.
            if (largeur <= 0 || hauteur <= 0) return
            val bmp = if (enAccueil()) rendu.rendreAccueil(largeur, hauteur)
                      else rendu.rendre(largeur, hauteur, client.nom)
            Journal.apercu(bmp)
            val (compression, donnees) = compresser(bmp)
            imagePrete = donnees
            compressionPrete = compression
            imageNouvelle = true
            if (demandeEnAttente) envoyerImage(surTout = false)
        }
    }

    /**
     * Envoie l'image courante. Sans [surTout], une image déjà envoyée n'est pas
     * renvoyée : la demande reste en attente de la prochaine image.
     */
    @Synchronized
    private fun envoyerImage(surTout: Boolean) {
        if (phase != Phase.RUNTIME) return
        // With no frame yet, one is rendered; the monitor is re-entrant. If there is still none,
        // for example an external source that has delivered nothing, the request is dropped
        // without being marked pending.
        val donnees = imagePrete ?: run { preparerImage(); imagePrete } ?: return
        // An incremental request when the last frame was already sent is kept for the next new
        // image.
        if (!surTout && !imageNouvelle) { demandeEnAttente = true; return }
        demandeEnAttente = false
        imageNouvelle = false

        imagesEnvoyees++
        val largeur = client.largeurImage()
        val hauteur = client.hauteurImage()
        // FramebufferUpdate always covers the whole frame from (0, 0) at the client's size, format
        // and endianness, followed by the data length and the data.
        val e = Ecrivain(Types.FRAMEBUFFER_UPDATE)
            .u32(0)                      // écran
            .u8(1)
            .u16(0).u16(0)               // x, y
            .u16(largeur).u16(hauteur)   // largeur, hauteur
            .u8(client.formatPixel)
            .u8(client.boutisme)
            .u32(compressionPrete)
            .u8(client.extra)
            .u8(100).u8(100)
            .u32(donnees.size.toLong())  // longueur des données image
            .octets(donnees)
        // Full-request frames are always logged; the others are logged only as frames 1, 31, 61
        // and so on.
        envoyer(e, "FramebufferUpdate n°$imagesEnvoyees ${largeur}x${hauteur} " +
                "${compressions(compressionPrete)} ${donnees.size} o",
            discret = !surTout && (imagesEnvoyees % 30) != 1, image = true)

        // L'enregistreur ne reçoit que les images JPEG.
        if (compressionPrete == 1L) enregistreur?.ajouter(donnees)
    }

    /**
     * Compresse selon ce que la moto sait lire (compression imposée, sinon ses
     * compressions acceptées) : JPEG, sauf si seul le brut est accepté.
     */
    private fun compresser(bmp: Bitmap): Pair<Long, ByteArray> {
        // A mask without the JPEG bit but with the raw bit gives raw pixels: 4 gives raw, 5 gives
        // JPEG, and 2 (ZLIB only) also gives JPEG.
        val possibles = if (client.compressionImposee != 0L) client.compressionImposee
            else client.compressions
        if ((possibles and 1L) == 0L && (possibles and 4L) != 0L)
            return 4L to pixelsBruts(bmp)
        ByteArrayOutputStream(64 * 1024).also {
            // JPEG at quality 80 into a buffer that starts at 64 KiB.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, it)
            return 1L to it.toByteArray()
        }
    }

    /** Pixels bruts dans le format et le boutisme que la moto a annoncés. */
    private fun pixelsBruts(bmp: Bitmap): ByteArray {
        val w = bmp.width
        val h = bmp.height
        // getPixels returns packed ARGB integers, one per pixel, row by row.
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        // boutisme 1 means big-endian, any other value little-endian; the RGB888 case writes bytes
        // one by one, so the order does not apply to it.
        val grand = client.boutisme == 1
        return when (client.formatPixel) {
            // Format 1 gives three bytes per pixel in R, G, B order, and alpha is dropped; any
            // format other than 1, 2 or 4 falls back to ARGB8888 in four bytes.
            1 -> ByteBuffer.allocate(pixels.size * 3)   // RGB888
                .apply { for (p in pixels) { put((p shr 16).toByte()); put((p shr 8).toByte()); put(p.toByte()) } }
                .array()
            // Rotating left by 8 turns 0xAARRGGBB into 0xRRGGBBAA.
            4 -> ByteBuffer.allocate(pixels.size * 4)
                .order(if (grand) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
                .apply { for (p in pixels) putInt((p shl 8) or (p ushr 24)) }   // A,R,G,B → R,G,B,A
                .array()
            2 -> ByteBuffer.allocate(pixels.size * 2)
                .order(if (grand) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
                .apply {
                    for (p in pixels) {
                        val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
                        // RGB565 keeps the top 5, 6 and 5 bits: pure red (r 255) gives 31 shifted
                        // by 11, which is 0xF800.
                        putShort((((r shr 3) shl 11) or ((g shr 2) shl 5) or (b shr 3)).toShort())
                    }
                }
                .array()
            else -> ByteBuffer.allocate(pixels.size * 4)   // ARGB8888
                .order(if (grand) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
                .apply { for (p in pixels) putInt(p) }
                .array()
        }
    }

    /** Noms des capacités annoncées dans le masque [c]. */
    private fun capacites(c: Long): String {
        // Each bit of the ClientInit capability mask maps to a name, and only the bits that are
        // set are listed.
        val noms = listOf(
            1L to "InitiatePhoneCall",
            2L to "NavigateTo",
            4L to "ScreenCopy",
            8L to "PositionInformation",
            16L to "AudioHandling",
            32L to "PacketExtensions",
            64L to "PartialFrameUpdate",
            128L to "NoHomeButton",
            256L to "RequiresFocusControl",
            512L to "IsTwoWheeler",
            1024L to "IsOtherVehicle",
            2048L to "ScreenRequest",
        )
        return noms.filter { (c and it.first) != 0L }.joinToString(", ") { it.second }
    }

    /**
     * The same format numbers that pixelsBruts handles.
     */
    private fun formatPixel(f: Int): String = when (f) {
        1 -> "RGB888"
        2 -> "RGB565"
        3 -> "ARGB8888"
        4 -> "RGBA8888"
        else -> "?$f"
    }

    /** Noms des compressions du masque [m]. */
    private fun compressions(m: Long): String {
        // Lists each known bit set in the mask, joined by "+": a mask of 5 gives "JPEG+brut",
        // while unknown bits are left out.
        if (m == 0L) return "aucune"
        val l = ArrayList<String>()
        if ((1L and m) != 0L) l.add("JPEG")
        if ((2L and m) != 0L) l.add("ZLIB")
        if ((4L and m) != 0L) l.add("brut")
        if ((8L and m) != 0L) l.add("H264")
        return l.joinToString("+")
    }
}
