/*
 * Control screen for ProtoService. Each button sends an action intent to the service or opens a
 * system or in-app settings screen, and the screen's state mirrors Journal. onResume reloads
 * Journal's log lines, state and preview, then registers the activity as an observer so later
 * changes come in through surLigne, surEtat and surApercu. onPause unregisters it. Permission
 * requests use request code 1 for the required set, 2 for foreground location and 3 for background
 * location, and onRequestPermissionsResult decides what to do next from that code.
 */
package com.fenmenex.solostrada.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.fenmenex.solostrada.Demarrage
import com.fenmenex.solostrada.GenreEtat
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.ProtoService
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.audio.AudioBt
import com.fenmenex.solostrada.lanceur.Reglages
import com.fenmenex.solostrada.maj.MiseAJour
import com.fenmenex.solostrada.serveur.AdbMaison
import com.fenmenex.solostrada.serveur.ServeurMaison
import com.fenmenex.solostrada.sources.SourceMeteo

/**
 * Écran de contrôle : état, démarrage/arrêt, journal, raccourcis vers les réglages
 * système qu'il faut activer à la main (accès aux notifications, optimisation de batterie).
 *
 * Le proto vit dans ProtoService ; cette activité lui parle par intent et suit le journal en observateur.
 */
class MainActivity : ComponentActivity(), Journal.Observateur {

    /** État des accès et des droits affichés à l'écran. */
    data class Acces(
        val notifications: Boolean = false,
        val avance: String = "",
        val avanceOk: Boolean = false,
        val permissions: Boolean = false,
        val batterie: Boolean = false,
        // 0 : position refusée, 1 : accordée pendant l'utilisation seule, 2 : accordée même en arrière-plan
        val position: Int = 0,
        val messageriesMuettes: List<Pair<String, String>> = emptyList(),
    )

    private val reglages by lazy { Reglages(this) }
    private val audio by lazy { AudioBt.obtenir(this) }
    /**
     * The weather source reads the Météo-France key from the settings through a lambda each time
     * it needs it, so a key changed in the settings is picked up without rebuilding the source.
     */
    private val meteoEcran by lazy { SourceMeteo(this, true).apply { cleMeteoFrance = { reglages.cleMeteoFrance.value } } }
    /**
     * The log lines shown on screen. onResume refills them from Journal's full text, and surLigne
     * trims them to the newest 3000.
     */
    private val lignes = mutableStateListOf<String>()
    /**
     * etat and genre start from Journal's values when the activity is built, then change through
     * surEtat and each onResume.
     */
    private var etat by mutableStateOf(Journal.etat)
    private var genre by mutableStateOf(Journal.genreEtat)
    private var apercu by mutableStateOf<Bitmap?>(null)
    /**
     * Recomputed by verifierAcces on every resume, after the server probe finishes, and after
     * every permission result.
     */
    private var acces by mutableStateOf(Acces())
    /** Compte les retours sur l'écran. */
    private var reprises by mutableStateOf(0)

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BarresSysteme()
            // Every service command goes to ProtoService as an intent action string. Start, TCP
            // and Météo-France use startForegroundService, while stop uses plain startService.
            // onDemarrer first asks for the missing permissions as a user gesture, so an instant
            // refusal there can send the user to the app settings.
            EcranTelephone(
                etat = etat,
                genre = genre,
                lignes = lignes,
                apercu = apercu,
                acces = acces,
                reglages = reglages,
                audio = audio,
                onDemarrer = {
                    if (permissionsOk()) demarrerService("com.fenmenex.solostrada.DEMARRER")
                    else demanderPermissions()
                },
                onArreter = {
                    startService(android.content.Intent(this, ProtoService::class.java).setAction("com.fenmenex.solostrada.ARRET"))
                },
                onEffacerJournal = { Journal.effacer(); lignes.clear() },
                onPartager = { partager() },
                onReglagesNotifications = { startActivity(android.content.Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) },
                onApplis = { startActivity(android.content.Intent(this, ApplisActivity::class.java)) },
                onDestinations = { startActivity(android.content.Intent(this, DestinationsActivity::class.java)) },
                onTextos = { startActivity(android.content.Intent(this, TextosActivity::class.java)) },
                onPermissions = { demanderPermissions() },
                onAccesAvance = { startActivity(android.content.Intent(this, AccesAvanceActivity::class.java)) },
                onBatterie = { demanderBatterie() },
                onPosition = { demanderPosition() },
                onMeteoFrance = {
                    startForegroundService(
                        android.content.Intent(this, ProtoService::class.java)
                            .setAction("com.fenmenex.solostrada.METEO")
                            .putExtra("mf", true)
                    )
                },
                onTcp = { saisie -> connecterTcp(saisie) },
                onMiseAJour = { startActivity(android.content.Intent(this, MiseAJourActivity::class.java)) },
                reprises = reprises,
                meteo = meteoEcran.etat,
            )
        }
        // À la première ouverture, demander d'office les permissions d'exécution.
        if (!permissionsOk()) demanderPermissions(false)
    }

    override fun onResume() {
        super.onResume()
        // Paired with arreter in onPause, so the screen's weather source only runs while the
        // activity is in the foreground.
        meteoEcran.demarrer()
        // Goes up by one on every resume and is passed to the screen, which can use it to react to
        // each return.
        reprises++
        // Rattrapage : le journal peut avoir reçu des lignes pendant notre absence.
        lignes.clear()
        // Rebuilds the list from Journal's full text and drops blank lines, so lines logged while
        // the activity was paused are not lost.
        lignes.addAll(Journal.texteComplet().lines().filter { it.isNotEmpty() })
        etat = Journal.etat
        genre = Journal.genreEtat
        garderEcran(genre)
        apercu = Journal.apercu
        acces = verifierAcces()
        // L'état du serveur d'accès avancé peut changer après coup : on relit les accès une fois sondé.
        ServeurMaison.sonderPlusTard {
            // The probe callback may run outside the main thread, so the Compose state is written
            // back through runOnUiThread.
            runOnUiThread {
                acces = verifierAcces()
            }
        }
        // Refreshing the Bluetooth devices needs BLUETOOTH_CONNECT, so this step is skipped until
        // that permission is granted.
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
            audio.rafraichirAppareils()
        Journal.observer(this)
        // Automatic start is tried only when the service reports ARRET and every required
        // permission is granted.
        if (genre == GenreEtat.ARRET && permissionsOk())
            Demarrage.lancerSiVoulu(this, "ouverture de l'appli")
        MiseAJour.ouverture()
    }

    /** Demande la dérogation à l'optimisation de batterie, ou à défaut ouvre les réglages de l'appli. */
    private fun demanderBatterie() {
        // If the direct exemption request cannot be started, the app details screen opens instead.
        // Any failure of that second attempt is swallowed by runCatching.
        try {
            startActivity(
                android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(android.net.Uri.parse("package:$packageName"))
            )
        } catch (t: Throwable) {
            runCatching {
                startActivity(
                    android.content.Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:$packageName")
                    )
                )
            }
        }
    }

    override fun onPause() {
        meteoEcran.arreter()
        // After this call, Journal changes reach the activity only through the full reload in
        // onResume.
        Journal.oublier(this)
        super.onPause()
    }

    override fun surLigne(ligne: String) {
        lignes.add(ligne)
        // Keeps only the newest 3000 lines. For example, at 3001 lines removeRange(0, 1) drops the
        // oldest one.
        if (lignes.size > 3000) lignes.removeRange(0, lignes.size - 3000)
    }

    override fun surEtat(etat: String, genre: GenreEtat) {
        this.etat = etat
        this.genre = genre
        garderEcran(genre)
    }

    // Écran allumé pendant la session.
    private fun garderEcran(genre: GenreEtat) {
        // Keeps the screen on only during a session. Every other state clears the flag, so ending
        // a session lets the screen sleep again.
        if (genre == GenreEtat.SESSION) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun surApercu(bitmap: Bitmap) { apercu = bitmap }

    // --- Accès sensibles ---------------------------------------------------------

    private fun verifierAcces(): Acces {
        // Notification access counts as granted when the package name is among the enabled
        // notification listeners.
        val notifs = NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)
        val pret = ServeurMaison.pret
        // A ready server takes priority. Otherwise the label is "to configure" when AdbMaison is
        // not paired, and "stopped" when it is paired but not ready.
        val avance = getString(
            when {
                pret -> R.string.avance_etat_pret
                !AdbMaison.jumele -> R.string.avance_etat_a_configurer
                else -> R.string.avance_etat_arrete
            }
        )
        val batterie = getSystemService(android.os.PowerManager::class.java)
            .isIgnoringBatteryOptimizations(packageName)
        val perms = permissionsOk()
        val position = etatPosition()
        return Acces(
            notifications = notifs, avance = avance, avanceOk = pret, batterie = batterie,
            permissions = perms, position = position,
            messageriesMuettes = reglages.messageriesMuettes().map { it.paquet to it.nom },
        )
    }

    /** Saisie au format hôte:port ; sinon, un message demande de la corriger. */
    private fun connecterTcp(saisie: String) {
        // Splits the trimmed input at the first colon. For example, "box:5555" gives host "box"
        // and port 5555. "box" or "box:abc" gives a null port and ":5555" gives an empty host, and
        // in each of these cases a toast asks for a correction and nothing is sent.
        val hote = saisie.trim().substringBefore(':')
        val port = saisie.trim().substringAfter(':', "").toIntOrNull()
        if (hote.isEmpty() || port == null) {
            android.widget.Toast.makeText(this, R.string.saisir_hote_port, android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        val i = android.content.Intent(this, ProtoService::class.java)
            .setAction("com.fenmenex.solostrada.TCP")
            .putExtra("hote", hote)
            .putExtra("port", port)
        startForegroundService(i)
    }

    private fun demarrerService(action: String) {
        startForegroundService(android.content.Intent(this, ProtoService::class.java).setAction(action))
    }

    /**
     * From Android 13 (TIRAMISU) the required set includes POST_NOTIFICATIONS, which older versions
     * lack and would always read as denied, and NEARBY_WIFI_DEVICES. On older versions it includes
     * ACCESS_FINE_LOCATION instead.
     */
    private fun permissionsNecessaires(): Array<String> = buildList {
        add(Manifest.permission.BLUETOOTH_CONNECT)
        add(Manifest.permission.BLUETOOTH_SCAN)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            add(Manifest.permission.POST_NOTIFICATIONS)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_CALL_LOG)
        add(Manifest.permission.READ_CONTACTS)
        add(Manifest.permission.ANSWER_PHONE_CALLS)
        add(Manifest.permission.CALL_PHONE)
        add(Manifest.permission.RECORD_AUDIO)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
        else add(Manifest.permission.ACCESS_FINE_LOCATION)
    }.toTypedArray()

    /**
     * Returns true only if every permission in the required set is granted. A single missing one
     * makes it false.
     */
    private fun permissionsOk(): Boolean =
        permissionsNecessaires().all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Either fine or coarse location is enough for level 1, and background location on top of that
     * gives level 2.
     */
    private fun etatPosition(): Int = when {
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED -> 0
        checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED -> 1
        else -> 2
    }

    /** La position « toujours » se demande en second cran, après une explication. */
    private fun demanderPosition() {
        // At level 2 there is nothing left to ask for, so nothing happens.
        when (etatPosition()) {
            0 -> requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 2
            )
            1 -> {
                android.widget.Toast.makeText(
                    this, R.string.position_toujours_aide, android.widget.Toast.LENGTH_LONG
                ).show()
                requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 3)
            }
        }
    }

    /**
     * Moment et origine de la dernière demande : un refus revenu presque aussitôt après un geste
     * veut dire qu'Android n'a pas ouvert sa boîte.
     */
    private var demandeMs = 0L
    /**
     * Set to false for the automatic request in onCreate, so an instant refusal there never opens
     * the settings on its own.
     */
    private var demandeParGeste = false

    private fun demanderPermissions(parGeste: Boolean = true) {
        demandeParGeste = parGeste
        // Records the request time so the result handler can measure how fast the answer came
        // back.
        demandeMs = SystemClock.elapsedRealtime()
        requestPermissions(permissionsNecessaires(), 1)
    }

    /** Ouvre les réglages de l'appli, d'où les permissions se redonnent à la main. */
    private fun ouvrirReglagesAppli() {
        // The toast explains why the settings screen is opening. If the screen cannot be opened,
        // the error is logged instead.
        android.widget.Toast.makeText(this, R.string.permissions_reglages, android.widget.Toast.LENGTH_LONG).show()
        try {
            startActivity(android.content.Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", packageName, null)
            ))
        } catch (t: Throwable) {
            Journal.erreur("Permissions : réglages de l'appli", t)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Uses getOrNull so that a grantResults array shorter than permissions, including an empty
        // one, counts each unanswered permission as refused.
        val refusees = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        Journal.log(if (refusees.isEmpty()) "Permissions accordées" else "Permissions refusées : $refusees")
        // Refus immédiat après un geste : la boîte ne s'est pas ouverte.
        if (requestCode == 1 && refusees.isNotEmpty() && demandeParGeste
            && SystemClock.elapsedRealtime() - demandeMs < 600L
        ) {
            // Applies only to request code 1 after a gesture. For example, a request at 10000 ms
            // refused at 10250 ms took 250 ms, which is under 600 ms, so the app settings open.
            Journal.log("Permissions : Android ne les propose plus, ouverture des réglages de l'appli")
            ouvrirReglagesAppli()
        }
        // The access flags are refreshed after every result, whatever the request code.
        acces = verifierAcces()
        // Automatic start follows only a fully granted request code 1 while the service is
        // stopped.
        if (requestCode == 1 && refusees.isEmpty() && Journal.genreEtat == GenreEtat.ARRET)
            Demarrage.lancerSiVoulu(this, "permissions accordées")
        // Position accordée pendant l'utilisation : on enchaîne sur « toujours ».
        if (requestCode == 2 && etatPosition() == 1) demanderPosition()
    }

    private fun partager() {
        // Does nothing when Journal has no current file.
        val f = Journal.fichierCourant() ?: return
        // The file is shared as a content URI whose authority is built from the package name, and
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read it.
        val uri = FileProvider.getUriForFile(this, "$packageName.fichiers", f)
        val i = android.content.Intent(android.content.Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(android.content.Intent.EXTRA_STREAM, uri)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(android.content.Intent.createChooser(i, getString(R.string.partager_journal)))
    }
}
