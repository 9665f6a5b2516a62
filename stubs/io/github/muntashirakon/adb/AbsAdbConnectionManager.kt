/*
 * Stand-in for libadb-android's connection manager (no registry serves that library). It speaks
 * adb's transport over TCP: CNXN, then AUTH, where it signs the daemon's token with the subclass's
 * private key; a second token means the daemon does not know the key (AdbPairingRequiredException).
 * Streams are opened with OPEN and fed by a reader thread (OKAY, WRTE, CLSE). Pairing is a plain
 * exchange of its own: the certificate with an HMAC-SHA256 of it keyed by the code, which the daemon
 * checks before it trusts the key; it has no TLS and no SPAKE2, and the stand-in daemon
 * (hotes.DemonAdb) speaks the same. connectTls finds the daemon's port through Android's NsdManager.
 */
package io.github.muntashirakon.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Connexion à un démon adb, avec la clé et le certificat que fournit la sous-classe.
 */
abstract class AbsAdbConnectionManager : Closeable {

    /** La clé privée qui signe les jetons du démon. */
    abstract fun getPrivateKey(): PrivateKey

    /** Le certificat de la clé, remis au jumelage. */
    abstract fun getCertificate(): Certificate

    /** Le nom sous lequel le démon voit cet hôte. */
    abstract fun getDeviceName(): String

    private var api = 0
    private var hote = "127.0.0.1"
    private var delaiMs = 10_000L

    @Volatile private var prise: Socket? = null
    private val flux = ConcurrentHashMap<Int, AdbStream>()
    private val prochain = AtomicInteger(1)

    /** Niveau d'API annoncé au démon. */
    fun setApi(api: Int) { this.api = api }

    /** Hôte joint par [connectTls] sur le port découvert. */
    fun setHostAddress(hote: String) { this.hote = hote }

    /** Délai de connexion et de chaque réponse attendue. */
    fun setTimeout(duree: Long, unite: TimeUnit) { delaiMs = unite.toMillis(duree) }

    /**
     * Jumelage sur le port du service de jumelage : vrai si le démon accepte le code.
     */
    fun pair(hote: String, port: Int, code: String): Boolean = Socket().use { s ->
        s.connect(InetSocketAddress(hote, port), delaiMs.toInt())
        s.soTimeout = delaiMs.toInt()
        val cert = getCertificate().encoded
        val sortie = DataOutputStream(s.getOutputStream())
        sortie.writeInt(AdbMessage.PAIR)
        sortie.writeInt(cert.size)
        sortie.write(cert)
        sortie.write(preuve(code, cert))
        sortie.flush()
        DataInputStream(s.getInputStream()).readByte() == 1.toByte()
    }

    /** Connexion et authentification ; vrai une fois le CNXN du démon reçu. */
    fun connect(hote: String, port: Int): Boolean {
        close()
        val s = Socket()
        try {
            s.connect(InetSocketAddress(hote, port), delaiMs.toInt())
            s.soTimeout = delaiMs.toInt()
            val entree = s.getInputStream()
            val sortie = s.getOutputStream()
            AdbMessage(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_DONNEES,
                "host::${getDeviceName()};api=$api\u0000".toByteArray()).ecrire(sortie)
            var signe = false
            while (true) {
                val m = AdbMessage.lire(entree)
                if (m.commande == AdbMessage.CNXN) break
                if (m.commande != AdbMessage.AUTH || m.arg0 != AdbMessage.AUTH_JETON)
                    throw IOException("réponse adb inattendue")
                if (signe) throw AdbPairingRequiredException("le démon ne connaît pas cette clé")
                val signature = Signature.getInstance(ALGORITHME).run {
                    initSign(getPrivateKey()); update(m.donnees); sign()
                }
                AdbMessage(AdbMessage.AUTH, AdbMessage.AUTH_SIGNATURE, 0, signature).ecrire(sortie)
                signe = true
            }
            s.soTimeout = 0
            prise = s
            Thread({ recevoir(s) }, "adb-lecture").apply { isDaemon = true }.start()
            return true
        } catch (e: Exception) {
            runCatching { s.close() }
            throw e
        }
    }

    /** Découvre le port du démon par mDNS, puis s'y connecte sur l'hôte donné. */
    fun connectTls(ctx: Context, delaiMs: Long): Boolean {
        val nsd = ctx.getSystemService(NsdManager::class.java) ?: return false
        val ports = ArrayBlockingQueue<Int>(1)
        val ecoute = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolu: NsdServiceInfo) { ports.offer(resolu.port) }
                    override fun onResolveFailed(i: NsdServiceInfo, erreur: Int) {}
                })
            }
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, erreur: Int) {}
            override fun onStopDiscoveryFailed(type: String, erreur: Int) {}
        }
        nsd.discoverServices(SERVICE_CONNEXION, NsdManager.PROTOCOL_DNS_SD, ecoute)
        val port = try {
            ports.poll(delaiMs, TimeUnit.MILLISECONDS)
        } finally {
            runCatching { nsd.stopServiceDiscovery(ecoute) }
        }
        return port != null && connect(hote, port)
    }

    /** Ouvre un flux vers [destination], telle que « shell:commande ». */
    fun openStream(destination: String): AdbStream {
        val s = prise ?: throw IOException("pas de connexion adb")
        val f = AdbStream(this, prochain.getAndIncrement())
        flux[f.local] = f
        AdbMessage(AdbMessage.OPEN, f.local, 0, "$destination\u0000".toByteArray()).ecrire(s.getOutputStream())
        f.attendreOuverture(delaiMs)
        return f
    }

    /** Ferme un flux de ce côté. */
    internal fun fermer(f: AdbStream, distant: Int) {
        flux.remove(f.local)
        prise?.let { runCatching { AdbMessage(AdbMessage.CLSE, f.local, distant).ecrire(it.getOutputStream()) } }
    }

    /** Distribue les messages du démon aux flux, jusqu'à la perte de la connexion. */
    private fun recevoir(s: Socket) {
        try {
            val entree = s.getInputStream()
            while (true) {
                val m = AdbMessage.lire(entree)
                val f = flux[m.arg1] ?: continue
                when (m.commande) {
                    AdbMessage.OKAY -> f.ouvert(m.arg0)
                    AdbMessage.WRTE -> {
                        f.recu(m.donnees)
                        AdbMessage(AdbMessage.OKAY, m.arg1, m.arg0).ecrire(s.getOutputStream())
                    }
                    AdbMessage.CLSE -> { flux.remove(m.arg1); f.ferme() }
                }
            }
        } catch (e: IOException) {
            // Connexion fermée : chaque flux encore ouvert se termine.
        } finally {
            flux.values.forEach { it.ferme() }
            flux.clear()
        }
    }

    override fun close() {
        prise?.let { runCatching { it.close() } }
        prise = null
    }

    companion object {
        /** Service mDNS du débogage sans fil. */
        internal const val SERVICE_CONNEXION = "_adb-tls-connect._tcp"

        /** Signature des jetons du démon. */
        internal const val ALGORITHME = "SHA256withRSA"

        /** Preuve du code de jumelage : HMAC-SHA256 du certificat, clé = le code. */
        internal fun preuve(code: String, certificat: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(code.toByteArray(), "HmacSHA256")); doFinal(certificat)
            }
    }
}
