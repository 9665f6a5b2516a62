/*
 * Stand-in for the phone's adb daemon with wireless debugging on, a host these machines lack. It
 * listens on two loopback ports: the pairing service, which checks the code's proof sent with a
 * certificate and then trusts that certificate's key, and the debugging service, which speaks adb's
 * transport (CNXN, AUTH by a signed token from a trusted key, OPEN "shell:" streams) and runs each
 * shell line with `sh -c` on this machine, its output going back over WRTE until CLSE. The code is
 * drawn at random, as Android shows one; keys are trusted for the daemon's life only. It speaks the
 * same exchange as the libadb-android stand-in in stubs/io/github/muntashirakon/adb.
 */
package hotes

import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbMessage
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Démon adb de remplacement : jumelage par code, puis shell sur cette machine.
 */
class DemonAdb : Closeable {

    /** Le code à six chiffres qu'Android affiche pour ce jumelage. */
    val code = "%06d".format(SecureRandom().nextInt(1_000_000))

    private val jumelage = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    private val debogage = ServerSocket(0, 8, InetAddress.getLoopbackAddress())

    /** Port du service de jumelage. */
    val portJumelage get() = jumelage.localPort

    /** Port du débogage sans fil. */
    val portConnexion get() = debogage.localPort

    private val cles = CopyOnWriteArrayList<PublicKey>()

    /** Les lignes shell reçues, dans l'ordre. */
    val lignes = CopyOnWriteArrayList<String>()

    init {
        ecouter(jumelage, ::jumeler)
        ecouter(debogage, ::servir)
    }

    private fun ecouter(prise: ServerSocket, service: (Socket) -> Unit) =
        Thread({
            while (!prise.isClosed) {
                val client = runCatching { prise.accept() }.getOrNull() ?: break
                Thread({ client.use { runCatching { service(it) } } }, "adbd-client").apply { isDaemon = true }.start()
            }
        }, "adbd-${prise.localPort}").apply { isDaemon = true }.start()

    /** Un essai de jumelage : certificat et preuve du code ; répond 1 si le code est le bon. */
    private fun jumeler(s: Socket) {
        s.soTimeout = 10_000
        val entree = DataInputStream(s.getInputStream())
        if (entree.readInt() != AdbMessage.PAIR) return
        val cert = ByteArray(entree.readInt().coerceIn(0, 16_384)).also { entree.readFully(it) }
        val preuve = ByteArray(32).also { entree.readFully(it) }
        val bon = MessageDigest.isEqual(preuve, AbsAdbConnectionManager.preuve(code, cert))
        if (bon) cles += CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream()).publicKey
        s.getOutputStream().apply { write(if (bon) 1 else 0); flush() }
    }

    /** Une connexion adb : authentification, puis un processus par flux « shell: ». */
    private fun servir(s: Socket) {
        s.soTimeout = 10_000
        val entree = s.getInputStream()
        val sortie = s.getOutputStream()
        if (AdbMessage.lire(entree).commande != AdbMessage.CNXN) return
        while (true) {
            val jeton = ByteArray(20).also { SecureRandom().nextBytes(it) }
            AdbMessage(AdbMessage.AUTH, AdbMessage.AUTH_JETON, 0, jeton).ecrire(sortie)
            val m = AdbMessage.lire(entree)
            if (m.commande != AdbMessage.AUTH || m.arg0 != AdbMessage.AUTH_SIGNATURE) return
            if (cles.any { verifie(it, jeton, m.donnees) }) break
        }
        AdbMessage(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_DONNEES,
            "device::ro.product.name=demon;\u0000".toByteArray()).ecrire(sortie)
        s.soTimeout = 0
        val processus = ConcurrentHashMap<Int, Process>()
        val prochain = AtomicInteger(1)
        try {
            while (true) {
                val m = AdbMessage.lire(entree)
                when (m.commande) {
                    AdbMessage.OPEN -> {
                        val destination = String(m.donnees).trimEnd('\u0000')
                        if (!destination.startsWith("shell:")) {
                            AdbMessage(AdbMessage.CLSE, 0, m.arg0).ecrire(sortie)
                            continue
                        }
                        val id = prochain.getAndIncrement()
                        processus[id] = shell(destination.removePrefix("shell:"), id, m.arg0, sortie)
                    }
                    AdbMessage.CLSE -> processus.remove(m.arg1)?.destroy()
                }
            }
        } finally {
            processus.values.forEach { it.destroy() }
        }
    }

    private fun verifie(cle: PublicKey, jeton: ByteArray, signature: ByteArray) = runCatching {
        Signature.getInstance(AbsAdbConnectionManager.ALGORITHME).run { initVerify(cle); update(jeton); verify(signature) }
    }.getOrDefault(false)

    /** Lance la ligne avec `sh -c` ; sa sortie part en WRTE, puis CLSE quand elle se ferme. */
    private fun shell(ligne: String, id: Int, client: Int, sortie: OutputStream): Process {
        lignes += ligne
        val p = ProcessBuilder("sh", "-c", ligne).redirectErrorStream(true).start()
        AdbMessage(AdbMessage.OKAY, id, client).ecrire(sortie)
        Thread({
            val bloc = ByteArray(4096)
            try {
                p.inputStream.use { e ->
                    while (true) {
                        val n = e.read(bloc)
                        if (n < 0) break
                        AdbMessage(AdbMessage.WRTE, id, client, bloc.copyOf(n)).ecrire(sortie)
                    }
                }
            } catch (e: IOException) {
                // Client parti : plus rien à envoyer.
            }
            runCatching { AdbMessage(AdbMessage.CLSE, id, client).ecrire(sortie) }
        }, "adbd-shell-$id").apply { isDaemon = true }.start()
        return p
    }

    override fun close() {
        runCatching { jumelage.close() }
        runCatching { debogage.close() }
    }
}
