/*
 * Stand-in for the app's update site, which these machines lack: a small HTTP server on loopback
 * (the JDK's com.sun.net.httpserver) that serves what MiseAJour reads, derniere.json (the latest
 * release: code, nom, notes, apk, sha256) and the APK beside it, and records the forms that Usage
 * posts to usage.php. The test bench points the app at it with the base extra of BANC_MAJ and
 * BANC_USAGE (http://127.0.0.1:port/). A transfer can be held halfway, so a run sees the progress.
 */
package banc

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Le site de mise à jour, sur un port libre de cette machine. */
class SiteMiseAJour : AutoCloseable {

    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile private var description: String? = null
    @Volatile private var fichier: Pair<String, ByteArray>? = null

    /** Les formulaires reçus sur usage.php, dans l'ordre. */
    val usages = CopyOnWriteArrayList<Map<String, String>>()
    /** Posé, l'APK s'arrête à mi-chemin jusqu'au countDown (20 s au plus). */
    @Volatile var retenue: CountDownLatch? = null

    /** La racine que l'appli doit lire. */
    val base: String get() = "http://127.0.0.1:${serveur.address.port}/"

    init {
        serveur.createContext("/") { ech -> ech.use { repondre(it) } }
        serveur.start()
    }

    /** Publie une version ; [sha256] est par défaut l'empreinte vraie de [apk]. */
    fun publier(code: Int, nom: String, notes: String, nomApk: String, apk: ByteArray,
                sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }) {
        fichier = nomApk to apk
        description = JSONObject().put("code", code).put("nom", nom).put("notes", notes)
            .put("apk", nomApk).put("sha256", sha256).toString()
    }

    private fun repondre(ech: HttpExchange) {
        val chemin = ech.requestURI.path.removePrefix("/")
        val f = fichier
        when {
            chemin == "usage.php" && ech.requestMethod == "POST" -> {
                usages += ech.requestBody.readBytes().decodeToString().split('&').filter { it.isNotEmpty() }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
                envoyer(ech, "ok".toByteArray())
            }
            chemin == "derniere.json" && description != null -> envoyer(ech, description!!.toByteArray())
            f != null && chemin == f.first -> envoyer(ech, f.second)
            else -> ech.sendResponseHeaders(404, -1)
        }
    }

    private fun envoyer(ech: HttpExchange, corps: ByteArray) {
        ech.sendResponseHeaders(200, corps.size.toLong())
        ech.responseBody.use { sortie ->
            val attente = retenue?.takeIf { corps.size > 1 && ech.requestURI.path.endsWith(".apk") }
            val moitie = if (attente != null) corps.size / 2 else corps.size
            sortie.write(corps, 0, moitie)
            sortie.flush()
            attente?.await(20, TimeUnit.SECONDS)
            sortie.write(corps, moitie, corps.size - moitie)
        }
    }

    override fun close() {
        retenue?.countDown()
        serveur.stop(0)
    }
}
