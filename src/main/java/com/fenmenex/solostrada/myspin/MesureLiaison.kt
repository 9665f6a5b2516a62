/*
 * Watches the phone-to-motorcycle link without acting on it. Link threads report pings, incoming
 * frames, blocking writes and images through synchronized methods that fill counters and short
 * timestamped histories. A low-priority thread started by demarrer takes a radio reading each
 * second, logs detected pauses once readings follow them, and every tenth tick drains the counters
 * into a window summary with TCP, Wi-Fi, Bluetooth and phone state. Counters and histories are
 * shared under the instance lock; the reading buffer and comparison baselines belong to the
 * measuring thread. When that thread ends it flushes pauses, releases the services and may save
 * radio dumps.
 */
package com.fenmenex.solostrada.myspin

import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.serveur.IServeur
import com.fenmenex.solostrada.serveur.ServeurMaison
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Suit la liaison avec la moto sans rien y changer : pings demandés et acquittés, écritures
 * dans le tuyau, silences de la moto, et un relevé rapide des radios chaque seconde.
 * Toutes les dix secondes, un bilan part dans le journal ; chaque pause (réponses de ping
 * en retard d'une seconde ou plus) y est détaillée avec les relevés qui l'entourent.
 */
class MesureLiaison(
    private val hote: String,
    private val port: Int,
) {
    /** Fournis de l'extérieur : l'interface réseau suivie, la fréquence courante et l'état
     *  du téléphone. Un échec de lecture ne gêne pas la mesure. */
    @Volatile var interfaceReseau: (() -> String?)? = null
    /**
     * Suppliers are called inside runCatching: a null or throwing frequency supplier gives 0, and
     * a null or throwing interface supplier gives an empty name.
     */
    @Volatile var frequence: (() -> Int)? = null
    @Volatile var etatTelephone: (() -> String?)? = null

    /** Dossier où garder l'état des radios en fin de session. */
    @Volatile var dossierCaptures: File? = null

    /**
     * Send time (nanoTime) of each ping, indexed by its counter modulo TAILLE_PINGS, so a slot is
     * reused 256 pings later.
     */
    private val departPing = LongArray(TAILLE_PINGS)
    /**
     * Latest requested and latest acknowledged counters, -1 before any; their difference is the
     * unanswered backlog reported per window.
     */
    private var dernierDemande = -1
    private var dernierAcquitte = -1
    /**
     * Time of the previous ping request and previous incoming frame; 0 means none yet, so the
     * first event only sets the baseline.
     */
    private var dernierPingNs = 0L
    private var dernierRecuNs = 0L

    /**
     * Global TCP sent and retransmitted segment counts at the last logged window; -1 means no
     * baseline, so the next reading stores one without printing a delta.
     */
    private var segmentsAvant = -1L
    private var retransmisAvant = -1L

    /** Heure (ns) de la dernière demande des services : pas plus d'une par minute. */
    private var servicesDemandes = 0L
    private var services: IServeur? = null

    /** Dernier relevé radio du bilan, pour en calculer les écarts. */
    private var radioAvant: Map<String, Long>? = null

    /**
     * Per-window counters zeroed by releverEtVider. finEcriture differs: it is when the last image
     * write ended, 0 when no return is awaited.
     */
    private var images = 0
    private var octetsImages = 0L
    private var ecritureMaxNs = 0L
    private var finEcriture = 0L
    private var retours = 0
    private var retourSommeNs = 0L
    private var retourMaxNs = 0L
    private var pings = 0
    private var pingSommeNs = 0L
    private var pingMaxNs = 0L
    private var pingsEnRetard = 0

    /**
     * Consecutive idle windows, for logging one in six; lentesSession and pausesSession count over
     * the whole session and decide whether radio state is kept at the end.
     */
    private var fenetresMuettes = 0
    private var lentesSession = 0
    private var pausesSession = 0
    /**
     * Last pause opened or extended by pingAcquitte, and the nanoTime of its latest late answer,
     * which recu uses to count the resumption burst.
     */
    private var pauseRecente: Pause? = null
    private var pauseRecenteNs = 0L

    /**
     * Pauses awaiting logging, filled by link threads and emptied by the measuring thread, always
     * under the lock.
     */
    private val pauses = ArrayDeque<Pause>()
    /**
     * Gap histories (incoming silences, long writes, late ping requests), each trimmed by noter;
     * ecrirePause matches them against a pause's span.
     */
    private val silences = ArrayDeque<Fait>()
    private val ecrituresLongues = ArrayDeque<Fait>()
    private val pingsTardifs = ArrayDeque<Fait>()
    /**
     * Per-second readings, newest last; used only by the measuring thread.
     */
    private val releves = ArrayDeque<Releve>()

    /**
     * Set once and never cleared, so after arreter a later demarrer call on the same instance
     * returns at once.
     */
    @Volatile private var fil: Thread? = null

    /**
     * enCours is checked after each sleep; returning false and an interrupt from arreter both end
     * in the same finally block.
     */
    fun demarrer(enCours: () -> Boolean) {
        if (fil != null) return
        val t = Thread({
            // prochain is an absolute schedule, so the sleep absorbs the time spent in each tick;
            // after an overrun the schedule restarts from now instead of firing readings back to
            // back.
            var prochain = System.nanoTime()
            var debutBilan = prochain
            var n = 0
            try {
                while (true) {
                    prochain += RELEVE_NS
                    val attente = (prochain - System.nanoTime()) / 1_000_000
                    if (attente > 0) Thread.sleep(attente) else prochain = System.nanoTime()
                    if (!enCours()) break
                    // The reading is taken before the flush so it can count among the readings
                    // that follow a pause's end.
                    releverInstantane()
                    ecrirePauses(false)
                    // Every tenth tick closes a window; the elapsed time is measured so rates use
                    // real seconds.
                    n++
                    if (n % RELEVES_PAR_FENETRE == 0) {
                        val maintenant = System.nanoTime()
                        bilan((maintenant - debutBilan) / 1e9)
                        debutBilan = maintenant
                    }
                }
            } catch (e: InterruptedException) {
                /* arrêt demandé */
            } finally {
                // Flushes every queued pause regardless of readings, ignoring failures so the
                // services are still released.
                runCatching { ecrirePauses(true) }
                if (services != null) {
                    services = null
                    runCatching { ServeurMaison.rendre(USAGER) }
                }
                /* Au moins une pause ou une fenêtre lente dans cette session : on garde l'état des radios. */
                if (pausesSession > 0 || lentesSession > 0) garderEtatDesRadios()
            }
        }, "myspin-mesure")
        // Daemon at minimum priority: it does not hold up JVM exit and yields to the link threads.
        t.isDaemon = true
        t.priority = Thread.MIN_PRIORITY
        t.start()
        fil = t
    }

    fun arreter() {
        // If the thread is not sleeping, the interrupt flag stays set and its next Thread.sleep
        // throws.
        fil?.interrupt()
    }

    /** Un ping part vers la moto. */
    @Synchronized fun pingDemande(c: Int) {
        // A request a second or more after the previous one is kept as a late request, which
        // ecrirePause reports as the phone being busy.
        val t = System.nanoTime()
        if (dernierPingNs != 0L && t - dernierPingNs >= PING_TARDIF_NS) {
            noter(pingsTardifs, (t - dernierPingNs) / 1_000_000)
        }
        dernierPingNs = t
        departPing[c % TAILLE_PINGS] = t
        dernierDemande = c
    }

    /** Un ping revient. S'il n'est pas celui qui était [attendu], il compte comme en retard. */
    @Synchronized fun pingAcquitte(c: Int, attendu: Int) {
        // Unknown counters are ignored: negative, never requested, or so old their slot holds a
        // newer ping. Example: with dernierDemande 300, counter 44 is refused (300 - 44 = 256,
        // slot 44 holds ping 300) while 45 is measured.
        if (c < 0 || c > dernierDemande || dernierDemande - c >= TAILLE_PINGS) return
        val aller = System.nanoTime() - departPing[c % TAILLE_PINGS]
        pings++
        pingSommeNs += aller
        if (aller > pingMaxNs) pingMaxNs = aller
        // An answer that is not the expected counter counts as out of order in the window.
        if (c != attendu) pingsEnRetard++
        if (aller >= PING_LENT_MS * 1_000_000) {  /* réponse à plus d'une seconde : c'est une pause */
            // apres is the wall-clock send time of this ping and depuis the pings outstanding when
            // it returned, itself included: requests up to 20 and an answer for 17 give 4.
            val maintenant = System.nanoTime()
            val fin = System.currentTimeMillis()
            val apres = fin - aller / 1_000_000
            val depuis = dernierDemande - c + 1
            val p = pauseRecente
            // A late answer whose ping left before the current pause ended extends it, unless that
            // pause is already being logged. Example: a pause ending at 05.000 absorbs a ping sent
            // at 04.800 and answered 1.3 s later, moving the end to 06.100.
            if (p != null && !p.ecrite && apres <= p.finMs) {
                /* Suite de la même pause : on l'étend. Une réponse éloignée de la précédente
                 * fait repartir le compte de la rafale. */
                if (maintenant - pauseRecenteNs > RAFALE_NS) p.rafale = 1
                p.finMs = fin
                p.enAttente = maxOf(p.enAttente, depuis)
                p.attenteMaxMs = maxOf(p.attenteMaxMs, aller / 1_000_000)
                pauseRecenteNs = maintenant
            } else {
                // Beyond PAUSES_EN_ATTENTE queued pauses, a new one is still tracked as
                // pauseRecente but never queued for logging.
                val p2 = Pause(apres, fin, depuis, aller / 1_000_000)
                pauseRecente = p2
                pauseRecenteNs = maintenant
                if (pauses.size < PAUSES_EN_ATTENTE) pauses.addLast(p2)
            }
        }
        // The latest answer is stored even if its counter is lower than the previous one.
        dernierAcquitte = c
    }

    /** Une trame vient d'arriver de la moto. */
    @Synchronized fun recu() {
        // Gaps between incoming frames of SILENCE_NS or more are kept as silences.
        val t = System.nanoTime()
        val avant = dernierRecuNs
        dernierRecuNs = t
        if (avant != 0L && t - avant >= SILENCE_NS) {
            noter(silences, (t - avant) / 1_000_000)
        }
        /* Trame arrivée juste après la fin d'une pause : elle fait partie de la rafale de reprise. */
        pauseRecente?.let { p ->
            if (t - pauseRecenteNs <= RAFALE_NS) p.rafale++
        }
    }

    /** Une trame vient d'être écrite vers la moto ; [dureeNs] = temps passé bloqué à l'écrire. */
    @Synchronized fun ecrit(dureeNs: Long) {
        // Writes blocked ECRITURE_LONGUE_NS or more are kept as a full send queue for ecrirePause.
        if (dureeNs >= ECRITURE_LONGUE_NS) noter(ecrituresLongues, dureeNs / 1_000_000)
    }

    /**
     * Appends a wall-clock event and drops the oldest beyond FAITS_GARDES.
     */
    private fun noter(liste: ArrayDeque<Fait>, dureeMs: Long) {
        liste.addLast(Fait(System.currentTimeMillis(), dureeMs))
        while (liste.size > FAITS_GARDES) liste.removeFirst()
    }

    /** Une image vient d'être écrite dans le tuyau ([dureeNs] = temps passé bloqué à l'écrire). */
    @Synchronized fun imageEcrite(octets: Int, dureeNs: Long) {
        images++
        octetsImages += octets
        if (dureeNs > ecritureMaxNs) ecritureMaxNs = dureeNs
        // Arms demandeRecue; a later image replaces this time, so the return is timed from the
        // most recent image.
        finEcriture = System.nanoTime()
    }

    /** Une demande arrive depuis la moto : l'écart avec la dernière image écrite est le temps de retour. */
    @Synchronized fun demandeRecue() {
        val f = finEcriture
        // Nothing to time without an image since the last measured return; clearing finEcriture
        // makes only the first request after an image count.
        if (f == 0L) return
        finEcriture = 0L
        val d = System.nanoTime() - f
        retours++
        retourSommeNs += d
        if (d > retourMaxNs) retourMaxNs = d
    }

    /** La page est quittée : plus de retour à attendre. */
    @Synchronized fun pageQuittee() {
        // Disarms the pending return so a request on another page is not timed against the last
        // image.
        finEcriture = 0L
    }

    /** Ce qu'on a mesuré depuis le dernier bilan, puis on repart à zéro. */
    @Synchronized private fun releverEtVider(): Fenetre {
        // Averages are integer divisions in nanoseconds, then milliseconds, and 0 without samples:
        // pings of 120 and 180 ms give 300 000 000 / 2 / 1 000 000 = 150 ms.
        val r = Fenetre(
            images, octetsImages,
            ecritureMaxNs / 1_000_000,
            retours,
            if (retours > 0) retourSommeNs / retours / 1_000_000 else 0,
            retourMaxNs / 1_000_000,
            pings,
            if (pings > 0) pingSommeNs / pings / 1_000_000 else 0,
            pingMaxNs / 1_000_000,
            pingsEnRetard,
            (dernierDemande - dernierAcquitte).coerceAtLeast(0),
        )
        // Only per-window counters reset; ping counters, histories and finEcriture carry over, so
        // sansReponse is the current backlog.
        images = 0
        octetsImages = 0
        ecritureMaxNs = 0
        retours = 0
        retourSommeNs = 0
        retourMaxNs = 0
        pings = 0
        pingSommeNs = 0
        pingMaxNs = 0
        pingsEnRetard = 0
        return r
    }

    private fun bilan(secondes: Double) {
        // Slow when any ping took a second or more, three answers came out of order, six pings are
        // outstanding, or the average image return reached RETOUR_LENT_MS.
        val r = releverEtVider()
        val lente = r.pingMaxMs >= PING_LENT_MS || r.enRetard >= 3 || r.sansReponse >= 6 ||
            (r.retours > 0 && r.retourMoyMs >= RETOUR_LENT_MS)
        if (lente) lentesSession++

        /* Fenêtres sans image et sans lenteur : une seule sur six est écrite. */
        if (r.images == 0 && !lente) {
            // Idle windows are logged one in six, about once a minute; skipped ones drop the TCP
            // baseline so no delta spans the skipped minute, and the radio deltas fall outside
            // their 15 s limit.
            fenetresMuettes++
            if (fenetresMuettes % 6 != 0) {
                segmentsAvant = -1L
                return
            }
        } else {
            fenetresMuettes = 0
        }

        val l = StringBuilder(if (lente) "Liaison LENTE : " else "Liaison : ")
        l.append("%.0f s, %d images".format(Locale.FRANCE, secondes, r.images))
        if (r.images > 0) {
            // Integer kilobytes per image: 30 images totalling 3 000 000 bytes over 10.0 s print
            // 3,0/s and 100 ko.
            l.append(" (%.1f/s, %d ko)".format(Locale.FRANCE, r.images / secondes, r.octets / r.images / 1000))
            if (r.ecritureMaxMs >= 50) l.append(", écriture maxi ${r.ecritureMaxMs} ms")
        }
        if (r.retours > 0) l.append(", retour moto ${r.retourMoyMs} ms (maxi ${r.retourMaxMs})")
        l.append(if (r.pings > 0) ", ping ${r.pingMoyMs} ms (maxi ${r.pingMaxMs})" else ", aucun ping acquitté")
        if (r.enRetard > 0) l.append(", ${r.enRetard} en retard")
        if (r.sansReponse >= 3) l.append(", ${r.sansReponse} sans réponse")
        // TCP and radio return fallback text on failure; Bluetooth is omitted without usable
        // readings, and phone state when its supplier fails or returns null.
        l.append(" ; ").append(lireTcp())
        l.append(" ; ").append(lireRadio(r.images, r.octets))
        lireBluetooth((secondes * 1000).toLong())?.let { l.append(" ; ").append(it) }
        etatTelephone?.let { obtenu -> runCatching { obtenu() }.getOrNull()?.let { l.append(" ; ").append(it) } }
        Journal.log(l.toString())
    }

    /** Le TCP : retransmissions sur la fenêtre (compteurs globaux) et état du socket vers la moto
     *  (ss -tin : file d'envoi, rto, fenêtre de congestion). Un seul processus shell pour les deux. */
    private fun lireTcp(): String {
        // The host is written into the shell command text, so anything not shaped like a dotted
        // IPv4 address is refused before the command is built.
        if (!ADRESSE.matches(hote)) return "TCP : adresse « $hote » non suivie"
        val sortie = try {
            // One shell reads both the /proc/net/snmp counter line and the ss listing; a failure
            // is reported by exception type.
            ServeurMaison.commande(arrayOf(
                "sh", "-c",
                "grep '^Tcp: [0-9]' /proc/net/snmp; ss -tin 2>/dev/null | grep -A1 -F '$hote'",
            ))
        } catch (e: Exception) {
            return "TCP : illisible (${e.javaClass.simpleName})"
        }
        val lignes = sortie.lines()
        val l = mutableListOf<String>()

        // Fields 11 and 12 of the Tcp value line are read as sent and retransmitted segments;
        // deltas use the previous logged window, and the first reading only sets the baseline.
        lignes.firstOrNull { it.startsWith("Tcp:") }?.trim()
            ?.split(Regex("\\s+"))?.let { c ->
                val out = c.getOrNull(11)?.toLongOrNull()
                val re = c.getOrNull(12)?.toLongOrNull()
                if (out != null && re != null) {
                    if (segmentsAvant >= 0L) {
                        l.add("${re - retransmisAvant} segments retransmis sur ${out - segmentsAvant}")
                    }
                    segmentsAvant = out; retransmisAvant = re
                }
            }

        val cible = "$hote:$port"
        /* ss affiche l'adresse distante entre crochets ou sous forme IPv6 (::ffff:), ou telle quelle. */
        // ss prints each socket's rto, cwnd and ssthresh on the indented line after it, so each
        // line is read together with the next.
        lignes.map { it.trim().split(Regex("\\s+")) }.zipWithNext { socket, infos -> socket + infos }
            .firstOrNull {
                // Column 4 is the peer address, compared with host:port after removing brackets
                // and the IPv4-mapped prefix.
                it.getOrNull(4)?.replace("[", "")?.replace("]", "")?.removePrefix("::ffff:") == cible
            }
            ?.let { ss ->
                ss.getOrNull(2)?.toLongOrNull()?.let { l.add("file $it o") }
                listOf("rto", "cwnd", "ssthresh").forEach { k ->
                    ss.firstOrNull { it.startsWith("$k:") }?.replace(":", " ")?.let(l::add)
                }
            }

        return if (l.isEmpty()) "TCP : rien de lisible" else "TCP : " + l.joinToString(", ")
    }

    /** Les radios depuis le dernier bilan : écarts des temps cumulés (ms) du Wi-Fi,
     *  débit à l'émission quand il y a eu du trafic, et réseaux voisins. */
    private fun lireRadio(images: Int, octets: Long): String {
        fun Map<String, Long>.ecart(avant: Map<String, Long>, cle: String) =
            (this[cle] ?: 0L) - (avant[cle] ?: 0L)

        val brut = try {
            // Without services (including during the one-minute retry delay) a fixed text is
            // returned.
            val services = prendreServices() ?: return "radio : services absents"
            services.radio(frequence?.runCatching { invoke() }?.getOrNull() ?: 0)
        } catch (e: Exception) {
            return "radio : illisible (${e.javaClass.simpleName})"
        }
        val v = lire(brut)
        val seq = mutableListOf<String>()

        val precedent = radioAvant
        // The new reading becomes the baseline even when no delta is printed.
        radioAvant = v
        val maintenant = v["horloge_ms"]
        if (maintenant == null) {
            /* Pas d'horloge dans le relevé : on garde ce qui a été lu. */
            seq.add(brut.substringBefore(" reseaux=").ifBlank { "temps illisibles" })
        } else if (precedent != null) {
            // Deltas need readings whose own clocks are 5 to 15 s apart: a 10 s window qualifies,
            // a pair spanning skipped idle windows does not.
            val ecart = maintenant - (precedent["horloge_ms"] ?: 0L)
            /* Les écarts ne sont donnés que sur un intervalle proche de celui d'un bilan. */
            if (ecart in 5000..15000) {
                val emission = v.ecart(precedent, "tx_ms")
                var txt = "émission $emission ms, " +
                    "réception ${v.ecart(precedent, "rx_ms")} ms, " +
                    "scan ${v.ecart(precedent, "scan_ms")} ms"
                if ("repos_ms" in v && "repos_ms" in precedent) {
                    // Doze is what remains after transmit, receive and idle, floored at 0: 10 000
                    // ms with 1 200 tx, 800 rx and 6 000 idle leaves 2 000 ms.
                    val veille = (ecart - emission - v.ecart(precedent, "rx_ms") - v.ecart(precedent, "repos_ms")).coerceAtLeast(0)
                    txt += ", veille $veille ms"
                }
                /* Sur un intervalle qui a réellement transmis : le débit effectif à l'émission. */
                if (images >= 10 && emission >= 50) {
                    // Bytes to bits over transmit time: 1 250 000 bytes in 1 000 ms give 10 000
                    // 000 / 1 000 000 = 10,0 Mbit/s; requires ten images and 50 ms of transmit.
                    txt += " (%.1f Mbit/s à l'émission)".format(Locale.FRANCE, octets * 8.0 / (emission * 1000.0))
                }
                seq.add(txt)
            }
        }

        /* Les voisins du canal quand ils sont connus, sinon tous les réseaux vus. */
        v["reseaux"]?.let { nb ->
            val sujet = if ("voisins" in v) {
                "${v["voisins"]} voisins sur le canal"
            } else {
                "$nb réseaux vus"
            }
            seq.add(sujet + (v["voisin_fort"]?.let { dbm -> " (le plus fort $dbm dBm)" } ?: "") +
                (v["scan_age_s"]?.let { s -> ", scan vieux de $s s" } ?: ""))
        }
        return if (seq.isEmpty()) "radio : premier relevé" else "radio : " + seq.joinToString(" ; ")
    }

    /** Temps Bluetooth sur la fenêtre du bilan, d'après les relevés rapides. */
    private fun lireBluetooth(fenetreMs: Long): String? {
        fun Releve.ecart(autre: Releve, cle: String) = (v[cle] ?: 0L) - (autre.v[cle] ?: 0L)

        // Uses the per-second buffer: the span starts at the oldest reading within fenetreMs plus
        // 500 ms of the newest, e.g. at or after t - 10 500 for a 10 s window.
        val dernierReleve = releves.lastOrNull() ?: return null
        /* Le plus ancien relevé de la fenêtre, avec une demi-seconde de marge. */
        val laPlusAncienne = releves.firstOrNull { it.heureMs >= dernierReleve.heureMs - fenetreMs - 500 } ?: return null
        // Needs two distinct readings both carrying the Bluetooth transmit counter; a missing
        // receive counter counts as 0.
        if (laPlusAncienne == dernierReleve || "bt_tx_ms" !in dernierReleve.v || "bt_tx_ms" !in laPlusAncienne.v) return null
        return "Bluetooth : émission ${dernierReleve.ecart(laPlusAncienne, "bt_tx_ms")} ms, " +
            "réception ${dernierReleve.ecart(laPlusAncienne, "bt_rx_ms")} ms"
    }

    /**
     * Words without '=', with an empty key or a non-numeric value are skipped, and a repeated key
     * keeps its last value: "tx_ms=120 reseaux=7 etat=ok" gives tx_ms 120 and reseaux 7.
     */
    private fun lire(brut: String): Map<String, Long> {
        val v = HashMap<String, Long>()
        for (mot in brut.split(' ')) {
            val i = mot.indexOf('=')
            if (i > 0) mot.substring(i + 1).toLongOrNull()?.let { v[mot.substring(0, i)] = it }
        }
        return v
    }

    /** Le relevé rapide de chaque seconde, gardé dans un tampon. */
    private fun releverInstantane() {
        val brut = try {
            // Unavailable services, a failing call or a reading without numbers leave a gap in the
            // buffer.
            val services = prendreServices() ?: return
            services.instantane(interfaceReseau?.runCatching { invoke() }?.getOrNull() ?: "")
        } catch (e: Exception) {
            return
        }
        val v = lire(brut)
        if (v.isEmpty()) return
        // Wall-clock stamps make readings comparable with pause times.
        releves.addLast(Releve(System.currentTimeMillis(), v))
        while (releves.size > RELEVES_GARDES) releves.removeFirst()
    }

    /** Écrit les pauses en attente dès que deux relevés ont suivi leur fin, ou 5 s après ;
     *  avec [tout], les écrit toutes sans attendre. */
    private fun ecrirePauses(tout: Boolean) {
        while (true) {
            // Only queue access is locked; the reading buffer is read without it since only this
            // thread uses it.
            val p = synchronized(this) { pauses.firstOrNull() } ?: return
            // The oldest pause waits for two readings after its end or five seconds, so its detail
            // includes what followed; pauses behind it wait too, keeping log order.
            if (!tout && releves.count { it.heureMs > p.finMs } < 2 &&
                System.currentTimeMillis() - p.finMs < 5000L) return
            synchronized(this) {
                // Marking it under the lock stops pingAcquitte from extending it; later late
                // answers open a new pause.
                pauses.removeFirst()
                p.ecrite = true
            }
            ecrirePause(p)
        }
    }

    /**
     * Une pause dans le journal : sa durée, ce que faisaient la moto (silence), les écritures
     * et les pings pendant ce temps, puis, seconde par seconde, les relevés qui l'entourent.
     */
    private fun ecrirePause(p: Pause) {
        // A key missing on either side yields null, so a line can say a counter was not read.
        fun Releve.ecart(autre: Releve, cle: String): Long? {
            val x = autre.v[cle]
            val y = v[cle]
            return if (x != null && y != null) y - x else null
        }

        // Counts every logged pause, detailed or not.
        pausesSession++
        val heure = SimpleDateFormat("HH:mm:ss.SSS", Locale.FRANCE)
        val l = StringBuilder(
            "Liaison PAUSE : réponses de ping en retard pendant " +
            "%.1f s (de %s à %s), la plus lente %.1f s, jusqu'à %d ping%s en attente, %d paquet%s d'un coup à la reprise".format(
                Locale.FRANCE, (p.finMs - p.debutMs).toDouble() / 1000, heure.format(Date(p.debutMs)),
                heure.format(Date(p.finMs)), p.attenteMaxMs / 1000.0, p.enAttente,
                if (p.enAttente > 1) "s" else "", p.rafale, if (p.rafale > 1) "s" else ""))
        // Events are stamped when they end, hence the slack after the pause end: 1 s for blocked
        // writes, 500 ms for late requests, 100 ms for silences.
        val ecritureBloquee = synchronized(this) {
            ecrituresLongues.filter { it.heureMs in p.debutMs..(p.finMs + 1000) }.maxOfOrNull { it.dureeMs }
        }
        val pingTardif = synchronized(this) {
            pingsTardifs.filter { it.heureMs in p.debutMs..(p.finMs + 500) }.maxOfOrNull { it.dureeMs }
        }
        val silenceMax = synchronized(this) {
            silences.filter { it.heureMs in p.debutMs..(p.finMs + 100) }.maxOfOrNull { it.dureeMs }
        }
        // Silent when the longest silence covers at least 70 % of the slowest wait: with 2 000 ms,
        // 1 400 ms qualifies (14 000 >= 14 000), 1 300 ms does not.
        if (silenceMax != null && silenceMax * 10 >= p.attenteMaxMs * 7) {
            l.append(", la moto muette jusqu'à %.1f s d'affilée".format(
                Locale.FRANCE, silenceMax / 1000.0))
        } else {
            l.append(", la moto parlait encore (plus long silence ${silenceMax ?: 0} ms)")
        }
        if (ecritureBloquee != null) {
            l.append(", écriture bloquée $ecritureBloquee ms (file d'envoi pleine)")
        } else {
            l.append(", écritures parties sans attendre")
        }
        if (pingTardif != null) {
            l.append(", un ping parti $pingTardif ms après le précédent au lieu de 500 (téléphone occupé)")
        }
        Journal.log(l.toString())
        // Past PAUSES_DETAILLEES only the summary is written, with one notice at the first pause
        // skipped.
        if (pausesSession > PAUSES_DETAILLEES) {
            if (pausesSession == PAUSES_DETAILLEES + 1) Journal.log(
                "Liaison PAUSE : plus de $PAUSES_DETAILLEES pauses dans cette session, les suivantes sans le détail seconde par seconde")
            return
        }

        // Readings within MARGE_MS on each side; each adjacent pair becomes one line, so two are
        // needed.
        val autour = releves.filter {
            it.heureMs >= p.debutMs - MARGE_MS && it.heureMs <= p.finMs + MARGE_MS
        }

        if (autour.size < 2) {
            Journal.log("Liaison PAUSE   (pas de relevé rapide autour de cette pause)")
            return
        }
        val court = SimpleDateFormat("HH:mm:ss.S", Locale.FRANCE)
        for (i in 1 until autour.size) {
            val a = autour[i - 1]
            val b = autour[i]
            // An interval ending by the start is before, one starting at or after the end is
            // after, any overlap is during.
            val quand = when {
                b.heureMs <= p.debutMs -> "avant  "
                a.heureMs >= p.finMs -> "après  "
                else -> "PENDANT"
            }
            l.setLength(0)
            l.append("Liaison PAUSE   $quand ${court.format(Date(a.heureMs))} → ${court.format(Date(b.heureMs))}")
            val tranche = b.ecart(a, "horloge_ms")
            val emission = b.ecart(a, "tx_ms")
            val reception = b.ecart(a, "rx_ms")
            if (tranche != null && emission != null && reception != null) {
                l.append(" : Wi-Fi émission $emission ms, réception $reception ms")
                /* La veille est le reste de la tranche, hors émission, réception et repos. */
                b.ecart(a, "repos_ms")?.let { repos ->
                    l.append(", repos $repos ms, veille ${(tranche - emission - reception - repos).coerceAtLeast(0L)} ms")
                }
                b.ecart(a, "scan_ms")?.takeIf { it > 0 }?.let { l.append(", scan $it ms") }
            } else {
                l.append(" : Wi-Fi non relevé")
            }
            val btEm = b.ecart(a, "bt_tx_ms")
            val btRx = b.ecart(a, "bt_rx_ms")
            l.append(if (btEm != null && btRx != null)
                " ; Bluetooth émission $btEm ms, réception $btRx ms" else " ; Bluetooth non relevé")
            val recus = b.ecart(a, "if_rx_p")
            val emis = b.ecart(a, "if_tx_p")
            if (recus != null && emis != null) {
                l.append(" ; interface $recus paquets reçus, $emis émis")
                // Errors and drops sum both directions, missing counters as 0, shown only when
                // positive.
                val erreurs = (b.ecart(a, "if_rx_err") ?: 0L) + (b.ecart(a, "if_tx_err") ?: 0L)
                val ecartes = (b.ecart(a, "if_rx_perdus") ?: 0L) + (b.ecart(a, "if_tx_perdus") ?: 0L)
                if (erreurs > 0) l.append(", $erreurs en erreur")
                if (ecartes > 0) l.append(", $ecartes écartés")
            }
            Journal.log(l.toString())
        }
    }

    /** En fin de session lente ou coupée : les dumpsys des radios gardés dans un dossier daté,
     *  dont seuls les plus récents restent. */
    private fun garderEtatDesRadios() {
        // Without a capture folder nothing is kept; the session counts are passed to the
        // background thread for its log line.
        val racine = dossierCaptures ?: return
        val nPauses = pausesSession
        val nLentes = lentesSession
        Thread({
            try {
                val dossier = File(racine, PREFIXE_DOSSIER +
                    SimpleDateFormat("yyyyMMdd-HHmmss", Locale.FRANCE).format(Date()))
                dossier.mkdirs()
                val nom = dossier.name
                Journal.log("Liaison : $nPauses pause(s) et $nLentes fenêtre(s) lente(s) dans la session, état des radios gardé dans $nom")
                for ((service, fichier) in listOf(
                        "bluetooth_manager" to "bluetooth.txt",
                        "telephony.registry" to "telephonie.txt",
                        "wifip2p" to "wifi-direct.txt",
                        "wifi" to "wifi.txt")) {
                    try {
                        val taille = ServeurMaison.commandeVers(
                            arrayOf("dumpsys", "-t", "10", service), File(dossier, fichier))
                        Journal.log("Liaison : $fichier ${taille / 1024} Ko")
                    } catch (e: Exception) {
                        Journal.erreur("Liaison : $fichier", e)
                    }
                }

                val anciens = racine.listFiles { f -> f.isDirectory && f.name.startsWith(PREFIXE_DOSSIER) }
                    ?.sortedBy { it.name } ?: emptyList()
                // Timestamped names sort chronologically, so the newest DOSSIERS_GARDES folders,
                // including this one, are kept.
                for (vieux in anciens.dropLast(DOSSIERS_GARDES)) vieux.deleteRecursively()
            } catch (e: Exception) {
                Journal.erreur("Liaison : état des radios", e)
            }
        }, "liaison-etat").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /** Les services sont rendus à l'arrêt du fil. */
    private fun prendreServices(): IServeur? {
        // A held handle is reused while its binder is alive.
        services?.takeIf { it.asBinder().isBinderAlive }?.let { return it }
        /* Pas plus d'une demande par minute. */
        val maintenant = System.nanoTime()
        // Requests are at least 60 s apart whether or not the last succeeded; a failure stores
        // null and readings are skipped until the next attempt.
        if (servicesDemandes != 0L && maintenant - servicesDemandes < 60_000_000_000L) return null
        servicesDemandes = maintenant
        services = runCatching { ServeurMaison.services(USAGER) }.getOrNull()
        return services
    }

    /**
     * Wall-clock span from the first late ping's send to the latest late answer, with the largest
     * backlog and wait. rafale counts frames arriving within 100 ms of the latest late answer;
     * ecrite marks a pause taken for logging.
     */
    private class Pause(val debutMs: Long, var finMs: Long, var enAttente: Int, var attenteMaxMs: Long) {
        var ecrite = false
        var rafale = 1
    }

    private class Fenetre(
        val images: Int, val octets: Long, val ecritureMaxMs: Long,
        val retours: Int, val retourMoyMs: Long, val retourMaxMs: Long,
        val pings: Int, val pingMoyMs: Long, val pingMaxMs: Long,
        val enRetard: Int, val sansReponse: Int,
    )

    private class Fait(val heureMs: Long, val dureeMs: Long)

    private class Releve(val heureMs: Long, val v: Map<String, Long>)

    private companion object {
        const val PING_TARDIF_NS = 1_000_000_000L
        const val MARGE_MS = 3_500L
        const val RELEVE_NS = 1_000_000_000L
        const val RELEVES_GARDES = 90
        const val PAUSES_EN_ATTENTE = 64
        const val RELEVES_PAR_FENETRE = 10
        const val ECRITURE_LONGUE_NS = 300_000_000L
        const val SILENCE_NS = 300_000_000L
        const val RAFALE_NS = 100_000_000L
        const val FAITS_GARDES = 64
        const val PAUSE_NS = 1_000_000_000L
        const val RETOUR_LENT_MS = 400L
        const val PAUSES_DETAILLEES = 40
        const val PING_LENT_MS = 1_000L
        const val DOSSIERS_GARDES = 6
        const val PREFIXE_DOSSIER = "liaison-"
        /**
         * Ring size for ping send times; answers 256 or more behind the latest request are
         * ignored.
         */
        const val TAILLE_PINGS = 256
        const val USAGER = "liaison"
        /** Forme d'une adresse IPv4 (un contrôle, pas une validation). */
        val ADRESSE = Regex("""[0-9]{1,3}(\.[0-9]{1,3}){3}""")
    }
}
