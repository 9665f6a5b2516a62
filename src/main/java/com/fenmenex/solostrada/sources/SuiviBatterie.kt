/*
 * Samples the battery once a minute on a dedicated HandlerThread during an outing, then sums the
 * samples up when the outing ends. presente starts sampling or resumes it, absente records a
 * cutoff time after which new samples are ignored, and fin summarises the kept samples and resets
 * the state. The summary is logged, published through derniere and saved to the "batterie"
 * preferences, which init reads back at startup. init must run first, because every method that
 * touches ctx needs it. All outing state except carteOuverte is read and written only on the
 * handler's thread.
 */
package com.fenmenex.solostrada.sources

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.HandlerThread
import com.fenmenex.solostrada.Journal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.roundToInt

/**
 * Suivi de la batterie pendant une sortie : on lit la batterie chaque minute — niveau, compteur de
 * charge, courant, température, en charge ou pas, carte ouverte ou pas — et on résume à la fin :
 * durée, %/h débranché, mA moyen, part du temps carte ouverte.
 */
object SuiviBatterie {

    /**
     * Résumé d'une sortie. [rapport] : texte complet de la sortie ; vide sur les anciens résumés
     * stockés.
     */
    data class Resume(
        val finMs: Long,
        val dureeMin: Int,
        val debranchesMin: Int,
        val pourcentParHeure: Double?,
        val mA: Int?,
        val carte: Int,
        val rapport: String = "",
    )

    /** Dernier résumé connu (restauré par [init]). */
    val derniere = MutableStateFlow<Resume?>(null)

    /**
     * Set only by init; prefs, mesurer and rapport throw UninitializedPropertyAccessException if
     * called before it.
     */
    private lateinit var ctx: Context

    fun init(c: Context) {
        ctx = c.applicationContext
        val p = prefs()
        // The "fin" key marks a saved summary; the -1 sentinels written by resumer are turned back
        // into null for pph and mA.
        if (p.contains("fin")) {
            derniere.value = Resume(
                finMs = p.getLong("fin", 0L),
                dureeMin = p.getInt("duree", 0),
                debranchesMin = p.getInt("debranches", 0),
                pourcentParHeure = p.getFloat("pph", -1f).takeIf { it >= 0f }?.toDouble(),
                mA = p.getInt("mA", -1).takeIf { it >= 0 },
                carte = p.getInt("carte", 0),
                rapport = p.getString("rapport", "") ?: "",
            )
        }
    }

    private fun prefs() = ctx.getSharedPreferences("batterie", Context.MODE_PRIVATE)

    // --- État de la sortie en cours, sur le fil du suivi ---

    private class Mesure(
        val t: Long,
        val niveau: Int,
        val chargeUah: Long?,
        val courantBrut: Int?,
        val temperature: Double?,
        val enCharge: Boolean,
        val carte: Boolean,
    )

    /**
     * Creating h also creates and starts fil on first use; the thread is never stopped.
     */
    private val h by lazy { Handler(fil.looper) }
    private val fil by lazy { HandlerThread("batterie").also { it.start() } }

    private var debutMs = 0L
    /**
     * Zero means present; otherwise it holds the time the absence began.
     */
    private var absenteDepuis = 0L
    private var mesures = mutableListOf<Mesure>()
    /**
     * Written from other threads, hence volatile; each Mesure copies its value at sampling time.
     */
    @Volatile var carteOuverte = false

    /** Début ou reprise de sortie : mesure immédiate, puis une fois par minute. */
    fun presente(): Boolean = h.post {
        absenteDepuis = 0L
        // A repeat call during a running outing only clears the absence, so the tic already
        // scheduled keeps going and no second one is queued.
        if (debutMs != 0L) return@post // sortie déjà en cours : reprise
        debutMs = System.currentTimeMillis()
        mesures = mutableListOf()
        val m = mesurer()
        mesures.add(m)
        Journal.log("Batterie : début de sortie, ${decrire(m)}")
        h.postDelayed(tic, MINUTE_MS)
    }

    /** Absence, sortie pas terminée : les mesures d'attente ne comptent pas. */
    fun absente(): Boolean = h.post {
        // Only the first absente of an outing records the time, so repeated calls keep the
        // earliest cutoff.
        if (debutMs != 0L && absenteDepuis == 0L) {
            // The cutoff is this sample's own time, so fin keeps it.
            absenteDepuis = mesurer().also { mesures.add(it) }.t // dernière mesure retenue avant l'absence
        }
    }

    /** Sortie terminée : résumé si assez de mesures, état remis à zéro. */
    fun fin(raison: String): Boolean = h.post {
        if (debutMs == 0L) return@post
        // Cancels the pending tic before summarising so that no sample lands in the list after the
        // reset.
        h.removeCallbacks(tic)
        val fin = absenteDepuis.takeIf { it != 0L }
        // If absent, keeps samples taken no later than the absence start; if present, adds one
        // final sample taken now.
        val retenues = if (fin != null) mesures.filter { it.t <= fin } else mesures + mesurer()
        resumer(retenues, raison)
        // debutMs back at zero means the next presente starts a new outing.
        debutMs = 0L; absenteDepuis = 0L; mesures = mutableListOf(); carteOuverte = false
    }

    private val tic: Runnable = object : Runnable {
        override fun run() {
            if (debutMs == 0L) return
            // While absent, the tic keeps rescheduling itself but records nothing.
            if (absenteDepuis == 0L) {
                val m = mesurer()
                mesures.add(m)
                // The sample added by presente makes the size 1, so the tic logs at sizes 6, 11,
                // 16 and so on, which is every fifth minute.
                if (mesures.size % 5 == 1) Journal.log("Batterie : ${decrire(m)}")
            }
            h.postDelayed(this, MINUTE_MS)
        }
    }

    /**
     * Level uses the capacity property when it is in 0..100, otherwise level*100/scale from the
     * sticky intent (45 of 50 gives 90). Implausible counter and current values become null.
     * Temperature comes in tenths (312 gives 31.2). Any non-zero plugged value counts as charging.
     */
    private fun mesurer(): Mesure {
        val bm = ctx.getSystemService(BatteryManager::class.java)
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return Mesure(
            t = System.currentTimeMillis(),
            niveau = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                .takeIf { it in 0..100 }
                ?: (intent?.let { it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
                    it.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1) } ?: 0),
            chargeUah = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
                .takeIf { it > 0 && it != Long.MIN_VALUE },
            courantBrut = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                .takeIf { it != Int.MIN_VALUE && it != 0 },
            temperature = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                ?.takeIf { it != Int.MIN_VALUE }?.let { it / 10.0 },
            enCharge = (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
            carte = carteOuverte,
        )
    }

    private fun decrire(m: Mesure): String {
        val sb = StringBuilder("${m.niveau} %")
        // The counter is in µAh, so 3_250_000 is shown as 3250 mAh.
        m.chargeUah?.let { sb.append(", compteur ${it / 1000} mAh") }
        m.courantBrut?.let { sb.append(", courant brut $it") }
        m.temperature?.let { sb.append(", ${fmt(it)} °C") }
        sb.append(if (m.enCharge) ", en charge" else ", débranché")
        if (m.carte) sb.append(", carte ouverte")
        return sb.toString()
    }

    private fun resumer(ms: List<Mesure>, raison: String) {
        // At least two samples are needed to form an interval.
        if (ms.size < 2) {
            Journal.log("Batterie : sortie trop courte pour un résumé ($raison)")
            return
        }
        // Whole minutes, truncated.
        val dureeMin = ((ms.last().t - ms.first().t) / MINUTE_MS).toInt()
        // Cumul sur les paires de mesures toutes deux débranchées : temps, % perdus et charge
        // consommée ; le débit est calculé sur le total.
        var tDeb = 0L; var dPct = 0; var dCharge = 0L; var chargeConnue = true
        // A pair where either end is charging is skipped entirely. One unplugged pair without a
        // counter makes chargeConnue false for the whole outing.
        ms.zipWithNext().forEach { (a, b) ->
            if (!a.enCharge && !b.enCharge) {
                tDeb += b.t - a.t
                dPct += a.niveau - b.niveau
                if (a.chargeUah != null && b.chargeUah != null) dCharge += a.chargeUah - b.chargeUah
                else chargeConnue = false
            }
        }
        val hDeb = tDeb / 3_600_000.0
        val debranchesMin = (tDeb / MINUTE_MS).toInt()
        val fiable = debranchesMin >= MIN_FIABLE_MIN
        // Estimates full capacity from the first sample: 2_000_000 µAh at 50 % gives 4_000_000
        // µAh. It is null if there is no counter or the level is 0.
        val chargeTotale = ms.first().let { p -> p.chargeUah?.takeIf { p.niveau > 0 }?.let { c -> 100 * c / p.niveau } }
        val pourcentParHeure = when {
            !fiable -> null
            // Example: 400_000 µAh used out of 4_000_000 is 10 %; over 2 h unplugged that gives 5
            // %/h.
            chargeConnue && chargeTotale != null && chargeTotale > 0 -> dCharge * 100.0 / chargeTotale / hDeb
            else -> dPct / hDeb // pas de compteur de charge : d'après le niveau en %
        }
        // Same example: 400_000 µAh is 400 mAh, and over 2 h that gives 200 mA.
        val mA = if (fiable && chargeConnue && dCharge > 0) (dCharge / 1000.0 / hDeb).roundToInt() else null
        // Integer share of samples taken with the map open: 3 of 8 gives 37.
        val carteOuverte = ms.count { it.carte } * 100 / ms.size
        val tempMax = ms.mapNotNull { it.temperature }.maxOrNull()

        val msg = buildString {
            append("Batterie : RÉSUMÉ de sortie ($raison) : ${duree(dureeMin)}, ${ms.first().niveau} % → ${ms.last().niveau} %")
            append(
                if (pourcentParHeure != null) ", ${fmt(pourcentParHeure)} %/h débranché"
                else ", débranché $debranchesMin min (trop court pour un débit)"
            )
            mA?.let { append(", $it mA en moyenne") }
            tempMax?.let { append(", ${fmt(it)} °C maxi") }
            append(", carte ouverte $carteOuverte % du temps")
            // Charging time is everything not counted as unplugged, including pairs where the plug
            // state changed between the two samples.
            val enCharge = dureeMin - debranchesMin
            if (enCharge > 0) append(", en charge $enCharge min")
        }
        Journal.log(msg)
        val resume = Resume(
            finMs = ms.last().t,
            dureeMin = dureeMin,
            debranchesMin = debranchesMin,
            pourcentParHeure = pourcentParHeure,
            mA = mA,
            carte = carteOuverte,
            rapport = rapport(ms, dureeMin, debranchesMin, pourcentParHeure, mA, carteOuverte, tempMax),
        )
        derniere.value = resume
        // Null values are stored as -1, matching what init reads back; apply writes
        // asynchronously.
        prefs().edit()
            .putLong("fin", resume.finMs).putInt("duree", resume.dureeMin)
            .putInt("debranches", resume.debranchesMin)
            .putFloat("pph", resume.pourcentParHeure?.toFloat() ?: -1f)
            .putInt("mA", resume.mA ?: -1).putInt("carte", resume.carte)
            .putString("rapport", resume.rapport)
            .apply()
    }

    /** Rapport complet d'une sortie, en anglais :
     * « Ride: …, … min », « Battery: … % -> … % », etc. */
    private fun rapport(
        ms: List<Mesure>, dureeMin: Int, debranchesMin: Int,
        pourcentParHeure: Double?, mA: Int?, carteOuverte: Int, tempMax: Double?,
    ): String {
        // US locale gives dot decimals in the English report.
        val en = Locale.US // décimales en point
        val debut = SimpleDateFormat("yyyy-MM-dd HH:mm", en).format(Date(ms.first().t))
        val prefs = ctx.getSharedPreferences("reglages", Context.MODE_PRIVATE)
        // Reads qualiteCarte from the separate "reglages" preferences, defaulting to 80 when
        // unset.
        val qualite = prefs.getInt("qualiteCarte", 80)
        return buildString {
            appendLine("Ride: $debut, $dureeMin min")
            appendLine("Battery: ${ms.first().niveau} % -> ${ms.last().niveau} %")
            appendLine("Drain (unplugged): ${pourcentParHeure?.let { "%.1f %%/h".format(en, it) } ?: "too short to measure"} over $debranchesMin min")
            mA?.let { appendLine("Average current: $it mA") }
            appendLine("Charging: ${dureeMin - debranchesMin} min")
            tempMax?.let { appendLine("Max temperature: %.1f C".format(en, it)) }
            appendLine("Map open: $carteOuverte % of the time, quality $qualite")
        }.trim()
    }

    /**
     * 75 gives "1 h 15" and 5 gives "5 min".
     */
    private fun duree(min: Int) =
        if (min >= 60) "${min / 60} h ${"%02d".format(min % 60)}" else "$min min"

    /**
     * French locale gives a comma decimal: 3.14 becomes "3,1".
     */
    private fun fmt(x: Double) = "%.1f".format(Locale.FRANCE, x)

    private const val MINUTE_MS = 60_000L
    /** Sous ce nombre de minutes de débranché, pas de débit calculé. */
    private const val MIN_FIABLE_MIN = 10
}
