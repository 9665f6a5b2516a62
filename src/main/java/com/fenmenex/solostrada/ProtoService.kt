/*
 * The foreground service that joins everything. It listens for the motorcycle over Bluetooth
 * (BtServer, then BtDialogue), joins its Wi-Fi network through the connector that the dialogue asks
 * for (Wi-Fi Direct or access point), finds its mySPIN port through the UDP announce and opens the
 * MySpinSession; the TCP action opens a session straight to a given address. Once the session runs,
 * the launcher (its screens drawn by RenduLanceur into the session's frames while the map is not
 * shown), the keys of the joystick (Clavier), the mirrored map (CarteRepliquee, frames to the
 * session), the fake launcher and the sources of the ride start; the end of the session or the loss
 * of the link undoes that and asks the motorcycle for its Wi-Fi again. The collector classes of this
 * package follow the flows on the service's scope. The state is published through Journal.etat and
 * shown in the ongoing notification.
 */
package com.fenmenex.solostrada

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.fenmenex.solostrada.audio.AudioBt
import com.fenmenex.solostrada.audio.GardeVolumes
import com.fenmenex.solostrada.audio.SondeGel
import com.fenmenex.solostrada.bt.BtDialogue
import com.fenmenex.solostrada.bt.BtServer
import com.fenmenex.solostrada.lanceur.Apercu
import com.fenmenex.solostrada.lanceur.Clavier
import com.fenmenex.solostrada.lanceur.Destination
import com.fenmenex.solostrada.lanceur.Itineraire
import com.fenmenex.solostrada.lanceur.Lanceur
import com.fenmenex.solostrada.lanceur.Reglages
import com.fenmenex.solostrada.lanceur.RenduLanceur
import com.fenmenex.solostrada.lanceur.fournirEcrans
import com.fenmenex.solostrada.maj.Usage
import com.fenmenex.solostrada.myspin.Enregistrements
import com.fenmenex.solostrada.myspin.EnregistreurTft
import com.fenmenex.solostrada.myspin.FauxLanceur
import com.fenmenex.solostrada.myspin.FrameRenderer
import com.fenmenex.solostrada.myspin.MySpinSession
import com.fenmenex.solostrada.myspin.UdpDetector
import com.fenmenex.solostrada.serveur.ServeurMaison
import com.fenmenex.solostrada.sources.EtatAppel
import com.fenmenex.solostrada.sources.PhaseAppel
import com.fenmenex.solostrada.sources.SourceAlertePluie
import com.fenmenex.solostrada.sources.SourceCb
import com.fenmenex.solostrada.sources.SourceGuidage
import com.fenmenex.solostrada.sources.SourceHorloge
import com.fenmenex.solostrada.sources.SourceMessages
import com.fenmenex.solostrada.sources.SourceMeteo
import com.fenmenex.solostrada.sources.SourceMusique
import com.fenmenex.solostrada.sources.SourceRappel
import com.fenmenex.solostrada.sources.SourceTelephone
import com.fenmenex.solostrada.sources.SuiviBatterie
import com.fenmenex.solostrada.tft.CarteRepliquee
import com.fenmenex.solostrada.wifi.ApConnector
import com.fenmenex.solostrada.wifi.P2pConnector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Service de premier plan : écoute de la moto, session mySPIN, lanceur, carte et sources.
 */
class ProtoService : Service() {

    companion object {
        const val ACTION_DEMARRER = "com.fenmenex.solostrada.DEMARRER"
        const val ACTION_ARRET = "com.fenmenex.solostrada.ARRET"
        const val ACTION_TCP = "com.fenmenex.solostrada.TCP"
        const val ACTION_METEO = "com.fenmenex.solostrada.METEO"
        const val ACTION_MUSIQUE = "com.fenmenex.solostrada.MUSIQUE"
        const val ACTION_ASSISTANT = "com.fenmenex.solostrada.ASSISTANT"
        const val ACTION_APPEL = "com.fenmenex.solostrada.APPEL"
        const val ACTION_CARTE_REFAIRE = "com.fenmenex.solostrada.BANC_CARTE_REFAIRE"

        private const val NOTIF = 1
        /** Durée pendant laquelle un appel manqué reste signalé sur la carte. */
        private const val MANQUE_MS = 10_000L
        /** Durée du bandeau d'un message pendant laquelle Ok y répond. */
        private const val BANDEAU_MESSAGE_MS = 10_000L
        /** Durée du bandeau d'un rappel ou d'une annonce de pluie sur la carte. */
        private const val BANDEAU_MS = 10_000L
    }

    private val main = Handler(Looper.getMainLooper())
    /** Portée des suivis du service, sur le fil principal. */
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    lateinit var reglages: Reglages
    lateinit var telephone: SourceTelephone
    lateinit var lanceur: Lanceur
    private lateinit var musique: SourceMusique
    private lateinit var cb: SourceCb
    private lateinit var meteo: SourceMeteo
    private val horloge = SourceHorloge()
    private lateinit var clavier: Clavier

    /** Session mySPIN en cours, null hors session. */
    @Volatile var session: MySpinSession? = null
    /** Carte répliquée de la session, créée quand la moto passe en RUNTIME. */
    @Volatile var carte: CarteRepliquee? = null
    /** Démarrage de carte en cours (géocodage de la destination). */
    var demarrageCarte: Job? = null
    /** Motif affiché sur la carte faute d'appel (appel manqué), jusqu'à [finManqueMs]. */
    @Volatile var texteManque: String? = null
    @Volatile var finManqueMs = 0L

    /** Appli de navigation de la carte affichée, partagée par les suivis de la carte. */
    private val appliCarte = Ref.ObjectRef<String?>()
    /** Suivis propres à la session (état du lanceur, appli de navigation). */
    private var suivisSession: Job? = null

    private var ecoute = false
    /** Arrêt demandé : tout est déjà arrêté quand le service se détruit. */
    private var arretDemande = false
    private var premierPlan = false
    private var serveurBt: BtServer? = null
    private var dialogue: BtDialogue? = null
    private lateinit var p2p: P2pConnector
    private lateinit var ap: ApConnector
    private var udp: UdpDetector? = null
    /** Interface du point d'accès de la moto, quand on y est relié. */
    @Volatile private var interfaceAp: String? = null

    /** L'état du journal change : la notification suit, tant que le service est au premier plan. */
    private val observateur = object : Journal.Observateur {
        override fun surLigne(ligne: String) {}
        override fun surEtat(etat: String, genre: GenreEtat) { if (premierPlan) rafraichirNotification() }
        override fun surApercu(bitmap: Bitmap) {}
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        reglages = Reglages(this)
        telephone = SourceTelephone(this).apply {
            surAssistant = { paquet, activite ->
                val microCasque = AudioBt.obtenir(this@ProtoService).compterMainsLibres() > 0
                carte?.accueillirAssistant(paquet, activite, microCasque) { ok -> main.post { lanceur.assistantAffiche(ok) } }
            }
            avantDictee = { ecouter -> carte?.accueillirMicro { main.post(ecouter) } ?: ecouter() }
            apresDictee = { carte?.congedierMicro() }
        }
        musique = SourceMusique(this).apply { preferee = { reglages.appliMusique.value } }
        cb = SourceCb(this)
        meteo = SourceMeteo(this).apply {
            cleMeteoFrance = { reglages.cleMeteoFrance.value }
            occupe = { telephone.etat.value != null }
            surAnnonce = { texte -> carte?.avisPassager(texte, BANDEAU_MS) }
        }
        lanceur = Lanceur(reglages, musique, telephone, cb).apply {
            toucheCarte = { code -> carte?.touche(code) }
            signaler = { s ->
                carte?.envoyerLien(s.lien, getString(R.string.signal_envoye), getString(R.string.signal_echec))
            }
            fermerAssistant = { carte?.congedierAssistant(); assistantAffiche(false) }
            fermerBandeauMessage = { carte?.poserAvis(null) }
            arreterAppli = { paquet ->
                Thread({ CarteRepliquee.commandeShell(arrayOf("am", "force-stop", paquet)) }, "arret-appli").start()
            }
        }
        clavier = Clavier(lanceur::surGeste)
        p2p = P2pConnector(this, { _, _ -> surReseauMoto() }, { lienPerdu("Wi-Fi Direct") })
        ap = ApConnector(this, { _, iface -> interfaceAp = iface; surReseauMoto() },
            { interfaceAp = null; lienPerdu("point d'accès") })

        SourceMessages.actif = { reglages.messagesSurMoto.value }
        SourceMessages.autorisee = reglages::messagerieAutorisee
        SourceMessages.surAppliVue = reglages::noterMessagerieVue
        SourceMessages.surMessage = { m ->
            main.post {
                val ok = lanceur.reponsePossible(m.cle)
                lanceur.messageRecu(m.cle, if (ok) BANDEAU_MESSAGE_MS else 0L)
                carte?.avisPassager(getString(if (ok) R.string.message_bandeau_ok else R.string.message_bandeau, m.de),
                    BANDEAU_MESSAGE_MS)
            }
        }
        SourceRappel.surRappel = { r ->
            main.post {
                telephone.dire(getString(R.string.rappel_annonce, r.titre))
                carte?.avisPassager(getString(R.string.rappel_bandeau, r.titre), BANDEAU_MS)
            }
        }
        SourceRappel.surPleinEcran = { paquet -> main.post { carte?.guetterIntrus("plein écran de $paquet") } }
        SourceAlertePluie.surAlerte = meteo::alerteRadar
        SourceAlertePluie.surEffacee = meteo::oublierRadar

        Journal.observer(observateur)
        rafraichirNotification()
        suivre()
    }

    /** Les suivis de toute la vie du service. */
    private fun suivre() {
        portee.launch { ServeurMaison.etat.collect(EtatServeurCollector(this@ProtoService)) }
        portee.launch { reglages.enregistrerEcranMoto.collect(SessionSpinCollector(this@ProtoService)) }
        portee.launch { reglages.qualiteCarte.collect(QualiteCollector(this@ProtoService)) }
        portee.launch { reglages.retourCarte.collect(RetourSCollector(this@ProtoService)) }
        portee.launch { meteo.etat.collect(PluieCollecteur(this@ProtoService)) }
        portee.launch { SuivreGuidage(this@ProtoService).suivre() }
        portee.launch { suivreMessages(SourceMessages) }
        portee.launch { suivreAppel() }
        val bandeau = SuivreAppelBandeau(this)
        portee.launch {
            combine(telephone.etat, lanceur.etat, CombinaisonAppel()::combiner).collectLatest(bandeau::traiter)
        }
    }

    /** Un appel commence ou finit : le lanceur suit, et un appel manqué reste signalé un moment. */
    private suspend fun suivreAppel() {
        var avant: EtatAppel? = null
        telephone.etat.collect { a ->
            val precedent = avant
            avant = a
            if (precedent == null && a != null) lanceur.appelEntrant()
            if (precedent != null && a == null) {
                val manque = precedent.phase == PhaseAppel.ENTRANT
                if (manque) {
                    texteManque = getString(R.string.appel_bandeau_manque, nomAppel(precedent))
                    finManqueMs = System.currentTimeMillis() + MANQUE_MS
                }
                lanceur.appelFini(manque, precedent.nom)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        rafraichirNotification()
        when (intent?.action) {
            // Sans action (démarrage du processus, relance par Android), l'arrêt demandé tient.
            null -> if (!Demarrage.enPause(this)) demarrerEcoute()
            ACTION_DEMARRER -> {
                Demarrage.reglerPause(this, false)
                demarrerEcoute()
            }
            ACTION_ARRET -> {
                Demarrage.reglerPause(this, true)
                arreterTout()
                arretDemande = true
                Journal.etat(R.string.etat_arrete, genre = GenreEtat.ARRET)
                stopForeground(STOP_FOREGROUND_REMOVE)
                premierPlan = false
                stopSelf()
            }
            ACTION_TCP -> {
                val hote = intent.getStringExtra("hote") ?: return START_NOT_STICKY
                Journal.log("Session TCP directe vers $hote")
                ouvrirSession(hote, intent.getIntExtra("port", 0), intent.getBooleanExtra("groupe", false))
            }
            ACTION_METEO -> if (intent.getBooleanExtra("mf", false)) {
                intent.getStringExtra("cle")?.let(reglages::reglerCleMeteoFrance)
                meteo.essaiMeteoFrance()
            } else {
                val lat = if (intent.hasExtra("lat")) intent.getFloatExtra("lat", 0f).toDouble() else null
                val lon = if (intent.hasExtra("lon")) intent.getFloatExtra("lon", 0f).toDouble() else null
                meteo.banc(lat, lon, intent.getIntExtra("dans", -1), intent.getIntExtra("duree", 0),
                    intent.getFloatExtra("mmh", 1f).toDouble())
            }
            ACTION_MUSIQUE -> intent.getStringExtra("appli")?.let(musique::lancer)
            ACTION_ASSISTANT -> telephone.assistant()
            ACTION_APPEL -> {
                val nom = intent.getStringExtra("nom").orEmpty()
                val numero = intent.getStringExtra("numero").orEmpty()
                telephone.etat.value = when (intent.getStringExtra("phase")) {
                    "entrant" -> EtatAppel(PhaseAppel.ENTRANT, numero, nom, factice = true)
                    "en_cours" -> EtatAppel(PhaseAppel.EN_COURS, numero, nom, System.currentTimeMillis(), factice = true)
                    else -> null
                }
            }
            ACTION_CARTE_REFAIRE -> {
                val c = carte; val appli = appliCarte.element
                if (c != null && appli != null) {
                    Journal.log("Carte : reconstruite (banc)")
                    c.arreter()
                    demarrerCarte(c, appli, lanceur.etat.value.destination)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        if (!arretDemande) arreterTout()
        Journal.oublier(observateur)
        portee.cancel()
        super.onDestroy()
    }

    // --- Notification --------------------------------------------------

    /** Notification du service : l'état courant, et le serveur quand il n'est pas prêt. */
    fun rafraichirNotification() {
        val serveur = when (ServeurMaison.etat.value) {
            ServeurMaison.Etat.PRET -> null
            ServeurMaison.Etat.ABSENT -> getString(R.string.serveur_est_arrete)
            ServeurMaison.Etat.INCONNU -> getString(R.string.serveur_attend_wifi)
        }
        val ouvrir = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val n = Notification.Builder(this, App.CANAL_NOTIF)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(Journal.etat.ifEmpty { getString(R.string.app_nom) })
            .setContentText(serveur)
            .setContentIntent(ouvrir)
            .setOngoing(true)
            .build()
        if (premierPlan) {
            getSystemService(NotificationManager::class.java).notify(NOTIF, n)
        } else {
            startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            premierPlan = true
        }
    }

    // --- Écoute : Bluetooth, puis Wi-Fi de la moto ---------------------

    private fun demarrerEcoute() {
        if (ecoute) return
        val adapter: BluetoothAdapter? = getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !adapter.isEnabled) {
            Journal.etat(R.string.etat_bt_desactive)
            return
        }
        ecoute = true
        AudioBt.obtenir(this)
        serveurBt = BtServer(adapter, ::surConnexionBt).also { it.demarrer() }
        if (session == null) Journal.etat(R.string.etat_attente_bt)
    }

    /** La moto se connecte en Bluetooth : le dialogue dira comment rejoindre son Wi-Fi. */
    private fun surConnexionBt(socket: BluetoothSocket, device: BluetoothDevice) {
        dialogue?.fermer()
        if (session == null) Journal.etat(R.string.etat_bt_connecte)
        dialogue = BtDialogue(socket, object : BtDialogue.Ecouteur {
            override fun surMotoInitialisee(connexion: String, auth: String) {
                if (connexion == "P2P" && reglages.decouverteAnticipee.value) main.post { p2p.preparer() }
            }

            override fun surPinP2P(nomAppareil: String, bande: String, pin: String) {
                Journal.etat(R.string.etat_p2p_vers, nomAppareil)
                main.post { p2p.connecter(nomAppareil, pin, session != null) }
            }

            override fun surPointAcces(ssid: String, bande: String, motDePasse: String) {
                main.post { ap.connecter(ssid, motDePasse) }
            }

            override fun surWifiMotoMuet(tentative: Int) {
                if (session == null) Journal.etat(R.string.etat_wifi_moto_muet)
            }

            override fun surFinDialogue() {
                main.post {
                    dialogue = null
                    if (session != null) return@post
                    // Plus de session ni de liaison Bluetooth : la moto est partie, la sortie est finie.
                    SuiviBatterie.fin("moto partie")
                    Usage.finDeSortie()
                    GardeVolumes.obtenir(this@ProtoService).finirSortie()
                    if (ecoute) Journal.etat(R.string.etat_attente_bt)
                }
            }
        }).also { it.demarrer() }
    }

    /** Sur le réseau de la moto : on attend son annonce UDP pour ouvrir la session. */
    private fun surReseauMoto() {
        Journal.etat(R.string.etat_p2p_connecte)
        udp?.arreter()
        udp = UdpDetector { hote, port, _ ->
            main.post { if (session == null) ouvrirSession(hote, port, true) }
        }.also { it.demarrer() }
    }

    /** Le Wi-Fi de la moto est perdu : fin de session, et on redemande son Wi-Fi. */
    private fun lienPerdu(quoi: String) {
        Journal.log("Liaison $quoi perdue")
        udp?.arreter()
        udp = null
        session?.fermer()
        dialogue?.redemanderWifi()
    }

    // --- Session mySPIN ------------------------------------------------

    /**
     * Ouvre la session vers [hote]:[port] ; [groupe] : la moto est jointe par le Wi-Fi des
     * connecteurs, dont la mesure de la liaison suit l'interface et la fréquence.
     */
    private fun ouvrirSession(hote: String, port: Int, groupe: Boolean) {
        session?.let { it.fermer(); finSession(it) }
        lateinit var s: MySpinSession
        s = MySpinSession(hote, port, FrameRenderer(this)) { main.post { finSession(s) } }
        s.mesure.dossierCaptures = getExternalFilesDir(null) ?: filesDir
        s.mesure.etatTelephone = { telephone.etat.value?.let { "appel ${it.phase}" } }
        if (groupe) {
            s.mesure.interfaceReseau = { p2p.interfaceReseau.ifEmpty { interfaceAp.orEmpty() } }
            s.mesure.frequence = { p2p.frequence }
        }
        s.surRuntime = { l, h -> main.post { surRuntime(s, l, h) } }
        s.surTouche = clavier::evenementMoto
        session = s
        majEnregistreur(s)
        s.demarrer()
    }

    /** La moto est en RUNTIME : lanceur, carte et sources de la sortie démarrent. */
    private fun surRuntime(s: MySpinSession, largeur: Int, hauteur: Int) {
        if (session !== s) return
        carte?.liberer()
        carte = CarteRepliquee(this, largeur, hauteur, s::fournirJpeg).apply {
            guidageEnCours = SourceGuidage::guide
            qualite = reglages.qualiteCarte.value
            retourS = reglages.retourCarte.value
        }
        lanceur.demarrer()
        FauxLanceur.motoRevenue(this)
        SourceGuidage.activer(true)
        horloge.demarrer()
        musique.demarrer()
        cb.demarrer()
        meteo.demarrer()
        SuiviBatterie.presente()
        Usage.moto()
        GardeVolumes.obtenir(this).debuterSortie()
        SondeGel.demarrer(this)
        appliCarte.element = null
        suivisSession?.cancel()
        suivisSession = portee.launch {
            launch { SuivreAppliNavigation(this@ProtoService, appliCarte).suivre() }
            launch { fournirEcrans(s, RenduLanceur(this@ProtoService), lanceur.etat, apercu()) }
            lanceur.etat.collect(SuiviCarteEtat(s, Ref.BooleanRef(), this@ProtoService, Ref.IntRef(),
                Ref.BooleanRef(), Ref.ObjectRef(), appliCarte))
        }
    }

    /** Ce que les sources publient pour l'écran du lanceur, renouvelé quand l'une d'elles change. */
    private fun apercu(): Flow<Apercu> = merge(musique.etat, musique.parcours, musique.lancement, telephone.etat,
        telephone.liste, telephone.dictee, telephone.envoi, cb.etat, SourceGuidage.etat, meteo.etat, horloge.heure,
        reglages.textos, reglages.destinations, reglages.appliNavigation).map {
        Apercu(musique.etat.value, musique.parcours.value, musique.lancement.value, telephone.etat.value,
            telephone.liste.value, telephone.dictee.value, telephone.envoi.value, cb.etat.value,
            SourceGuidage.etat.value, meteo.etat.value, horloge.heure.value, reglages.textos.value,
            reglages.destinations.value, reglages.nomAppli(reglages.appliNavigation.value),
            reglages.signalementPossible())
    }

    /** Fin de la session : tout ce que le RUNTIME a lancé s'arrête. */
    private fun finSession(s: MySpinSession) {
        if (session !== s) return
        session = null
        suivisSession?.cancel()
        suivisSession = null
        demarrageCarte?.cancel()
        carte?.liberer()
        carte = null
        FauxLanceur.motoPartie(this)
        SourceGuidage.activer(false)
        horloge.arreter()
        musique.arreter()
        cb.arreter()
        meteo.arreter()
        SondeGel.arreter()
        SuiviBatterie.absente()
        Enregistrements.enCours = null
        Journal.etat(R.string.etat_session_terminee, genre = if (ecoute) GenreEtat.ATTENTE else GenreEtat.ARRET)
        dialogue?.redemanderWifi()
    }

    /** Arrêt complet : écoute, Wi-Fi, session ; la sortie est finie. */
    private fun arreterTout() {
        ecoute = false
        serveurBt?.arreter()
        serveurBt = null
        dialogue?.fermer()
        dialogue = null
        udp?.arreter()
        udp = null
        p2p.arreter()
        ap.arreter()
        session?.let { it.fermer(); finSession(it) }
        SuiviBatterie.fin("arrêt")
        Usage.finDeSortie()
        GardeVolumes.obtenir(this).finirSortie()
    }

    /** Branche ou débranche l'enregistrement de l'écran moto selon le réglage. */
    fun majEnregistreur(s: MySpinSession) {
        val voulu = reglages.enregistrerEcranMoto.value
        if (voulu && s.enregistreur == null) {
            val e = EnregistreurTft(getExternalFilesDir(null) ?: filesDir)
            Enregistrements.enCours = e.dossier.name
            s.enregistreur = e
        } else if (!voulu) {
            s.enregistreur?.fermer()
            s.enregistreur = null
            Enregistrements.enCours = null
        }
    }

    // --- Carte ---------------------------------------------------------

    /** Lance [appli] sur la carte, vers [destination] géocodée quand il y en a une. */
    fun demarrerCarte(c: CarteRepliquee, appli: String, destination: Destination?) {
        demarrageCarte?.cancel()
        if (destination == null) {
            c.demarrer(appli)
            return
        }
        demarrageCarte = portee.launch {
            val lien = withContext(Dispatchers.IO) {
                val position = PositionAdresse(this@ProtoService, destination.adresse).resoudre()
                Itineraire.uri(packageManager, appli, destination.adresse, position,
                    Itineraire.nom(destination.libelle, destination.adresse))
            }
            c.demarrer(appli, lien, Itineraire.avecRelance(appli))
        }
    }

    // --- Appel ---------------------------------------------------------

    private fun nomAppel(a: EtatAppel) = a.nom.ifEmpty { a.numero.ifEmpty { getString(R.string.numero_masque) } }

    /** Texte du bandeau d'appel ; [capte] : le joystick va à l'appel. */
    fun texteBandeauAppel(a: EtatAppel, capte: Boolean): String {
        val nom = nomAppel(a)
        if (a.phase == PhaseAppel.ENTRANT) return when {
            !capte -> getString(R.string.appel_bandeau_entrant_libre, nom)
            a.numero.isEmpty() -> getString(R.string.appel_bandeau_entrant_sans_texto, nom)
            else -> getString(R.string.appel_bandeau_entrant, nom)
        }
        // La durée de l'appel suit le nom, rafraîchie chaque seconde par le bandeau.
        val s = if (a.debutMs > 0) (System.currentTimeMillis() - a.debutMs) / 1000 else 0
        val avecDuree = "$nom · ${s / 60}:${"%02d".format(s % 60)}"
        return when {
            a.muet -> getString(R.string.appel_bandeau_muet, avecDuree)
            !capte -> getString(R.string.appel_bandeau_libre, avecDuree)
            else -> getString(R.string.appel_bandeau_en_cours, avecDuree)
        }
    }
}
