/*
 * Runs the Classic Bluetooth handshake with the motorcycle as newline-delimited JSON. A reader
 * thread parses each incoming line and hands it to traiter, which advances phase and queues
 * replies. A writer thread drains the sortie queue onto the socket. The sequence is detection,
 * then init, then the Wi-Fi state exchange, then a PIN or access-point credential request, and
 * results are reported through Ecouteur. Delayed retries run on one daemon timer and are skipped
 * once actif is false. demarrer must be called once to start everything, and fermer stops the
 * timer and the socket.
 */
package com.fenmenex.solostrada.bt

import android.bluetooth.BluetoothSocket
import com.fenmenex.solostrada.Journal
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

/**
 * Dialogue initial avec la moto, sur le canal Classic.
 *
 * Il suit la séquence : détection (`phoneDetectRequest` ->
 * `iviDetectResponse`), puis initialisation (`phoneInitRequest` ->
 * `iviInitResponse`), puis la demande d'état Wi-Fi et l'échange de PIN P2P.
 *
 * Quand la moto propose son point d'accès (au lieu de P2P), il demande
 * `phoneWlanAPConnectionRequest` pour lire le SSID et le mot de passe, et ne
 * demande P2P/PIN en sonde qu'après 3 refus.
 */
class BtDialogue(
    private val socket: BluetoothSocket,
    private val ecouteur: Ecouteur,
    private val phoneOs: String = "Android",
) {
    /**
     * Moves from DETECTION to INIT on the detect response, then to INITIALISE on the init
     * response, and to FERME only through fermer.
     */
    enum class Phase { DETECTION, INIT, INITIALISE, FERME }

    /**
     * Callbacks run on the reader thread, except surWifiMotoMuet, which runs on the timer thread.
     * Only surPinP2P, surPointAcces and surFinDialogue have no default body.
     */
    interface Ecouteur {
        fun surMotoInitialisee(connexion: String, auth: String) {}
        fun surPinP2P(nomAppareil: String, bande: String, pin: String)
        fun surPointAcces(ssid: String, bande: String, motDePasse: String)
        fun surApRefuse() {}
        fun surWifiMotoPret(connexion: String) {}
        /**
         * tentative is relancesWifi after its increment, so the first silent check reports 1.
         */
        fun surWifiMotoMuet(tentative: Int) {}
        fun surFinDialogue()
    }

    /**
     * Volatile because the reader thread and fermer write it, and the timer thread reads it in
     * verifierWifi.
     */
    @Volatile
    var phase: Phase = Phase.DETECTION
        private set
    /**
     * Filled from the init response payload; optString yields an empty string when customerID is
     * absent.
     */
    var customerId: String? = null
        private set

    /**
     * Compared with the detect response id, but a mismatch is only logged.
     */
    private var idDetection: String? = null
    private var idInit: String? = null
    /**
     * Last phone Wi-Fi state, starting at READY. It is sent in every phoneWlanStateNotification
     * and phoneWlanStateResponse.
     */
    private var etatWlanTel = "READY"

    /**
     * Unbounded queue, so envoyer never blocks the reader or timer thread that calls it.
     */
    private val sortie = LinkedBlockingQueue<String>()
    /** Le fil d'écriture, réveillé par fermer quand il attend la file. */
    @Volatile private var ecriture: Thread? = null
    @Volatile private var actif = true

    /**
     * Stays P2P until the init response. Only the value AP selects the access-point branch.
     */
    private var connexionMoto = "P2P"
    /**
     * Lets only the first READY or CONNECTED state trigger a PIN or access-point request. Only
     * redemanderWifi clears it.
     */
    private var pinDemande = false

    // Wi-Fi de la moto signalé prêt (READY ou CONNECTED), et nombre de
    // vérifications faites sans réponse.
    @Volatile private var wifiPret = false
    /**
     * Never reset within one dialogue, which is why a resent init does not start a second check
     * chain.
     */
    private var relancesWifi = 0

    // Demande de point d'accès en cours et nombre de tentatives.
    private var apDemandeId: String? = null
    /**
     * Counts access-point requests so the error handler can pick the next delay.
     */
    private var apTentatives = 0

    /**
     * Daemon timer, so it does not keep the process alive. Its single thread runs the delayed
     * actions one after another.
     */
    private val minuterie = Timer("bt-ap", true)

    /** Exécute une action après un délai, sauf si le dialogue a été fermé entre-temps. */
    private fun plusTard(ms: Long, action: () -> Unit) {
        // actif is tested here to avoid scheduling, and again when the task runs, because fermer
        // may happen during the delay.
        if (!actif) return
        try {
            minuterie.schedule(object : TimerTask() {
                override fun run() {
                    if (actif) action()
                }
            }, ms)
        } catch (_: IllegalStateException) {
            // timer déjà annulé (fermeture en cours) : rien à faire
        }
    }

    /** Vérifie, un peu après l'initialisation, que le Wi-Fi de la moto est prêt. */
    private fun verifierWifi() {
        // The check chain ends once the Wi-Fi is ready, the dialogue is closed, the phase is not
        // INITIALISE, or the link is not P2P.
        if (!actif || wifiPret || phase != Phase.INITIALISE) return
        if (connexionMoto != "P2P") return
        // Example: the check at 8 s makes this 1 and resends the state. At 20 s it is 2 and
        // resends again. At 32 s it is 3 and resends init. At 44 s it is 4 and closes the link if
        // fermeturesForcees is below 3.
        relancesWifi++
        ecouteur.surWifiMotoMuet(relancesWifi)
        if (relancesWifi <= 2) {
            // On redonne d'abord notre état Wi-Fi, puis on redemande celui de la moto.
            Journal.log("BT : Wi-Fi de la moto toujours pas prêt, état redemandé ($relancesWifi)")
            envoyer(message("phoneWlanStateNotification", JSONObject().put("phoneWlanState", etatWlanTel)))
            envoyer(message("phoneWlanStateRequest"))
            plusTard(RELANCE_WIFI_MS) { verifierWifi() }
        } else if (relancesWifi == 3) {
            // Troisième vérification : on renvoie toute l'initialisation avec un
            // identifiant neuf.
            Journal.log("BT : Wi-Fi de la moto toujours pas prêt, initialisation renvoyée")
            idInit = UUID.randomUUID().toString()
            envoyer(
                message(
                    "phoneInitRequest",
                    JSONObject()
                        .put("regionCode", "fr")
                        .put("version", 3)
                        .put("phoneOS", phoneOs),
                    idInit!!,
                ),
            )
            plusTard(RELANCE_WIFI_MS) { verifierWifi() }
        } else if (fermeturesForcees < MAX_FERMETURES) {
            // Au-delà, on referme la liaison pour que la moto recommence, un
            // nombre limité de fois.
            fermeturesForcees++
            Journal.log(
                "BT : Wi-Fi de la moto toujours pas prêt, liaison refermée pour qu'elle "
                    + "recommence ($fermeturesForcees/$MAX_FERMETURES)",
            )
            // Closing the socket ends the reader loop, which then calls surFinDialogue. The
            // counter lives in the companion, so it carries into the next BtDialogue.
            fermer()
        } else {
            // No plusTard is scheduled here, so the checks stop for this dialogue.
            Journal.log(
                "BT : Wi-Fi de la moto toujours pas prêt après $MAX_FERMETURES reprises "
                    + "de la liaison, on attend",
            )
        }
    }

    /** Mémorise l'état Wi-Fi du téléphone et le signale à la moto une fois initialisée. */
    fun notifierEtatWlan(etat: String) {
        // Stored even before init, so the notification sent after iviInitResponse carries the
        // latest state.
        etatWlanTel = etat
        if (phase == Phase.INITIALISE) {
            envoyer(message("phoneWlanStateNotification", JSONObject().put("phoneWlanState", etat)))
        }
    }

    /**
     * Redonne notre état Wi-Fi ("READY") et redemande celui de la moto, en P2P
     * une fois la moto initialisée. Renvoie false sinon.
     */
    fun redemanderWifi(): Boolean {
        if (!actif || phase != Phase.INITIALISE) return false
        if (connexionMoto != "P2P") return false
        // Cleared so that the next READY or CONNECTED reply sends a fresh PIN request.
        pinDemande = false
        notifierEtatWlan("READY")
        envoyer(message("phoneWlanStateRequest"))
        return true
    }

    // Demande à la moto le SSID et le mot de passe de son point d'accès.
    private fun demanderPointAcces() {
        // Incremented before sending, so the error handler sees 1 for the first request.
        apTentatives++
        apDemandeId = UUID.randomUUID().toString()
        Journal.log("BT : demande du point d'accès, tentative $apTentatives")
        // The id is kept so that an iviErrorNotification carrying it is treated as a refusal of
        // this request.
        envoyer(message("phoneWlanAPConnectionRequest", id = apDemandeId!!))
    }

    fun fermer() {
        // Returns at once on repeat calls. It is reached from the reader's end, from verifierWifi,
        // and from outside callers.
        if (!actif) return
        actif = false
        phase = Phase.FERME
        // Drops pending tasks. A later plusTard either sees actif false or catches
        // IllegalStateException.
        minuterie.cancel()
        try {
            socket.close()
        } catch (_: IOException) {
        }
        ecriture?.interrupt()
    }

    fun demarrer() {
        // Both threads start before the first message is queued; the writer takes it from sortie.
        Thread({ boucleLecture() }, "bt-lecture").start()
        ecriture = Thread({ boucleEcriture() }, "bt-ecriture").also { it.start() }
        idDetection = UUID.randomUUID().toString()
        // Built without message(): version is the string "3" and there is no payload, unlike the
        // later requests.
        envoyer(JSONObject().put("version", "3").put("id", idDetection).put("type", "phoneDetectRequest"))
    }

    /**
     * A fresh UUID is the default id. Callers pass one when a reply must be matched to it or must
     * echo a request.
     */
    private fun message(type: String, payload: JSONObject = JSONObject(), id: String = UUID.randomUUID().toString()): JSONObject =
        JSONObject().put("id", id).put("type", type).put("payload", payload)

    private fun envoyer(json: JSONObject) {
        val m = json.toString()
        Journal.log("BT → $m")
        // Logged when queued, not when written to the socket.
        sortie.offer(m)
    }

    /** Fil d'écriture BT : un message JSON par ligne. */
    private fun boucleEcriture() {
        try {
            // Flushed after every line, so each message leaves at once instead of waiting in the
            // buffer.
            val w = BufferedWriter(OutputStreamWriter(socket.outputStream, Charsets.UTF_8))
            while (actif) {
                val m = sortie.take()
                w.write(m)
                w.write("\n")
                w.flush()
            }
        } catch (e: IOException) {
            // After fermer, socket errors are expected, so they are logged only while actif.
            if (actif) Journal.erreur("BT écriture", e)
        } catch (_: InterruptedException) {
        }
    }

    private fun boucleLecture() {
        try {
            val r = BufferedReader(InputStreamReader(socket.inputStream, Charsets.UTF_8))
            while (actif) {
                // readLine returns null at end of stream, which ends the loop like a closed link.
                val ligne = r.readLine() ?: break
                Journal.log("BT ← $ligne")
                // Caught per line, so one unparsable message does not end the dialogue.
                try {
                    traiter(JSONObject(ligne))
                } catch (e: Exception) {
                    Journal.erreur("BT message illisible", e)
                }
            }
        } catch (e: IOException) {
            if (actif) Journal.erreur("BT lecture", e)
        }
        Journal.log("BT : dialogue terminé")
        // Reached however the loop ended, so listeners always get surFinDialogue once the reader
        // stops.
        fermer()
        ecouteur.surFinDialogue()
    }

    private fun traiter(m: JSONObject) {
        val type = m.optString("type")
        val id = m.optString("id")
        // A missing payload becomes an empty object, so the optString lookups below yield empty
        // strings instead of failing.
        val p = m.optJSONObject("payload") ?: JSONObject()
        when (type) {
            "iviDetectResponse" -> {
                // The handshake continues even when the id does not match.
                if (id != idDetection) Journal.log("BT : id de détection inattendu (on continue)")
                phase = Phase.INIT
                idInit = UUID.randomUUID().toString()
                envoyer(
                    message(
                        "phoneInitRequest",
                        JSONObject()
                            .put("regionCode", "fr")
                            .put("version", 3)
                            .put("phoneOS", phoneOs),
                        idInit!!,
                    ),
                )
            }

            "iviInitResponse" -> {
                customerId = p.optString("customerID")
                val connexion = p.optString("connectionType") // "P2P" ou "AP"
                val auth = p.optString("authenticationType")
                Journal.log(
                    "BT : moto initialisée, customerID=$customerId, version=${p.opt("version")}, " +
                        "Wi-Fi $connexion/$auth",
                )
                phase = Phase.INITIALISE
                connexionMoto = connexion
                // Only logs; the flow below runs for every connection type.
                if (connexion != "P2P" || auth != "PIN") {
                    // Hors P2P/PIN, on le signale dans le journal.
                    if (connexion == "AP") {
                        Journal.log(
                            "BT : la moto propose son point d'accès ($connexion/$auth) : "
                                + "on lui demandera SSID et mot de passe",
                        )
                    } else {
                        Journal.log(
                            "BT : ATTENTION, le prototype ne gère que P2P/PIN et AP, " +
                                "la moto propose $connexion/$auth",
                        )
                    }
                }
                ecouteur.surMotoInitialisee(connexion, auth)
                // On donne notre état Wi-Fi puis on demande celui de la moto.
                envoyer(message("phoneWlanStateNotification", JSONObject().put("phoneWlanState", etatWlanTel)))
                envoyer(message("phoneWlanStateRequest"))
                // En P2P, on vérifie d'office, après un délai, que le Wi-Fi de la
                // moto est prêt.
                if (connexion == "P2P" && relancesWifi == 0) {
                    plusTard(DELAI_WIFI_MS) { verifierWifi() }
                }
            }

            "iviWlanStateRequest" -> {
                // Reuses the request id so the motorcycle can pair the response with its request.
                envoyer(message("phoneWlanStateResponse", JSONObject().put("phoneWlanState", etatWlanTel), id))
            }

            "iviWlanStateNotification", "iviWlanStateResponse" -> {
                val etat = p.optString("iviWlanState")
                Journal.log("BT : Wi-Fi moto = $etat")
                if (etat == "READY" || etat == "CONNECTED") {
                    if (relancesWifi > 0 && !wifiPret) {
                        Journal.log("BT : Wi-Fi de la moto prêt après $relancesWifi relance(s)")
                    }
                    // wifiPret stays true for the rest of the dialogue. The shared close counter
                    // is reset, so later dialogues get all three forced closes again.
                    wifiPret = true
                    fermeturesForcees = 0
                }
                if (etat != "READY" && etat != "CONNECTED") return
                // Repeated READY notifications therefore send no duplicate PIN or access-point
                // request.
                if (pinDemande) return
                pinDemande = true
                when (connexionMoto) {
                    "AP" -> {
                        // Point d'accès : on le demandera après un court délai.
                        ecouteur.surWifiMotoPret(connexionMoto)
                        // The first access-point request waits 2 s and is skipped if the dialogue
                        // closes first.
                        plusTard(2_000L) { demanderPointAcces() }
                    }
                    else -> {
                        // P2P : on demande le PIN.
                        envoyer(message("phoneWlanP2PPinConnectionRequest"))
                    }
                }
            }

            "iviWlanP2PPinConnectionResponse" -> {
                val nom = p.optString("deviceName")
                val bande = p.optString("frequencyBand")
                val pin = p.optString("pin")
                Journal.log("BT : P2P PIN reçu, appareil=« $nom », bande=$bande, pin=$pin")
                // Values may be empty strings when fields are missing from the payload.
                ecouteur.surPinP2P(nom, bande, pin)
            }

            "iviWlanAPConnectionResponse" -> {
                val ssid = p.optString("ssid")
                val bande = p.optString("frequencyBand")
                val mdp = p.optString("password")
                Journal.log("BT : point d'accès reçu, SSID=« $ssid », bande=$bande, mot de passe=« $mdp »")
                ecouteur.surPointAcces(ssid, bande, mdp)
            }

            "iviErrorNotification" -> {
                val erreur = p.optString("iviError")
                Journal.log("BT : erreur moto $erreur")
                // Erreur avant que le Wi-Fi soit prêt : on redemande l'état de la
                // moto deux secondes plus tard.
                if (connexionMoto == "P2P" && phase == Phase.INITIALISE && !wifiPret && id != apDemandeId) {
                    // Errors that answer the access-point request are excluded above. wifiPret is
                    // checked again here because a state reply may arrive within the 2 s.
                    plusTard(2_000L) {
                        if (!wifiPret) {
                            Journal.log("BT : erreur $erreur avant le Wi-Fi, état redemandé")
                            envoyer(message("phoneWlanStateRequest"))
                        }
                    }
                }
                if (id == apDemandeId && connexionMoto == "AP") {
                    // Example: the first refusal sees 1 and retries after 5 s, making it 2. The
                    // next refusal waits 15 s, making it 3. The third refusal calls surApRefuse
                    // and sends a PIN request instead, and no further access-point request
                    // follows.
                    when (apTentatives) {
                        1 -> {
                            Journal.log("BT : point d'accès refusé ($erreur), on redemande dans 5 s")
                            plusTard(5_000L) { demanderPointAcces() }
                        }
                        2 -> {
                            Journal.log("BT : point d'accès refusé ($erreur), on redemande dans 15 s")
                            plusTard(15_000L) { demanderPointAcces() }
                        }
                        else -> {
                            Journal.log("BT : la moto refuse son point d'accès à chaque fois ($erreur) ; sonde : demande P2P/PIN malgré le mode AP")
                            ecouteur.surApRefuse()
                            envoyer(message("phoneWlanP2PPinConnectionRequest"))
                        }
                    }
                }
            }

            "iviWlanP2PPbcConnectionResponse" -> {
                // Logged only; no reply is sent.
                Journal.log("BT : réponse Wi-Fi d'un type non géré par le prototype : $type")
            }

            "iviUnknownTypeNotification" -> {
                // The motorcycle did not recognise one of our types; nothing is resent.
                Journal.log("BT : la moto ne connaît pas le type ${p.optString("unknownType")}")
            }

            else -> {
                Journal.log("BT : type inconnu « $type »")
                // Tells the motorcycle that the type was not understood, echoing its name.
                envoyer(message("phoneUnknownTypeNotification", JSONObject().put("unknownType", type)))
            }
        }
    }

    /**
     * The constants set the check timing. fermeturesForcees is shared by all instances and is
     * Volatile because the timer thread reads and writes it.
     */
    companion object {
        /** Délai avant la première vérification du Wi-Fi de la moto. */
        const val DELAI_WIFI_MS = 8_000L

        /** Délai entre deux vérifications du Wi-Fi de la moto. */
        const val RELANCE_WIFI_MS = 12_000L

        /**
         * Nombre maximal de fermetures forcées de la liaison pour relancer le
         * Wi-Fi de la moto.
         */
        const val MAX_FERMETURES = 3

        // Partagé entre les dialogues ; remis à zéro quand le Wi-Fi de la moto
        // est prêt.
        @Volatile
        private var fermeturesForcees = 0
    }
}
