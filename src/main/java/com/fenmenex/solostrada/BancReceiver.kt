/*
 * Routes test broadcasts by action. Some are forwarded to ProtoService as intents with their own
 * action string, and others call a module directly. Any extra missing from the broadcast is
 * replaced by a fixed default. Every received intent, matched or not, is logged at the end.
 */
package com.fenmenex.solostrada

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenmenex.solostrada.audio.AudioBt
import com.fenmenex.solostrada.audio.GardeVolumes
import com.fenmenex.solostrada.audio.SondeGel
import com.fenmenex.solostrada.lanceur.Reglages
import com.fenmenex.solostrada.maj.MiseAJour
import com.fenmenex.solostrada.maj.Usage
import com.fenmenex.solostrada.serveur.AdbMaison
import com.fenmenex.solostrada.serveur.BancServeur
import com.fenmenex.solostrada.serveur.ReveilWifi
import com.fenmenex.solostrada.serveur.ScansBluetooth
import com.fenmenex.solostrada.sources.ArbreMedia
import com.fenmenex.solostrada.sources.Guidage
import com.fenmenex.solostrada.sources.SourceGuidage
import com.fenmenex.solostrada.sources.SourceMessages
import com.fenmenex.solostrada.sources.SourceRappel
import com.fenmenex.solostrada.sources.SuiviBatterie

/**
 * Banc d'essai : chaque action reçue est transmise au service ou au module concerné,
 * puis notée au journal.
 */
class BancReceiver : BroadcastReceiver() {

    /**
     * Each constant is the full action string a sender must put in its broadcast. onReceive
     * matches on exact equality, so any other action only reaches the log line.
     */
    companion object {
        const val ACTION_DEMARRER = "com.fenmenex.solostrada.BANC_DEMARRER"   // lancer l'écoute
        const val ACTION_ARRET = "com.fenmenex.solostrada.BANC_ARRET"
        const val ACTION_MESSAGE = "com.fenmenex.solostrada.BANC_MESSAGE"     // simuler un message
        const val ACTION_RAPPEL = "com.fenmenex.solostrada.BANC_RAPPEL"       // simuler un rappel
        const val ACTION_CARTE = "com.fenmenex.solostrada.BANC_CARTE"         // reconstruire la carte
        const val ACTION_BATTERIE = "com.fenmenex.solostrada.BANC_BATTERIE"   // le suivi de batterie
        const val ACTION_METEO = "com.fenmenex.solostrada.BANC_METEO"         // simuler la météo
        const val ACTION_MUSIQUE = "com.fenmenex.solostrada.BANC_MUSIQUE"     // la musique d'une appli
        const val ACTION_REJUMELAGE = "com.fenmenex.solostrada.BANC_REJUMELAGE" // le jumelage Wi-Fi
        const val ACTION_USAGE = "com.fenmenex.solostrada.BANC_USAGE"         // la sonde d'usages
        const val ACTION_MAJ = "com.fenmenex.solostrada.BANC_MAJ"             // vérifier la mise à jour maintenant
        const val ACTION_ASSISTANT = "com.fenmenex.solostrada.BANC_ASSISTANT"   // l'assistant vocal
        const val ACTION_SON = "com.fenmenex.solostrada.BANC_SON"               // le profil audio Bluetooth
        const val ACTION_VOLUMES = "com.fenmenex.solostrada.BANC_VOLUMES"       // les trois curseurs de volume
        const val ACTION_LENTEUR = "com.fenmenex.solostrada.BANC_LENTEUR"       // la sonde de lenteur
        const val ACTION_SERVEUR = "com.fenmenex.solostrada.BANC_SERVEUR"       // essayer le serveur ou le sommeil Google
        const val ACTION_GEL = "com.fenmenex.solostrada.BANC_GEL"               // la sonde de gel
        const val ACTION_TCP = "com.fenmenex.solostrada.BANC_TCP"               // l'ouverture TCP à la demande
        const val ACTION_APPEL = "com.fenmenex.solostrada.BANC_APPEL"           // simuler un appel
        const val ACTION_ARBRE = "com.fenmenex.solostrada.BANC_ARBRE"           // parcourir l'arbre média d'une appli
        const val ACTION_GUIDAGE = "com.fenmenex.solostrada.BANC_GUIDAGE"       // simuler un guidage
        const val ACTION_VIDEO = "com.fenmenex.solostrada.BANC_VIDEO"           // l'enregistrement de l'écran moto
    }

    override fun onReceive(context: Context, intent: Intent) {
        // One explicit intent to ProtoService is built for every broadcast, but only the
        // forwarding branches use it, each setting its own action.
        val svc = Intent(context, ProtoService::class.java)
        when (intent.action) {
            // Starting uses startForegroundService, which obliges the service to go foreground
            // promptly; stopping uses a plain startService.
            ACTION_DEMARRER -> context.startForegroundService(svc.setAction("com.fenmenex.solostrada.DEMARRER"))
            ACTION_ARRET -> context.startService(svc.setAction("com.fenmenex.solostrada.ARRET"))
            ACTION_MESSAGE -> {
                // Paramètres optionnels (défaut fixe si absent).
                SourceMessages.banc(
                    intent.getStringExtra("de") ?: "Sandrine",
                    intent.getStringExtra("texte") ?: "",
                    intent.getStringExtra("appli") ?: "Banc")
            }
            // plein defaults to false, and the title and text get fixed defaults when absent.
            ACTION_RAPPEL -> SourceRappel.banc(
                context,
                intent.getStringExtra("titre") ?: "Dentiste",
                intent.getStringExtra("texte") ?: "",
                intent.getBooleanExtra("plein", false))
            ACTION_BATTERIE -> {
                // Only the exact value "fin" ends the tracking; any other value, or no extra,
                // shows it.
                if (intent.getStringExtra("etape") == "fin") {
                    SuiviBatterie.fin("banc")
                } else {
                    SuiviBatterie.presente()
                }
            }
            // lat and lon are copied only when present, so the service can tell an absent
            // coordinate from 0. The others are always copied, with dans -1, duree 0, mmh 1 and mf
            // false as defaults, while cle is copied only when non-null.
            ACTION_METEO -> context.startService(svc.setAction("com.fenmenex.solostrada.METEO").apply {
                if (intent.hasExtra("lat")) putExtra("lat", intent.getFloatExtra("lat", 0f))
                if (intent.hasExtra("lon")) putExtra("lon", intent.getFloatExtra("lon", 0f))
                putExtra("dans", intent.getIntExtra("dans", -1))
                putExtra("duree", intent.getIntExtra("duree", 0))
                putExtra("mmh", intent.getFloatExtra("mmh", 1f))
                putExtra("mf", intent.getBooleanExtra("mf", false))
                intent.getStringExtra("cle")?.let { putExtra("cle", it) }
            })
            ACTION_CARTE -> context.startService(
                svc.setAction("com.fenmenex.solostrada.BANC_CARTE_REFAIRE"))
            // The appli extra falls back to a fixed package name when missing.
            ACTION_MUSIQUE -> context.startService(svc.setAction("com.fenmenex.solostrada.MUSIQUE")
                .putExtra("appli", intent.getStringExtra("appli") ?: "deezer.android.app"))
            ACTION_SERVEUR -> {
                // The presence of the google extra, not its value, selects the branch; otherwise
                // BancServeur.essayer gets the adb flag, false by default.
                if (intent.hasExtra("google")) {
                    ScansBluetooth.sommeilGoogle(
                        context, intent.getBooleanExtra("google", false), "banc")
                } else {
                    BancServeur.essayer(intent.getBooleanExtra("adb", false))
                }
            }
            // Extras are checked in the order mdns, then reglage, and only the first present one
            // is applied, inverted: mdns=true sets sansMdns to false. With neither extra
            // present, the pairing display is shown.
            ACTION_REJUMELAGE -> if (intent.hasExtra("mdns")) {
                AdbMaison.sansMdns = !intent.getBooleanExtra("mdns", true)
            } else if (intent.hasExtra("reglage")) {
                AdbMaison.sansReglage = !intent.getBooleanExtra("reglage", true)
            } else {
                ReveilWifi.montrerJumelage(context)
            }
            // The base extra is applied before the usage calls, and a null or non-matching value
            // is skipped without any message.
            ACTION_USAGE -> {
                // N'accepte qu'une adresse locale.
                intent.getStringExtra("base")
                    ?.takeIf { it.startsWith("http://127.0.0.1:") && it.endsWith("/") }
                    ?.let(MiseAJour::setBaseBanc)
                if (intent.getBooleanExtra("moto", false)) Usage.moto()
                // moto runs independently of the rest. After it, at most one of fin, actif or the
                // background check runs, and the check gets its own thread named usage so
                // onReceive does not wait for it.
                if (intent.getBooleanExtra("fin", false)) Usage.finDeSortie()
                else if (intent.hasExtra("actif")) Usage.regler(intent.getBooleanExtra("actif", true))
                else Thread({ Usage.apresVerification(true) }, "usage").start()
            }
            ACTION_VOLUMES -> {
                // Each volume extra below 0, including a missing one (default -1), becomes null,
                // and garde is null when absent. Example: media=5 alone gives banc(null, 5, null,
                // null, phase).
                GardeVolumes.obtenir(context).banc(
                    appel = intent.getIntExtra("appel", -1).takeIf { it >= 0 },
                    media = intent.getIntExtra("media", -1).takeIf { it >= 0 },
                    annonces = intent.getIntExtra("annonces", -1).takeIf { it >= 0 },
                    garde = if (intent.hasExtra("garde")) intent.getBooleanExtra("garde", true) else null,
                    phase = intent.getStringExtra("phase"))
            }
            ACTION_SON -> {
                // moto is null when the extra is absent, connecter defaults to true, and the
                // string extras stay null when absent.
                AudioBt.obtenir(context).banc(
                    casque = intent.getStringExtra("casque"),
                    moto = intent.takeIf { it.hasExtra("moto") }?.getBooleanExtra("moto", true),
                    silence = intent.getStringExtra("silence"),
                    connecter = intent.getBooleanExtra("connecter", true),
                    mainsLibres = intent.getStringExtra("mainslibres"))
            }
            ACTION_ASSISTANT -> context.startService(
                svc.setAction("com.fenmenex.solostrada.ASSISTANT"))
            // noeud and jouer may be null; only the package has a fixed default.
            ACTION_ARBRE -> ArbreMedia.essayer(
                context,
                intent.getStringExtra("paquet") ?: "de.radio.android.prime",
                intent.getStringExtra("noeud"),
                intent.getStringExtra("jouer"))
            // phase defaults to "fin", and nom and numero default to empty strings, so the service
            // always receives all three extras.
            ACTION_APPEL -> context.startService(svc.setAction("com.fenmenex.solostrada.APPEL")
                .putExtra("phase", intent.getStringExtra("phase") ?: "fin")
                .putExtra("nom", intent.getStringExtra("nom") ?: "")
                .putExtra("numero", intent.getStringExtra("numero") ?: ""))
            // A new Reglages is built for each call, and a missing actif extra turns the setting
            // on.
            ACTION_VIDEO -> Reglages(context)
                .reglerEnregistrerEcranMoto(intent.getBooleanExtra("actif", true))
            ACTION_MAJ -> {
                // N'accepte qu'une adresse locale.
                intent.getStringExtra("base")
                    ?.takeIf { it.startsWith("http://127.0.0.1:") && it.endsWith("/") }
                    ?.let(MiseAJour::setBaseBanc)
                // The check runs right after any accepted base has been set, so a local base is
                // used for this run.
                MiseAJour.maintenant()
            }
            ACTION_TCP -> context.startForegroundService(
                svc.setAction("com.fenmenex.solostrada.TCP")
                    .putExtra("hote", intent.getStringExtra("hote") ?: "127.0.0.1")
                    .putExtra("port", intent.getIntExtra("port", 9999))
                    .putExtra("groupe", intent.getBooleanExtra("groupe", false)))
            // A missing ms extra gives 5000.
            ACTION_LENTEUR -> {
                // Le délai en millisecondes.
                SondeLenteur.essayer(intent.getIntExtra("ms", 5000).toLong())
            }
            // rapport defaults to false when absent.
            ACTION_GEL -> {
                SondeGel.essayer(context, intent.getBooleanExtra("rapport", false))
            }
            ACTION_GUIDAGE -> {
                val rue = intent.getStringExtra("rue") ?: ""
                val distance = intent.getStringExtra("distance") ?: ""
                // Guidance is active when either the street or the distance is non-empty; with
                // both empty, etat is set to null. Example: distance=200 m alone gives an active
                // Guidage with an empty rue.
                val actif = rue.isNotEmpty() || distance.isNotEmpty()
                SourceGuidage.etat.value = if (!actif) null else Guidage(
                    appli = "banc",
                    nomAppli = intent.getStringExtra("appli") ?: "Banc",
                    manoeuvre = null,
                    distance = distance,
                    rue = rue,
                    suivant = "",
                    arrivee = intent.getStringExtra("arrivee") ?: "",
                    resume = intent.getStringExtra("resume") ?: "")
            }
        }
        // Logged after the branch has run, so a branch that throws is not logged here. Unmatched
        // actions are logged too.
        Journal.log("Banc : ${intent.action}")
    }
}
