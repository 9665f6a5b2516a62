/*
 * Keeps an anonymous usage counter and posts it to usage.php on the update site. moto() records
 * each day of activity in SharedPreferences as a comma-separated list of epoch days. finDeSortie()
 * and regler() lead to siDu(), which decides whether a ping or a final stop is due.
 * apresVerification() then runs on a background thread, and poster() does the HTTP POST. The state
 * flows (actif, dernier, aEffacer) mirror the stored keys "actif", "envoi"/"envoi_jours" and
 * "effacer", and init() must run before anything else.
 */
package com.fenmenex.solostrada.maj

import android.content.Context
import android.content.SharedPreferences
import com.fenmenex.solostrada.BuildConfig
import com.fenmenex.solostrada.Journal
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Anonymous usage counter, posted to the usage.php page of the update site.
 *
 *  - opt-out: one switch, on by default;
 *  - what is sent: a random number generated on this phone, the app version, the number of days of
 *    activity in the last 30, and the number of days since the last activity — nothing else.
 *    The phone only stores, for the last 60 days, which days were days of activity (a list of
 *    numbers). The days sent to the site and the date of the last activity are calculated from it;
 *  - how often: at most one ping per ENVOI_MS, unless a new day of activity has to be reported.
 *
 * Failures are only logged; another attempt is made after ESSAI_MS.
 *
 * Stopping the counting makes the existing line disappear on the site (stop=1 sent once). The
 * number is kept: if the counting starts again, we continue the history.
 */
object Usage {

    private const val PREFS = "usage"
    /**
     * 20 × 3,600,000 = 72,000,000 ms, i.e. 20 hours.
     */
    private const val ENVOI_MS = 20L * 3600_000   // minimum delay between two pings
    /**
     * 10 × 60,000 = 600,000 ms, i.e. 10 minutes.
     */
    private const val ESSAI_MS = 10L * 60_000     // between two attempts
    private const val FENETRE_JOURS = 30          // moto-bound window sent to the site

    val actif = MutableStateFlow(true)            // on by default, visible opt-out
    data class Envoi(val quand: Long, val jours: Int)
    /** Last ping sent: when, and the number of days of activity reported in it. */
    val dernier = MutableStateFlow<Envoi?>(null)
    /** True as long as counting is disabled but a line has been sent to the site; cleared upon the final “stop”. */
    val aEffacer = MutableStateFlow(false)

    /**
     * Set by init(); any earlier call to prefs() throws UninitializedPropertyAccessException.
     */
    private lateinit var app: Context
    /**
     * Start time of the last attempt launched by siDu; kept only in memory, so it resets to 0 when
     * the process restarts.
     */
    @Volatile private var dernierEssai = 0L
    /**
     * Epoch day already recorded by moto() in this process, so repeated calls on the same day skip
     * the preferences write.
     */
    @Volatile private var jourNote = 0L

    fun init(ctx: Context) {
        app = ctx.applicationContext
        val p = prefs()
        actif.value = p.getBoolean("actif", true)
        aEffacer.value = p.getBoolean("effacer", false)
        // A stored "envoi" of 0 means no ping was ever recorded, so dernier stays null.
        if (p.getLong("envoi", 0L) > 0) dernier.value = Envoi(p.getLong("envoi", 0L), p.getInt("envoi_jours", 0))
    }

    private fun prefs() = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The random number of this phone, created on first use. 8 hex digits. */
    val numero: String
        @Synchronized get() {
            prefs().getString("numero", null)?.let { return it }
            // 4 random bytes, each formatted as two lowercase hex digits, give the 8-digit number.
            val octets = ByteArray(4).also { SecureRandom().nextBytes(it) }
            val n = octets.joinToString("") { "%02x".format(it) }
            // apply() updates the in-memory preferences at once, and the getter is synchronized,
            // so a concurrent first call reads this value instead of creating another.
            prefs().edit().putString("numero", n).apply()
            return n
        }

    // --- record of the activity (locally, never leaves the phone) ----------

    /** Today is a day of activity. */
    fun moto() {
        val aujourdhui = LocalDate.now().toEpochDay()
        if (aujourdhui == jourNote) return
        jourNote = aujourdhui
        val limite = aujourdhui - 60   // we keep two months, we only use 30
        // Example: today 20000 gives limite 19940, so days 19941..20000 are kept and older or
        // future days are dropped.
        val jours = (lireJours() + aujourdhui).filter { it > limite && it <= aujourdhui }.toSortedSet()
        prefs().edit().putString("jours", jours.joinToString(",")).apply()
    }

    /**
     * An empty or missing value splits to a single blank token that toLongOrNull rejects, giving
     * an empty set.
     */
    private fun lireJours(): Set<Long> =
        prefs().getString("jours", "").orEmpty().split(',').mapNotNull { it.toLongOrNull() }.toSet()

    // --- when to send it ---------------------------------------------------------------

    /** End of an outing: sends the amount if it is due. */
    fun finDeSortie() {
        // Does nothing at all while MiseAJour.active is false.
        if (!MiseAJour.active) return
        siDu()
    }

    /**
     * Converts a millisecond timestamp to an epoch day in the device's time zone.
     */
    private fun jourDe(ms: Long): Long =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()

    /** At least one day of activity that the server has not been told about. */
    private fun jourASignaler(p: SharedPreferences, aujourdhui: Long): Boolean {
        val dernierJour = lireJours().maxOrNull() ?: return false   // never connected: nothing to report
        // With no "signale" yet, Long.MIN_VALUE makes any recorded day count as unreported.
        return dernierJour > p.getLong("signale", Long.MIN_VALUE) &&
            // already sent today: the new day waits for the next one
            !(p.getLong("envoi", 0L) != 0L && jourDe(p.getLong("envoi", 0L)) == jourDe(aujourdhui))
    }

    /** A ping is due: the last one is too old, or a day of activity is known that the server does not know about. */
    private fun du(p: SharedPreferences, aujourdhui: Long): Boolean {
        // Both values are milliseconds; when "envoi" is 0 the age equals the current time, far
        // beyond ENVOI_MS.
        val age = aujourdhui - p.getLong("envoi", 0L)
        // A negative age (clock moved back) also falls outside the range and makes a ping due.
        return (age !in 0L until ENVOI_MS) || jourASignaler(p, aujourdhui)
    }

    /** Days of activity in the last 30, and days elapsed since the last one (-1 if never). */
    private fun compter(): Pair<Int, Int> {
        val aujourdhui = LocalDate.now().toEpochDay()
        val jours = lireJours().filter { it <= aujourdhui }   // days in the future are ignored
        // Example: today 20000 and days {19970, 19990, 19998} give moto 2 (window 19971..20000)
        // and depuis 2.
        val moto = jours.count { it > aujourdhui - FENETRE_JOURS }
        val depuis = jours.maxOrNull()?.let { (aujourdhui - it).toInt() } ?: -1
        return moto to depuis
    }

    /** Set the switch. Turning it off deletes the line on the site; turning it on forces a first ping. */
    fun regler(oui: Boolean) {
        actif.value = oui
        // The site line only needs deleting if a ping was ever recorded.
        val aEffacer = !oui && prefs().getLong("envoi", 0L) > 0L
        this.aEffacer.value = aEffacer
        prefs().edit().putBoolean("actif", oui).putBoolean("effacer", aEffacer).apply()
        Journal.log(if (oui) "Usage : comptage activé"
                    else "Usage : comptage arrêté" + if (aEffacer) ", ligne à effacer sur le site" else "")
        // force=true sends at once when the switch is turned on; when it is turned off, this sends
        // the stop if one is pending.
        if (MiseAJour.active) Thread({ apresVerification(force = true) }, "usage").start()
    }

    // --- sending -----------------------------------------------------------------

    /** Decides depending on the switch and the day whether to send, on a background thread. */
    internal fun siDu() {
        val p = prefs()
        val aujourdhui = System.currentTimeMillis()
        // When active, the due check applies; when inactive, the only reason to go on is a pending
        // stop.
        if (!(if (actif.value) du(p, aujourdhui) else p.getBoolean("effacer", false))) return
        // Throttles attempts to one per ESSAI_MS, whether or not the previous one succeeded.
        if (aujourdhui - dernierEssai < ESSAI_MS) return
        dernierEssai = aujourdhui
        Thread({ apresVerification(force = false) }, "usage").start()
    }

    /** Sends the ping (or the final stop), without ever throwing. */
    @Synchronized
    internal fun apresVerification(force: Boolean = false) {
        // Synchronized so that threads from siDu and regler never post at the same time.
        val p = prefs()
        try {
            if (!actif.value) {                              // disabling: delete the line, once
                if (!p.getBoolean("effacer", false)) return
                poster("i=${numero}&stop=1")
                // Clearing "envoi" makes the first check after re-enabling see a ping as due;
                // "numero" is kept.
                p.edit().remove("effacer").remove("envoi").remove("envoi_jours").remove("signale").apply()
                aEffacer.value = false
                dernier.value = null
                Journal.log("Usage : ligne ${numero} effacée du site")
                return
            }
            val aujourdhui = System.currentTimeMillis()
            if (!force && !du(p, aujourdhui)) return
            val (jours, depuis) = compter()
            val version = BuildConfig.VERSION_NAME.substringBefore('-')
            poster("i=${numero}&v=$version&c=${BuildConfig.VERSION_CODE}&j=$jours&d=$depuis")
            p.edit().putLong("envoi", aujourdhui).putInt("envoi_jours", jours)
                .also { if (depuis >= 0) it.putLong("signale", LocalDate.now().toEpochDay() - depuis) }.apply()
            dernier.value = Envoi(aujourdhui, jours)
            Journal.log("Usage : envoyé au site, numéro ${numero}, version $version, moto liée $jours j sur 30, " +
                if (depuis < 0) "jamais liée" else "dernière liaison il y a $depuis j")
        } catch (e: Exception) {
            // Nothing is updated on failure, so siDu retries once ESSAI_MS has passed.
            Journal.log("Usage : envoi remis à plus tard (${e.javaClass.simpleName}: ${e.message})")
        }
    }

    private fun poster(corps: String) {
        val con = URL(MiseAJour.base + "usage.php").openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 15_000
            con.readTimeout = 15_000
            con.useCaches = false
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            con.setRequestProperty("User-Agent", "SoloStrada/${BuildConfig.VERSION_NAME}")
            // Writes the form body as the request; reading responseCode then performs the
            // exchange.
            con.outputStream.use { it.write(corps.toByteArray()) }
            // A non-2xx status throws through error(), so the caller records no successful send.
            if (con.responseCode !in 200..299) error("HTTP ${con.responseCode}")
        } finally {
            // Runs on success and failure alike, releasing the connection.
            con.disconnect()
        }
    }
}
