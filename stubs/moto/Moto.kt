/*
 * Stand-in for the motorcycle's dashboard, a device these machines lack. It listens on loopback for
 * the phone's mySPIN TCP connection and plays the client side of the protocol: its version, a
 * ClientInit with its screen size, ClientInitDone once the phone's init is done, a PingAck for each
 * Ping, and, when told, frame requests and joystick keys. Each frame the phone sends is kept as an
 * image file in the given folder. annoncer sends the UDP announce that UdpDetector listens for.
 */
package moto

import com.fenmenex.solostrada.myspin.Ecrivain
import com.fenmenex.solostrada.myspin.Lecteur
import com.fenmenex.solostrada.myspin.lirePaquet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** Moto factice : client mySPIN sur la loopback, qui garde les images reçues dans [dossier]. */
class Moto(
    private val dossier: File,
    val largeur: Int = 800,
    val hauteur: Int = 480,
    private val nom: String = "Moto factice",
) {
    private val serveur = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    /** Port TCP où la moto attend le téléphone. */
    val port: Int = serveur.localPort

    private val _runtime = MutableStateFlow(false)
    /** Vrai entre le ClientInitDone envoyé et la fin de la connexion. */
    val runtime: StateFlow<Boolean> = _runtime

    private val _images = MutableStateFlow<List<File>>(emptyList())
    /** Fichiers des images reçues, dans l'ordre d'arrivée. */
    val images: StateFlow<List<File>> = _images

    @Volatile private var sortie: OutputStream? = null
    @Volatile private var socket: Socket? = null

    /** Attend les connexions du téléphone, l'une après l'autre, sur un fil à part. */
    fun demarrer(): Moto = apply {
        Thread({
            while (!serveur.isClosed) {
                val s = runCatching { serveur.accept() }.getOrNull() ?: break
                runCatching { dialoguer(s) }
                _runtime.value = false
            }
        }, "moto-factice").apply { isDaemon = true }.start()
    }

    private fun dialoguer(s: Socket) = s.use {
        socket = s
        sortie = s.getOutputStream()
        dossier.mkdirs()
        // Version 2.0.0 de protocole, puis la suite au fil des réponses du téléphone.
        envoyer(Ecrivain(1).u16(2).u16(0).u16(0))
        val entree = DataInputStream(s.getInputStream())
        while (true) {
            val p = lirePaquet(entree)
            when (p.type) {
                2 -> envoyer(clientInit())
                18 -> { envoyer(Ecrivain(17).u8(1)); _runtime.value = true }
                128 -> envoyer(Ecrivain(129).u32(Lecteur(p.charge).u32()))
                26 -> garder(p.charge)
            }
        }
    }

    /** ClientInit : nom, écran, taille physique, capacités, ARGB8888 petit-boutiste, JPEG seul. */
    private fun clientInit() = Ecrivain(11).chaine(nom)
        .u16(largeur).u16(hauteur).u16(140).u16(50)
        .u32(512L or 256L)
        .u8(3).u8(2).u32(1).u8(0).u32(0).u8(0)

    /** FramebufferUpdate : les données de l'image vont dans un fichier numéroté. */
    private fun garder(charge: ByteArray) {
        val l = Lecteur(charge)
        l.u32(); l.u8(); repeat(4) { l.u16() }; l.u8(); l.u8()
        val compression = l.u32()
        l.u8(); l.u8(); l.u8()
        val donnees = l.octets(l.u32().toInt())
        val f = File(dossier, "image-%04d.%s".format(_images.value.size + 1, if (compression == 1L) "jpg" else "brut"))
        f.writeBytes(donnees)
        _images.value = _images.value + f
    }

    private fun envoyer(e: Ecrivain) {
        val octets = e.toBytes()
        synchronized(this) { sortie?.run { write(octets); flush() } }
    }

    /** Demande une image de tout l'écran ; [incremental] faux demande l'image complète. */
    fun demanderImage(incremental: Boolean = false) =
        envoyer(Ecrivain(25).u32(0).u16(0).u16(0).u16(largeur).u16(hauteur).u8(if (incremental) 1 else 0))

    /** Touche du joystick : ClientCustomData de genre 5, la clé donne l'action (1 appui, 2 relâché…). */
    fun touche(code: Int, action: Int) =
        envoyer(Ecrivain(67).u8(5).u16(action).u16(5).u8(code).u32(System.currentTimeMillis() and 0xFFFFFFFFL))

    /** Annonce UDP de la moto, comme celle du tableau de bord, vers [portUdp] sur la loopback. */
    fun annoncer(portUdp: Int) {
        val j = JSONObject().put("hostname", "127.0.0.1").put("port", port)
            .put("identification", JSONObject().put("name", nom))
        val octets = j.toString().toByteArray()
        DatagramSocket().use { it.send(DatagramPacket(octets, octets.size, InetAddress.getLoopbackAddress(), portUdp)) }
    }

    /** Coupe la connexion en cours et n'en accepte plus. */
    fun fermer() {
        runCatching { serveur.close() }
        runCatching { socket?.close() }
    }
}
