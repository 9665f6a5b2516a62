/*
 * Stand-in for the two weather services that SourceMeteo reads, which these machines can't reach:
 * one HTTP server on loopback (the JDK's com.sun.net.httpserver) answers Open-Meteo's forecast
 * (/v1/forecast: JSON, the precipitation of each quarter hour, time as its end in Unix seconds) and
 * Météo-France's coverage service (…/GetCoverage: one GRIB2 message, simple packing, the
 * precipitation of the 5 minutes that end at the asked time after the run). Both are worked out
 * from the rain series that the run sets, in mm/h for each 5 minutes from a start time. Météo-France
 * asks for the key given to the server, and publishes a run 5 minutes after its time (404 before).
 */
package hotes

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Services météo de remplacement : Open-Meteo et Météo-France, sur une série de pluie donnée.
 */
class MeteoLocale(private val cle: String = "") : Closeable {

    private val serveur = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Début de la série, et la pluie de chaque pas de 5 min qui suit, en mm/h ; sec ailleurs. */
    @Volatile private var serie: Pair<Long, List<Double>> = 0L to emptyList()

    /** Racine du service, à donner à SourceMeteo pour l'un et l'autre. */
    val racine: String
        get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${serveur.address.port}"

    init {
        serveur.createContext("/v1/forecast") { x -> repondre(x) { openMeteo(it) } }
        serveur.createContext("/") { x -> repondre(x) { meteoFrance(x, it) } }
        serveur.start()
    }

    /** La série de pluie servie dès maintenant : [mmh] par pas de 5 min à partir de [debutMs]. */
    fun pluie(debutMs: Long, mmh: List<Double>) { serie = debutMs to mmh }

    override fun close() = serveur.stop(0)

    /** Millimètres tombés entre [de] et [a] d'après la série. */
    private fun mm(de: Long, a: Long): Double {
        val (debut, pas) = serie
        return pas.indices.sumOf { i ->
            val d = maxOf(de, debut + i * PAS_MS); val f = minOf(a, debut + (i + 1) * PAS_MS)
            if (f > d) pas[i] * (f - d) / 3_600_000.0 else 0.0
        }
    }

    private fun repondre(x: HttpExchange, corps: (Map<String, List<String>>) -> Pair<Int, ByteArray>) {
        val params = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.groupBy(
            { URLDecoder.decode(it.substringBefore('='), "UTF-8") },
            { URLDecoder.decode(it.substringAfter('='), "UTF-8") })
        val (code, octets) = try { corps(params) } catch (e: Exception) { 400 to (e.message ?: "").toByteArray() }
        x.sendResponseHeaders(code, if (octets.isEmpty()) -1 else octets.size.toLong())
        x.responseBody.use { it.write(octets) }
    }

    /** Open-Meteo : les quarts d'heure passés puis à venir demandés, finis par leur heure. */
    private fun openMeteo(p: Map<String, List<String>>): Pair<Int, ByteArray> {
        if (p["minutely_15"]?.single() != "precipitation" || p["timeformat"]?.single() != "unixtime")
            return 400 to "minutely_15=precipitation&timeformat=unixtime".toByteArray()
        val passes = p["past_minutely_15"]?.single()?.toInt() ?: 0
        val avenir = p["forecast_minutely_15"]?.single()?.toInt() ?: 96
        val quart = 3 * PAS_MS
        val courant = System.currentTimeMillis() / quart * quart
        val fins = (1 - passes..avenir - passes).map { courant + it * quart }
        val json = """{"latitude":${p["latitude"]!!.single()},"longitude":${p["longitude"]!!.single()},""" +
            """"minutely_15":{"time":[${fins.joinToString(",") { (it / 1000).toString() }}],""" +
            """"precipitation":[${fins.joinToString(",") { "%.2f".format(Locale.US, mm(it - quart, it)) }}]}}"""
        return 200 to json.toByteArray()
    }

    /** Météo-France : la pluie des 5 min finies à l'instant demandé du réseau demandé, en GRIB2. */
    private fun meteoFrance(x: HttpExchange, p: Map<String, List<String>>): Pair<Int, ByteArray> {
        if (!x.requestURI.path.endsWith("/GetCoverage") || p["service"]?.single() != "WCS") return 404 to ByteArray(0)
        if (cle.isEmpty() || x.requestHeaders.getFirst("apikey") != cle) return 401 to "apikey".toByteArray()
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val reseau = COUCHE.find(p["coverageid"]!!.single())?.let { iso.parse(it.groupValues[1])!!.time }
        // Un réseau, calé sur les 5 min, paraît 5 min après son heure.
        if (reseau == null || reseau % PAS_MS != 0L || reseau + PAS_MS > System.currentTimeMillis()) return 404 to ByteArray(0)
        val sous = p["subset"].orEmpty().associate { it.substringBefore('(') to it.substringAfter('(').removeSuffix(")").split(',') }
        val secondes = sous["time"]!!.single().toLong()
        if (secondes <= 0 || secondes % 300 != 0L) return 404 to ByteArray(0)
        val fin = reseau + secondes * 1000
        return 200 to grib(mm(fin - PAS_MS, fin), sous["lat"]!!.first().toDouble(), sous["long"]!!.first().toDouble(),
            reseau, (secondes / 60).toInt())
    }

    /** Message GRIB2 d'un point : [valeur] en kg/m² (mm) sur 5 min, simple packing au centième. */
    private fun grib(valeur: Double, lat: Double, lon: Double, reseau: Long, minutes: Int): ByteArray {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = reseau }
        fun section(n: Int, contenu: DataOutputStream.() -> Unit): ByteArray {
            val b = ByteArrayOutputStream().also { DataOutputStream(it).contenu() }.toByteArray()
            return ByteArrayOutputStream().also { o -> DataOutputStream(o).run { writeInt(b.size + 5); writeByte(n); write(b) } }.toByteArray()
        }
        fun DataOutputStream.degres(x: Double) = writeInt(if (x < 0) (Math.round(-x * 1e6).toInt() or Int.MIN_VALUE) else Math.round(x * 1e6).toInt())
        val sections = listOf(
            // Identification : centre, tables, heure de référence (le réseau), prévision.
            section(1) { writeShort(85); writeShort(0); writeByte(2); writeByte(0); writeByte(1)
                writeShort(c.get(Calendar.YEAR)); writeByte(c.get(Calendar.MONTH) + 1); writeByte(c.get(Calendar.DAY_OF_MONTH))
                writeByte(c.get(Calendar.HOUR_OF_DAY)); writeByte(c.get(Calendar.MINUTE)); writeByte(c.get(Calendar.SECOND))
                writeByte(0); writeByte(1) },
            // Grille : un seul point en latitude/longitude (modèle 3.0).
            section(3) { writeByte(0); writeInt(1); writeByte(0); writeByte(0); writeShort(0)
                writeByte(6); writeByte(0); writeInt(0); writeByte(0); writeInt(0); writeByte(0); writeInt(0)
                writeInt(1); writeInt(1); writeInt(0); writeInt(-1); degres(lat); degres(lon); writeByte(48)
                degres(lat); degres(lon); writeInt(10_000); writeInt(10_000); writeByte(0) },
            // Produit : précipitations (catégorie 1, paramètre 52) au sol, échéance en minutes (modèle 4.0).
            section(4) { writeShort(0); writeShort(0); writeByte(1); writeByte(52); writeByte(2); writeByte(0); writeByte(0)
                writeShort(0); writeByte(0); writeByte(0); writeInt(minutes); writeByte(1); writeByte(0); writeInt(0)
                writeByte(255); writeByte(0); writeInt(0) },
            // Représentation : Y = (R + X·2^E) / 10^D avec R = 0, E = 0, D = 2, X sur 16 bits.
            section(5) { writeInt(1); writeShort(0); writeFloat(0f); writeShort(0); writeShort(2); writeByte(16); writeByte(0) },
            section(6) { writeByte(255) },
            section(7) { writeShort(Math.round(valeur * 100).toInt().coerceIn(0, 0xFFFF)) },
        )
        val total = 16 + sections.sumOf { it.size } + 4
        return ByteArrayOutputStream().also { o ->
            DataOutputStream(o).run {
                writeBytes("GRIB"); writeShort(0); writeByte(0); writeByte(2); writeLong(total.toLong())
                sections.forEach { write(it) }; writeBytes("7777")
            }
        }.toByteArray()
    }

    private companion object {
        const val PAS_MS = 5 * 60_000L
        /** Nom de couche : la pluie à 5 min du réseau de l'heure donnée. */
        val COUCHE = Regex("""^TOTAL_PRECIPITATION_RATE__GROUND_OR_WATER_SURFACE___(.+)_PT5M$""")
    }
}
