/*
 * Talks to a background helper process over a loopback TCP socket and tracks whether it can be
 * reached in the `etat` flow. Every exchange opens a fresh socket, sends a random hex token kept
 * in private preferences, then a verb and its arguments, and hands the reply stream to a reader
 * lambda. A timeout sets the state to INCONNU, and other I/O failures set it to ABSENT. A binder
 * is requested with the "services" verb and arrives later through `recu`, which releases the
 * waiting latch. It is held while at least one named user keeps it, and its death clears
 * everything and schedules a new probe.
 */
package com.fenmenex.solostrada.serveur

import android.content.Context
import android.os.Binder
import android.os.IBinder
import com.fenmenex.solostrada.Journal
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Client de la veille : échange avec elle sur la boucle locale et tient ses services.
 */
object ServeurMaison {

    /**
     * INCONNU means the loopback gave no answer in time, ABSENT means the connection or exchange
     * failed, and PRET means a v1 helper on this APK answered.
     */
    enum class Etat { INCONNU, ABSENT, PRET }
    val etat = MutableStateFlow(Etat.INCONNU)
    val pret get() = etat.value == Etat.PRET

    /** Appelé quand la veille ne répond pas. */
    @Volatile var surAbsence: (() -> Unit)? = null
    /** Appelés quand les services meurent. */
    val surPerte = CopyOnWriteArrayList<() -> Unit>()

    /** Fil des sondes en arrière-plan. */
    private val travail = Executors.newSingleThreadExecutor { Thread(it, "serveur-maison")
        .apply { isDaemon = true } }

    /**
     * `init` must set this before any call reaches `jeton`, `apk` or `autorite`, otherwise
     * lateinit throws.
     */
    private lateinit var ctx: Context
    fun init(c: Context) { ctx = c.applicationContext; jeton(); sonderPlusTard() }

    /**
     * Returns the stored token, or else draws 24 random bytes, renders them as 48 lowercase hex
     * characters (byte 0x0a gives "0a"), saves them and returns them.
     */
    fun jeton(): String {
        val p = ctx.getSharedPreferences("serveur", Context.MODE_PRIVATE)
        return p.getString("jeton", null) ?: ByteArray(24).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
            .also { p.edit().putString("jeton", it).apply() }
    }

    /**
     * Sent to the helper as its classpath, and compared against the path the helper reports in its
     * ping reply.
     */
    val apk: String get() = ctx.applicationInfo.sourceDir
    private val autorite get() = "${ctx.packageName}.serveur"

    /** Ligne de commande qui lance la veille en arrière-plan. */
    fun commandeDeLancement(detache: String = ""): String = buildString {
        // The optional `detache` text goes between the exported variables and nohup, and all
        // output is discarded so the helper runs unattached in the background.
        append("CLASSPATH=$apk ${Serveur.ENV_JETON}=${jeton()} ")
        append("$detache nohup ${Serveur.lancement(Serveur.NOM_VEILLE).joinToString(" ")} ")
        append(">/dev/null 2>&1 &")
    }

    /** Une connexion par échange : jeton, verbe, arguments, puis lecture de la réponse. */
    private fun <T> echange(
        verbe: String,
        arguments: Array<String>,
        lecture: (DataInputStream) -> T,
    ): T =
        Socket().use { s ->
        s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), Serveur.PORT), 1500)
        // `writeUTF` prefixes each string with a two-byte length, so the helper reads the token,
        // the verb, a count and then exactly that many strings. The flush sends the request before
        // the reply is read.
        val sortie = DataOutputStream(s.getOutputStream())
        sortie.writeUTF(jeton())
        sortie.writeUTF(verbe)
        sortie.writeInt(arguments.size)
        arguments.forEach { sortie.writeUTF(it) }
        sortie.flush()
        // The reader runs inside `use`, so the socket closes as soon as it returns, and a result
        // must not depend on reading the stream later.
        lecture(DataInputStream(s.getInputStream()))
    }

    /** Arrêt à la demande : lâche les services et demande à la veille de se retirer. */
    fun arreter() {
        // Users are cleared and the death recipient is unlinked before the stop request, so the
        // expected binder death does not run `perdu` and schedule a probe.
        synchronized(verrouServices) {
          usagers.clear()
          services?.let { runCatching { it.asBinder().unlinkToDeath(mort, 0) } }
          services = null
        }
        // Any failure is ignored, and the state becomes ABSENT either way.
        runCatching { echange(Serveur.VERBE_ARRET, emptyArray()) { it.readUTF() } }
        etat.value = Etat.ABSENT
        Journal.log("Serveur : veille arrêtée à la demande")
    }

    /** Sonde sur le fil de travail, puis appelle [apres] avec le résultat. */
    fun sonderPlusTard(apres: (Boolean) -> Unit = {}) {
        // The single-thread executor runs probes one at a time, and `apres` runs on that thread.
        travail.execute { apres(sonder()) }
    }

    /**
     * @param prevenir sur absence, appeler [surAbsence]
     * @return la veille tourne
     */
    fun sonder(prevenir: Boolean = true): Boolean {
        // A ping reply is "ok", then the version, the uid and the APK path. Any other first string
        // gives null, which is handled like a failed connection.
        val bonne = try {
            echange(Serveur.VERBE_PING, emptyArray()) {
                if (it.readUTF() == Serveur.REPONSE_OK) Triple(it.readInt(), it.readInt(), it.readUTF()) else null
            }
        } catch (e: SocketTimeoutException) {
            // Boucle locale muette : l'état de la veille est inconnu, pas absent.
            if (etat.value != Etat.INCONNU)
                Journal.log("Serveur : boucle locale muette (appli en arrière-plan), état de la veille inconnu")
            etat.value = Etat.INCONNU
            return false
        } catch (e: IOException) {
            null
        }
        // Une veille d'une autre version ou d'un autre APK est relancée.
        var tourne = bonne != null
        // If the helper reports version 2, or another path after an update, "relance" is sent with
        // the current APK. Only the polling in `attendreVeille` then decides the result.
        if (bonne != null && (bonne.first != Serveur.VERSION || bonne.third != apk)) {
            Journal.log("Serveur : veille v${bonne.first} sur ${bonne.third}, relancée en v1 sur $apk")
            tourne = try {
                echange(Serveur.VERBE_RELANCE, arrayOf(apk)) { it.readUTF() == Serveur.REPONSE_OK }
                attendreVeille()
            } catch (e: IOException) {
                Journal.erreur("Serveur : relance de la veille", e)
                false
            }
        }
        // Logging happens only on a state change, so repeated probes do not repeat messages.
        val avant = etat.value
        etat.value = if (tourne) Etat.PRET else Etat.ABSENT
        if (avant != etat.value)
            Journal.log(if (tourne) "Serveur : veille prête (uid ${bonne?.second})" else "Serveur : veille absente")
        // The timeout branch has already returned, so `surAbsence` fires only on a real absence.
        if (!tourne && prevenir) surAbsence?.invoke()
        return tourne
    }

    /**
     * Attend que la veille réponde en v1 : [essais] pings espacés de 250 ms.
     */
    fun attendreVeille(essais: Int = 24): Boolean {
        // It sleeps before each ping to give a relaunched helper time to start, so the default of
        // 24 tries is 6 s of sleep. Only the version is checked, not the path.
        repeat(essais) {
            Thread.sleep(250)
            val version = try {
                echange(Serveur.VERBE_PING, emptyArray()) { if (it.readUTF() == Serveur.REPONSE_OK) it.readInt() else null }
            } catch (e: IOException) {
                null
            }
            if (version == Serveur.VERSION) { etat.value = Etat.PRET; return true }
        }
        return false
    }

    /**
     * The reply is read until the helper closes the stream and is decoded as UTF-8. Either failure
     * updates the state and is rethrown.
     */
    fun commande(cmd: Array<String>): String =
        try {
            echange(Serveur.VERBE_COMMANDE, cmd) { String(it.readBytes(), Charsets.UTF_8) }
        } catch (e: SocketTimeoutException) {
            etat.value = Etat.INCONNU; throw e
        } catch (e: IOException) {
            etat.value = Etat.ABSENT; throw e
        }

    /** Commande dont la sortie est copiée dans [fichier].
     *  @return le nombre d'octets copiés */
    fun commandeVers(cmd: Array<String>, fichier: File): Long =
        try {
            // Output streams straight into `fichier`, overwriting it, and `copyTo` returns the
            // byte count.
            echange(Serveur.VERBE_COMMANDE, cmd) { entree ->
                FileOutputStream(fichier).use { entree.copyTo(it) }
            }
        } catch (e: SocketTimeoutException) {
            etat.value = Etat.INCONNU; throw e
        } catch (e: IOException) {
            etat.value = Etat.ABSENT; throw e
        }

    /** Attente maximale du binder des services. */
    private const val DELAI_SERVICES_MS = 8_000L

    // ——— Les services : tenus tant qu'un usager les demande ———

    @Volatile private var services: IServeur? = null
    private val verrouServices = Any()
    private val usagers = HashSet<String>()

    /** Demande les services à la veille et les tient pour [qui] jusqu'à [rendre]. */
    fun services(qui: String): IServeur? = synchronized(verrouServices) {
        // `usagers` is a set, so repeated calls under the same name count once, and a single
        // `rendre` releases them.
        services?.takeIf { it.asBinder().isBinderAlive }?.let { usagers += qui; return it }
        // The latch is installed before the request so that `recu` can release it even if the
        // binder arrives before `await` starts.
        val latch = CountDownLatch(1)
        attente = latch
        try {
            echange(Serveur.VERBE_SERVICES, arrayOf(apk, autorite)) { it.readUTF() }
            etat.value = Etat.PRET
        } catch (e: SocketTimeoutException) {
            etat.value = Etat.INCONNU
            return null
        } catch (e: IOException) {
            etat.value = Etat.ABSENT
            surAbsence?.invoke()
            return null
        }
        // The lock stays held during this wait of up to 8 s, so `rendre` and `arreter` block
        // meanwhile. Afterwards the user is registered only if a binder arrived, and otherwise
        // null is returned.
        if (!latch.await(DELAI_SERVICES_MS, TimeUnit.MILLISECONDS))
            Journal.log("Serveur : les services n'ont pas remis leur binder en 8 s")
        services?.also { usagers += qui }
    }

    /** Rend les services une fois le dernier usager parti. */
    fun rendre(qui: String) {
        synchronized(verrouServices) {
            usagers -= qui
            // Unlinking happens before `quitter`, so the death it may cause does not run `perdu`.
            if (usagers.isEmpty()) services?.let {
                services = null
                runCatching { it.asBinder().unlinkToDeath(mort, 0) }
                runCatching { it.quitter() }
                Journal.log("Serveur : services rendus")
            }
        }
    }

    @Volatile private var attente: CountDownLatch? = null
    private val temoin = Binder()

    /**
     * If `attacher`, linking or `version` throws, `services` is left unchanged and the error is
     * logged. The latch is counted down either way, so `services()` stops waiting.
     */
    internal fun recu(binder: IBinder) {
        val s = IServeur.Stub.asInterface(binder)
        try {
            s.attacher(temoin)
            binder.linkToDeath(mort, 0)
            services = s
            Journal.log("Serveur : services reçus (v${s.version()})")
        } catch (f: Exception) {
            Journal.erreur("Serveur : services inutilisables", f)
        }
        attente?.countDown()
    }

    /**
     * It runs from the death recipient. Each listener is wrapped in `runCatching` so that one
     * failure does not skip the rest, and a probe follows to refresh `etat`.
     */
    private fun perdu() {
        services = null
        synchronized(verrouServices) { usagers.clear() }
        Journal.log("Serveur : services perdus")
        surPerte.forEach { runCatching { it() } }
        sonderPlusTard()
    }

    private val mort = IBinder.DeathRecipient { perdu() }
}
