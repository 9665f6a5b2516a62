package com.fenmenex.solostrada.lanceur

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.Telephony
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.serveur.ScansBluetooth
import com.fenmenex.solostrada.sources.SourceGuidage
import com.fenmenex.solostrada.tft.CarteRepliquee
import kotlinx.coroutines.flow.MutableStateFlow

class Reglages(private val ctx: Context) {

    private val prefs: SharedPreferences = ctx.getSharedPreferences("reglages", Context.MODE_PRIVATE)

    private val pm: PackageManager = ctx.packageManager

    /** L'appli qui fournit l'itinéraire sur la moto, ou null si aucune ne le peut. */
    val appliNavigation = MutableStateFlow(prefs.getString("appliNavigation", null))
    /** L'appli qui fournit la musique sur la moto, ou null. */
    val appliMusique = MutableStateFlow(prefs.getString("appliMusique", null))
    /** Les applis de navigation que tu n'as pas voulu voir sur la moto. */
    val exclusionsNavigation = MutableStateFlow(prefs.getStringSet("excluesNavigation", emptySet()) ?: emptySet())
    /** Les applis de musique que tu n'as pas voulu voir sur la moto. */
    val exclusionsMusique = MutableStateFlow(prefs.getStringSet("excluesMusique", emptySet()) ?: emptySet())
    /** L'ordre choisi pour la navigation — les applis inconnues arrivent à la fin. */
    val ordreNavigation = MutableStateFlow(lireOrdre("ordreNavigation"))
    /** L'ordre choisi pour la musique — les applis inconnues arrivent à la fin. */
    val ordreMusique = MutableStateFlow(lireOrdre("ordreMusique"))
    /** L'adresse du domicile — vide si l'utilisateur ne l'a pas dit. */
    val domicile = MutableStateFlow(prefs.getString("domicile", "") ?: "")
    /** L'adresse du bureau. */
    val bureau = MutableStateFlow(prefs.getString("bureau", "") ?: "")
    /** Les lieux personnels nommés par l'utilisateur : nom → adresse. */
    val lieux = MutableStateFlow(lirePaires("lieux"))
    /** Les dernières destinations, la plus récente en tête. */
    val recentes = MutableStateFlow(lireRecentes())
    /** Les destinations offertes par les réglages. */
    val destinations = MutableStateFlow(composerDestinations())
    /** Les messages « texto » prêts à l'emploi, l'ordre de l'utilisateur. */
    val textos = MutableStateFlow(lireTextos())
    /** L'audio de la moto interdit. */
    val audioMotoInterdit = MutableStateFlow(prefs.getBoolean("audioMotoInterdit", true))
    /** L'adresse du casque gardé de préférence — vide = laisser Android choisir. */
    val casquePrefere = MutableStateFlow(prefs.getString("casquePrefere", "") ?: "")
    /** « La moto ne voit pas les appels ». */
    val motoSansMainsLibres = MutableStateFlow(prefs.getBoolean("motoSansMainsLibres", true))
    /** La recherche Wi-Fi anticipée. */
    val decouverteAnticipee = MutableStateFlow(prefs.getBoolean("decouverteAnticipee", true))
    /** L'enregistrement de l'écran de la moto. */
    val enregistrerEcranMoto = MutableStateFlow(prefs.getBoolean("enregistrerEcranMoto", false))
    /** La qualité de la carte, parmi QUALITES_CARTE. */
    val qualiteCarte = MutableStateFlow(prefs.getInt("qualiteCarte", QUALITE_CARTE_DEFAUT))
    /** Le délai avant le retour de la carte, en secondes ; 0 = seulement téléphone rangé. */
    val retourCarte = MutableStateFlow(prefs.getInt("retourCarte", RETOUR_CARTE_DEFAUT))
    /** Les scans Bluetooth de Waze et de Maps coupés. */
    val scansNavCoupes = MutableStateFlow(prefs.getBoolean("scansNavCoupes", false))
    /** Le scan Bluetooth des services Google en sommeil pendant les sorties. */
    val scanGoogleEnSommeil = MutableStateFlow(prefs.getBoolean("scanGoogleEnSommeil", false))
    /** Le master des messages reçus : une notification va sur le tableau ou non. */
    val messagesSurMoto = MutableStateFlow(prefs.getBoolean("messagesSurMoto", true))
    /** Les messageries que tu as dites vouloir lire sur la moto. */
    val messageriesCochees = MutableStateFlow(prefs.getStringSet("messageriesCochees", emptySet()) ?: emptySet())
    /** Les messageries que tu as dites ne pas vouloir voir sur la moto. */
    val messageriesDecochees = MutableStateFlow(prefs.getStringSet("messageriesDecochees", emptySet()) ?: emptySet())
    /** Les messageries nouvelles que l'appli a déjà vues passer des notifications. */
    val messageriesVues = MutableStateFlow(prefs.getStringSet("messageriesVues", emptySet()) ?: emptySet())

    private val ecouteur = SharedPreferences.OnSharedPreferenceChangeListener { _, cle ->
        if (cle == null) return@OnSharedPreferenceChangeListener

        when (cle) {
            "ordreNavigation", "excluesNavigation", "navChoisieSurMoto" -> {
                ordreNavigation.value = lireOrdre("ordreNavigation")
                exclusionsNavigation.value = prefs.getStringSet("excluesNavigation", emptySet()) ?: emptySet()
                // Le réglage peut avoir été changé d'ailleurs : on suit l'ordre à chaque fois.
                suivreOrdreNavigation()
            }
            "appliNavigation" -> appliNavigation.value = prefs.getString("appliNavigation", null)
            "domicile" -> {
                domicile.value = prefs.getString("domicile", "") ?: ""
                destinations.value = composerDestinations()
            }
            "bureau" -> {
                bureau.value = prefs.getString("bureau", "") ?: ""
                destinations.value = composerDestinations()
            }
            "lieux" -> {
                lieux.value = lirePaires("lieux")
                destinations.value = composerDestinations()
            }
            "destinationsRecentes" -> {
                recentes.value = lireRecentes()
                destinations.value = composerDestinations()
            }
            "audioMotoInterdit" -> audioMotoInterdit.value = prefs.getBoolean("audioMotoInterdit", true)
            "casquePrefere" -> casquePrefere.value = prefs.getString("casquePrefere", "") ?: ""
            "motoSansMainsLibres" -> motoSansMainsLibres.value = prefs.getBoolean("motoSansMainsLibres", true)
            "decouverteAnticipee" -> decouverteAnticipee.value = prefs.getBoolean("decouverteAnticipee", true)
            "enregistrerEcranMoto" -> enregistrerEcranMoto.value = prefs.getBoolean("enregistrerEcranMoto", false)
            "qualiteCarte" -> qualiteCarte.value = prefs.getInt("qualiteCarte", QUALITE_CARTE_DEFAUT)
            "retourCarte" -> retourCarte.value = prefs.getInt("retourCarte", RETOUR_CARTE_DEFAUT)
            "scansNavCoupes" -> scansNavCoupes.value = prefs.getBoolean("scansNavCoupes", false)
            "scanGoogleEnSommeil" -> scanGoogleEnSommeil.value =
                prefs.getBoolean("scanGoogleEnSommeil", false)
            "cleMeteoFrance" -> cleMeteoFrance.value = lireCleMeteoFrance()
            "messagesSurMoto" -> messagesSurMoto.value = prefs.getBoolean("messagesSurMoto", true)
            "textos" -> textos.value = lireTextos()
            "messageriesCochees", "messageriesDecochees", "messageriesVues" -> {
                messageriesCochees.value = prefs.getStringSet("messageriesCochees", emptySet()) ?: emptySet()
                messageriesDecochees.value = prefs.getStringSet("messageriesDecochees", emptySet()) ?: emptySet()
                messageriesVues.value = prefs.getStringSet("messageriesVues", emptySet()) ?: emptySet()
            }
        }
    }

    init {
        // Les lignes décochées d'office et encore jamais vues passent dans les exclusions.
        decocherLignesNouvelles()
        prefs.registerOnSharedPreferenceChangeListener(ecouteur)
        // Au lancement, le choix de navigation s'aligne sur l'ordre des applis autorisées.
        suivreOrdreNavigation()
    }

    /** La clé Météo-France en service : la personnelle, sinon celle par défaut. */
    val cleMeteoFrance = MutableStateFlow(lireCleMeteoFrance())

    /** Exclut de la navigation les lignes décochées d'office qu'on n'a encore jamais vues,
     *  et les note comme vues. */
    private fun decocherLignesNouvelles() {
        val vues = prefs.getStringSet("lignesVues", emptySet()) ?: emptySet()
        // Décochées et pas vues : une ligne qu'on n'a encore jamais vue.
        val neuves = Variante.DECOCHEES_D_OFFICE - vues
        if (neuves.isEmpty()) return
        val exclusions = exclusionsNavigation.value + neuves
        exclusionsNavigation.value = exclusions
        prefs.edit()
            .putStringSet("excluesNavigation", exclusions)
            .putStringSet("lignesVues", vues + neuves)
            .apply()
    }

    fun reglerAudioMotoInterdit(interdit: Boolean) {
        if (audioMotoInterdit.value == interdit) return
        audioMotoInterdit.value = interdit
        prefs.edit().putBoolean("audioMotoInterdit", interdit).apply()
        Journal.log("Réglages : audio de la moto ${if (interdit) "interdit" else "autorisé"}")
    }

    private fun lireCleMeteoFrance(): String =
        (prefs.getString("cleMeteoFrance", "") ?: "").ifEmpty { CLE_METEO_FRANCE_DEFAUT }

    /** Enregistre la clé personnelle ; la clé par défaut ou une clé vide l'efface. */
    fun reglerCleMeteoFrance(cle: String) {
        val propre = cle.trim()
        val perso = if (propre == CLE_METEO_FRANCE_DEFAUT) "" else propre
        if ((prefs.getString("cleMeteoFrance", "") ?: "") == perso) return
        prefs.edit().putString("cleMeteoFrance", perso).apply()
        cleMeteoFrance.value = lireCleMeteoFrance()
        Journal.log("Réglages : clé Météo-France " + when {
            perso.isNotEmpty() -> "enregistrée (${perso.length} caractères)"
            CLE_METEO_FRANCE_DEFAUT.isEmpty() -> "effacée"
            else -> "personnelle effacée, retour à la clé fournie avec l'appli"
        })
    }

    fun reglerDecouverteAnticipee(actif: Boolean) {
        if (decouverteAnticipee.value == actif) return
        decouverteAnticipee.value = actif
        prefs.edit().putBoolean("decouverteAnticipee", actif).apply()
        Journal.log("Réglages : recherche Wi-Fi anticipée ${if (actif) "activée" else "coupée"}")
    }

    fun reglerMotoSansMainsLibres(actif: Boolean) {
        if (motoSansMainsLibres.value == actif) return
        motoSansMainsLibres.value = actif
        prefs.edit().putBoolean("motoSansMainsLibres", actif).apply()
        Journal.log("Réglages : « la moto ne voit pas les appels » ${if (actif) "activé" else "coupé"}")
    }

    fun reglerQualiteCarte(qualite: Int) {
        if (qualiteCarte.value == qualite) return
        qualiteCarte.value = qualite
        prefs.edit().putInt("qualiteCarte", qualite).apply()
        Journal.log("Réglages : qualité de la carte $qualite")
    }

    fun reglerRetourCarte(secondes: Int) {
        if (retourCarte.value == secondes) return
        retourCarte.value = secondes
        prefs.edit().putInt("retourCarte", secondes).apply()
        Journal.log("Réglages : retour de la carte " +
            if (secondes > 0) "après $secondes s sans toucher le téléphone" else "seulement téléphone rangé")
    }

    fun reglerScansNavCoupes(coupes: Boolean) {
        if (scansNavCoupes.value == coupes) return
        scansNavCoupes.value = coupes
        prefs.edit().putBoolean("scansNavCoupes", coupes).apply()
        Journal.log("Réglages : scans Bluetooth de Waze et de Maps ${if (coupes) "à couper" else "à rendre"}")
        ScansBluetooth.appliquer(ctx, coupes, "réglage")
    }

    fun reglerScanGoogleEnSommeil(sommeil: Boolean) {
        if (scanGoogleEnSommeil.value == sommeil) return
        scanGoogleEnSommeil.value = sommeil
        prefs.edit().putBoolean("scanGoogleEnSommeil", sommeil).apply()
        Journal.log("Réglages : scan Bluetooth des services Google " +
            if (sommeil) "en sommeil pendant les sorties" else "laissé en service")
        // Remis en service : on réveille le scan tout de suite.
        if (!sommeil) ScansBluetooth.sommeilGoogle(ctx, false, "réglage")
    }

    private fun lireOrdre(cle: String): List<String> =
        prefs.getString(cle, "")!!.split(',').filter { it.isNotEmpty() }

    /** Ordonne une liste d'applis selon l'ordre choisi. Ce qui n'y est pas arrive à la fin,
     *  par ordre alphabétique : une appli installée depuis la dernière visite a donc une
     *  place, sans jamais faire bouger ce qu'on a déjà classé. */
    fun ordonner(applis: List<ChoixAppli>, ordre: List<String>): List<ChoixAppli> {
        val rang = ordre.withIndex().associate { (position, paquet) -> paquet to position }
        return applis.sortedWith(compareBy(
            { rang[it.paquet] ?: Int.MAX_VALUE },
            { it.nom.lowercase() },
        ))
    }

    /** Les applis de navigation montrées sur la moto, dans l'ordre choisi. */
    fun applisNavigation(): List<ChoixAppli> =
        candidatsNavigation().filterNot { it.paquet in exclusionsNavigation.value }

    /** Les applis de musique montrées sur la moto, dans l'ordre choisi. */
    fun applisMusique(): List<ChoixAppli> =
        candidatsMusique().filterNot { it.paquet in exclusionsMusique.value }

    /** Toutes les applis de navigation possibles, variantes comprises, dans l'ordre choisi.
     *
     *  Trois sources : les applis connues, celles qui ouvrent un itinéraire
     *  « google.navigation », et celles qui déclarent un service Android Auto de navigation. */
    fun candidatsNavigation(): List<ChoixAppli> {
        val connues = SourceGuidage.applisNavigation.mapNotNull { choix(it) }
        val queMapsSait = lister(
            Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=Bayonne")))
        val carAppService = try {
            @Suppress("DEPRECATION")
            pm.queryIntentServices(
                Intent("androidx.car.app.CarAppService")
                    .addCategory("androidx.car.app.category.NAVIGATION"), 0)
                .mapNotNull { choix(it.serviceInfo.packageName) }
        } catch (e: Throwable) { emptyList() }
        // On déduplique, puis chaque candidat apporte ses variantes, avec le nom donné
        // par Variante quand il y en a un.
        val candidats = (connues + queMapsSait + carAppService).distinctBy { it.paquet }
            .flatMap { base ->
                val nom = Variante.nom(base.paquet) ?: base.nom
                listOf(base.copy(nom = nom)) +
                    Variante.enPlus(base.paquet).map { ChoixAppli(it, Variante.nom(it) ?: base.nom) }
            }
        return ordonner(candidats, ordreNavigation.value)
    }

    /** Toutes les applis de musique possibles, dans l'ordre choisi : les applis connues,
     *  celles de la catégorie musique, et celles qui déclarent un média Android Auto. */
    fun candidatsMusique(): List<ChoixAppli> {
        val candidats = (APPLIS_MUSIQUE_CONNUES.mapNotNull { choix(it) } +
            lister(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC)) +
            try { applisMediaAndroidAuto().mapNotNull { choix(it) } } catch (e: Throwable) { emptyList() })
            .distinctBy { it.paquet }
        return ordonner(candidats, ordreMusique.value)
    }

    /** Les paquets qui offrent un MediaBrowserService et se déclarent média pour Android Auto. */
    @Suppress("DEPRECATION")
    private fun applisMediaAndroidAuto(): List<String> {
        val paquets = pm.queryIntentServices(Intent("android.media.browse.MediaBrowserService"), 0)
            .map { it.serviceInfo.packageName }.distinct()

        // On écarte l'appli elle-même et celles de MEDIA_ECARTEES.
        return paquets.filter { it != ctx.packageName && it !in MEDIA_ECARTEES && declareMediaAndroidAuto(it) }
    }

    /** L'appli dit-elle savoir être lue sur un écran d'auto ? */
    @Suppress("DEPRECATION")
    private fun declareMediaAndroidAuto(paquet: String): Boolean = try {
        val ressources = pm.getApplicationInfo(paquet, PackageManager.GET_META_DATA).metaData
            ?.getInt("com.google.android.gms.car.application", 0) ?: 0
        if (ressources == 0) false
        else {
            val xml = pm.getResourcesForApplication(paquet).getXml(ressources)
            var trouve = false
            while (!trouve && xml.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                trouve = xml.eventType == org.xmlpull.v1.XmlPullParser.START_TAG &&
                    xml.name == "uses" && xml.getAttributeValue(null, "name") == "media"
            }
            xml.close()
            trouve
        }
    } catch (e: Throwable) {
        false
    }

    // Une appli désinstallée ou introuvable donne null.
    private fun choix(paquet: String): ChoixAppli? = try {
        ChoixAppli(paquet, pm.getApplicationLabel(pm.getApplicationInfo(paquet, 0)).toString())
    } catch (e: Exception) {
        null
    }

    private fun lister(intention: Intent): List<ChoixAppli> =
        pm.queryIntentActivities(intention, PackageManager.MATCH_DEFAULT_ONLY)
            .map { ChoixAppli(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
            .distinctBy { it.paquet }
            .sortedBy { it.nom.lowercase() }

    /** Un signalement est-il possible vers l'appli de navigation choisie ? */
    fun signalementPossible(): Boolean =
        Signalement.possible(ctx.packageManager, appliNavigation.value?.let(Variante::paquet))

    fun nomAppli(paquet: String?): String {
        if (paquet == null) return ""
        return try {
            Variante.nom(paquet)
                ?: pm.getApplicationLabel(pm.getApplicationInfo(Variante.paquet(paquet), 0)).toString()
        } catch (e: Exception) {
            paquet
        }
    }

    /** Les messageries possibles : le SMS du téléphone, les messageries connues et
     *  celles déjà vues, par ordre alphabétique. */
    fun candidatsMessages(): List<ChoixAppli> {
        val paquets = (listOf(appliSms()) + MESSAGERIES_CONNUES + messageriesVues.value)
            .filter { it.isNotEmpty() }.distinct()
        return paquets.mapNotNull { choix(it) }.sortedBy { it.nom.lowercase() }
    }

    /** Vrai si l'appli n'a pas le droit de poster des notifications (Android 13 et plus). */
    fun notificationsCoupees(paquet: String): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            pm.checkPermission(android.Manifest.permission.POST_NOTIFICATIONS, paquet) !=
                PackageManager.PERMISSION_GRANTED

    fun densiteCarte(paquet: String): Int = CarteRepliquee.densite(ctx, paquet)

    /** La densité propre à cette appli si elle en a une, sinon 160 dpi. */
    fun densiteCarteParDefaut(paquet: String): Int =
        CarteRepliquee.DPI_PAR_APPLI[paquet] ?: 160

    fun reglerDensiteCarte(paquet: String, dpi: Int) {
        prefs.edit().apply {
            if (dpi == densiteCarteParDefaut(paquet)) remove("dpiCarte.$paquet")
            else putInt("dpiCarte.$paquet", dpi)
        }.apply()
        Journal.log("Applis : carte de " + paquet + " à " + dpi + " dpi")
    }

    /** Les messageries autorisées dont les notifications sont coupées : la moto n'en verra rien. */
    fun messageriesMuettes(): List<ChoixAppli> {
        if (!messagesSurMoto.value) return emptyList()
        return candidatsMessages().filter { messagerieAutorisee(it.paquet) && notificationsCoupees(it.paquet) }
    }

    /** L'appli de SMS par défaut, ou vide. */
    private fun appliSms(): String = runCatching { Telephony.Sms.getDefaultSmsPackage(ctx) }.getOrNull().orEmpty()

    /** Une messagerie est autorisée si tu l'as cochée, ou si c'est le SMS du
     *  téléphone ou une messagerie connue — à moins que tu n'aies dit l'exclure. */
    fun messagerieAutorisee(paquet: String): Boolean =
        paquet !in messageriesDecochees.value &&
            (paquet in messageriesCochees.value || paquet == appliSms() || paquet in MESSAGERIES_CONNUES)

    fun autoriserMessagerie(paquet: String, autorisee: Boolean) {
        val cochees = if (autorisee) messageriesCochees.value + paquet else messageriesCochees.value - paquet
        val decochees = if (autorisee) messageriesDecochees.value - paquet else messageriesDecochees.value + paquet
        messageriesCochees.value = cochees
        messageriesDecochees.value = decochees
        prefs.edit()
            .putStringSet("messageriesCochees", cochees)
            .putStringSet("messageriesDecochees", decochees)
            .apply()
        Journal.log("Réglages : messages de ${nomAppli(paquet)} ${if (autorisee) "autorisés" else "exclus"}")
    }

    fun noterMessagerieVue(paquet: String) {
        if (paquet == appliSms() || paquet in MESSAGERIES_CONNUES || paquet in messageriesVues.value) return
        val vues = messageriesVues.value + paquet
        messageriesVues.value = vues
        prefs.edit().putStringSet("messageriesVues", vues).apply()
        Journal.log("Réglages : ${nomAppli(paquet)} envoie des messages, ajoutée à la liste du téléphone (décochée)")
    }

    fun reglerMessagesSurMoto(actif: Boolean) {
        if (messagesSurMoto.value == actif) return
        messagesSurMoto.value = actif
        prefs.edit().putBoolean("messagesSurMoto", actif).apply()
        Journal.log("Réglages : messages reçus sur la moto ${if (actif) "activés" else "coupés"}")
    }

    fun reglerEnregistrerEcranMoto(actif: Boolean) {
        if (enregistrerEcranMoto.value == actif) return
        enregistrerEcranMoto.value = actif
        prefs.edit().putBoolean("enregistrerEcranMoto", actif).apply()
        Journal.log("Réglages : enregistrement de l'écran moto ${if (actif) "activé" else "coupé"}")
    }

    fun choisirCasque(adresse: String) {
        if (casquePrefere.value == adresse) return
        casquePrefere.value = adresse
        prefs.edit().putString("casquePrefere", adresse).apply()
        Journal.log("Réglages : casque préféré ${adresse.ifEmpty { "au choix d'Android" }}")
    }

    fun reglerDomicile(adresse: String) = reglerAdresse("domicile", domicile, adresse)

    // --- Lieux, adresses du profil système et favoris ----

    /**
     * Les adresses du compte du téléphone, classées par type (Android : 1 domicile,
     * 2 travail).
     */
    fun adressesProfil(): Map<Int, String> {
        if (!peutLireContacts()) return emptyMap()
        val trouvees = HashMap<Int, String>()
        try {
            ctx.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                arrayOf(
                    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ),
                "${ContactsContract.Data.MIMETYPE} = ?",
                arrayOf(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE),
                null,
            )?.use { curseur ->
                while (curseur.moveToNext()) {
                    val adresse = curseur.getString(0)?.replace('\n', ' ')?.trim().orEmpty()
                    if (adresse.isNotEmpty()) trouvees.putIfAbsent(curseur.getInt(1), adresse)
                }
            }
        } catch (e: Exception) {
            Journal.erreur("Réglages : adresses du profil", e)
        }
        return trouvees
    }

    /** Les contacts marqués favoris de l'appli Contacts qui portent une adresse, MAX_FAVORIS au plus. */
    fun adressesFavoris(): List<Pair<String, String>> {
        if (!peutLireContacts()) return emptyList()
        val trouvees = LinkedHashMap<String, String>()
        try {
            ctx.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                ),
                "${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.Contacts.STARRED} = 1",
                arrayOf(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE),
                "${ContactsContract.Data.DISPLAY_NAME} ASC",
            )?.use { curseur ->
                while (curseur.moveToNext() && trouvees.size < MAX_FAVORIS) {
                    val nom = curseur.getString(0)?.trim().orEmpty()
                    val adresse = curseur.getString(1)?.replace('\n', ' ')?.trim().orEmpty()
                    if (nom.isNotEmpty() && adresse.isNotEmpty()) trouvees.putIfAbsent(nom, adresse)
                }
            }
        } catch (e: Exception) {
            Journal.erreur("Réglages : adresses des favoris", e)
        }
        return trouvees.toList()
    }

    private fun peutLireContacts(): Boolean =
        ctx.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    fun reglerBureau(adresse: String) = reglerAdresse("bureau", bureau, adresse)

    private fun reglerAdresse(cle: String, flux: MutableStateFlow<String>, adresse: String) {
        val propre = adresse.trim()
        if (flux.value == propre) return
        flux.value = propre
        prefs.edit().putString(cle, propre).apply()
        destinations.value = composerDestinations()
    }

    fun enregistrerLieu(index: Int?, nom: String, adresse: String) {
        val leNom = nom.trim()
        val laPlace = adresse.trim()
        if (leNom.isEmpty() || laPlace.isEmpty()) return
        val liste = lieux.value.toMutableList()
        if (index != null && index in liste.indices) liste[index] = leNom to laPlace
        else liste.add(leNom to laPlace)
        ecrireLieux(liste)
        Journal.log("Réglages : lieu « $leNom » enregistré")
    }

    fun supprimerLieu(index: Int) {
        val liste = lieux.value.toMutableList()
        if (index !in liste.indices) return
        val nom = liste.removeAt(index).first
        ecrireLieux(liste)
        Journal.log("Réglages : lieu « $nom » supprimé")
    }

    private fun ecrireLieux(liste: List<Pair<String, String>>) {
        lieux.value = liste
        prefs.edit().putString("lieux", ecrirePaires(liste)).apply()
        destinations.value = composerDestinations()
    }

    fun oublierRecente(adresse: String?) {
        recentes.value = if (adresse == null) emptyList()
        else recentes.value.filter { !it.second.equals(adresse, ignoreCase = true) }
        prefs.edit().putString("destinationsRecentes", ecrirePaires(recentes.value)).apply()
        destinations.value = composerDestinations()
    }

    fun ajouterRecente(destination: Destination) {
        // Les destinations réglées ont leur ligne dédiée : on ne les recopie pas ici.
        if (destination.adresse.isBlank() ||
            destination.genre == GenreDestination.DOMICILE ||
            destination.genre == GenreDestination.BUREAU ||
            destination.genre == GenreDestination.LIEU) return
        val liste = (listOf(destination.libelle to destination.adresse) +
            recentes.value.filter { !it.second.equals(destination.adresse, ignoreCase = true) })
            .take(MAX_RECENTES)
        recentes.value = liste
        prefs.edit().putString("destinationsRecentes", ecrirePaires(liste)).apply()
        destinations.value = composerDestinations()
    }

    private fun lireTextos(): List<String> {
        val enregistres = prefs.getString("textos", null)
            ?: // Première ouverture : on amorce la liste avec les quatre textos par défaut.
            return listOf(R.string.texto_defaut_1, R.string.texto_defaut_2,
                R.string.texto_defaut_3, R.string.texto_defaut_4).map(ctx::getString)
        return enregistres.split('\n').filter { it.isNotBlank() }
    }

    fun enregistrerTexto(index: Int?, texte: String) {
        val propre = texte.replace('\n', ' ').trim()
        if (propre.isEmpty()) return
        val liste = textos.value.toMutableList()
        if (index != null && index in liste.indices) liste[index] = propre
        else if (liste.size < MAX_TEXTOS) liste.add(propre)
        else return
        ecrireTextos(liste)
        Journal.log("Réglages : texto tout prêt enregistré (${liste.size} en tout)")
    }

    fun supprimerTexto(index: Int) {
        val liste = textos.value.toMutableList()
        if (index !in liste.indices) return
        liste.removeAt(index)
        ecrireTextos(liste)
        Journal.log("Réglages : texto tout prêt supprimé (${liste.size} restants)")
    }

    private fun ecrireTextos(liste: List<String>) {
        textos.value = liste
        prefs.edit().putString("textos", liste.joinToString("\n")).apply()
    }

    private fun lireRecentes(): List<Pair<String, String>> =
        lirePaires("destinationsRecentes")

    // Une ligne par paire « libellé <TAB> adresse ». Tabulations et retours à la ligne
    // sont remplacés par des espaces à l'écriture.
    private fun lirePaires(cle: String): List<Pair<String, String>> =
        prefs.getString(cle, "").orEmpty().split('\n')
            .filter { '\t' in it }
            .map { it.substringBefore('\t') to it.substringAfter('\t') }

    private fun ecrirePaires(liste: List<Pair<String, String>>): String =
        liste.joinToString("\n") { (libelle, adresse) ->
            libelle.replace('\t', ' ').replace('\n', ' ') + '\t' + adresse.replace('\t', ' ').replace('\n', ' ')
        }

    fun composerDestinations(): List<Destination> {
        // Le profil du téléphone ne sert que si le domicile ou le bureau manque.
        val profil: Map<Int, String> =
            if (domicile.value.isNotEmpty() && bureau.value.isNotEmpty()) emptyMap() else adressesProfil()
        val domicileValeur = domicile.value.ifEmpty {
            profil[ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME].orEmpty()
        }
        val bureauValeur = bureau.value.ifEmpty {
            profil[ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK].orEmpty()
        }
        val fixes = listOf(
            DESTINATION_VOIX,
            Destination("Domicile", domicileValeur, GenreDestination.DOMICILE),
            Destination("Bureau", bureauValeur, GenreDestination.BUREAU),
        )
        val deja = fixes.map { it.adresse.lowercase() }.toMutableSet()
        val variables = mutableListOf<Destination>()
        for ((nom, adresse) in lieux.value)
            if (deja.add(adresse.lowercase())) variables.add(Destination(nom, adresse, GenreDestination.LIEU))
        for ((nom, adresse) in recentes.value)
            if (deja.add(adresse.lowercase())) variables.add(Destination(nom, adresse, GenreDestination.RECENTE))
        // Les favoris remplissent ce qui reste, jusqu'à leur quota.
        for ((nom, adresse) in adressesFavoris())
            if (deja.add(adresse.lowercase())) variables.add(Destination(nom, adresse, GenreDestination.FAVORI))
        return fixes + variables + DESTINATION_CARTE
    }

    private val navChoisieSurMoto: Boolean
        get() = prefs.getBoolean("navChoisieSurMoto", false)

    /**
     * Aligne l'appli de navigation sur la première appli autorisée, sauf si un choix
     * fait sur la moto porte encore sur une appli autorisée.
     */
    fun suivreOrdreNavigation() {
        val autorisees = applisNavigation().map { it.paquet }
        val actuel = appliNavigation.value

        if (navChoisieSurMoto && actuel != null && actuel in autorisees) return

        if (navChoisieSurMoto) prefs.edit().putBoolean("navChoisieSurMoto", false).apply()
        val nouvelle = autorisees.firstOrNull()
        if (nouvelle != actuel) poserNavigation(nouvelle)
    }

    /** Pose l'appli de musique choisie, ou null. */
    fun choisirMusique(paquet: String?) {
        appliMusique.value = paquet
        prefs.edit().putString("appliMusique", paquet).apply()
    }

    fun choisirNavigation(paquet: String?) {
        // Ce choix est tien, pas celui du classement : ni le détrôner par l'ordre
        // des candidats ni le laisser retomber à la réouverture de l'écran.
        prefs.edit().putBoolean("navChoisieSurMoto", paquet != null).apply()
        poserNavigation(paquet)
    }

    private fun poserNavigation(paquet: String?) {
        appliNavigation.value = paquet
        if (prefs.getString("appliNavigation", null) != paquet)
            prefs.edit().putString("appliNavigation", paquet).apply()
    }

    fun autoriser(tuile: Tuile, paquet: String, autorisee: Boolean) {
        when (tuile) {
            Tuile.NAVIGATION -> {
                val exclusions = if (autorisee) exclusionsNavigation.value - paquet else exclusionsNavigation.value + paquet
                exclusionsNavigation.value = exclusions
                prefs.edit().putStringSet("excluesNavigation", exclusions).apply()
                // Le choix de navigation suit l'ordre des applis autorisées.
                suivreOrdreNavigation()
            }
            Tuile.MUSIQUE -> {
                val exclusions = if (autorisee) exclusionsMusique.value - paquet else exclusionsMusique.value + paquet
                exclusionsMusique.value = exclusions
                prefs.edit().putStringSet("excluesMusique", exclusions).apply()
                // Écartée, elle ne doit plus occuper le choix : sinon la page resterait
                // sur un bouton qui ne peut plus sortir.
                if (!autorisee && appliMusique.value == paquet)
                    choisirMusique(applisMusique().firstOrNull()?.paquet)
            }
            else -> return
        }
        Journal.log("Réglages : ${nomAppli(paquet)} ${if (autorisee) "autorisée" else "exclue"} ($tuile)")
    }

    /**
     * Déplace une appli à la place d'une autre dans l'ordre de la tuile.
     *
     * On bouge sur l'ordre affiché plutôt que sur l'ordre réglé : les deux peuvent avoir
     * divergé (une appli posée depuis et classée à la fin), et c'est l'affichage que
     * l'utilisateur regarde.
     */
    fun deplacer(tuile: Tuile, paquet: String, cible: String, affiche: List<String>) {
        val (flux, cle) = when (tuile) {
            Tuile.NAVIGATION -> ordreNavigation to "ordreNavigation"
            Tuile.MUSIQUE -> ordreMusique to "ordreMusique"
            else -> return
        }
        val liste = affiche.toMutableList()
        val de = liste.indexOf(paquet)
        // Absente de la liste, ou déposée sur soi-même : rien à faire.
        val a = liste.indexOf(cible)
        if (de < 0 || a < 0 || de == a) return
        liste.removeAt(de)
        // On la repose à l'ancienne place de la cible.
        liste.add(a, paquet)
        flux.value = liste
        prefs.edit().putString(cle, liste.joinToString(",")).apply()
        if (tuile == Tuile.NAVIGATION) suivreOrdreNavigation()
    }

    companion object {
        /** La clé Météo-France fournie avec l'appli. */
        val CLE_METEO_FRANCE_DEFAUT = ""

        /** Les qualités de carte proposées. */
        val QUALITES_CARTE = listOf(80, 90, 95)
        const val QUALITE_CARTE_DEFAUT = 80

        /** Les délais de retour de la carte proposés. 0 : seulement téléphone rangé. */
        val RETOURS_CARTE = listOf(5, 15, 30, 0)
        const val RETOUR_CARTE_DEFAUT = 15

        /** Le nombre maximal de textos tout prêts. */
        const val MAX_TEXTOS = 8

        val MESSAGERIES_CONNUES = listOf(
            "com.whatsapp", "com.whatsapp.w4b", "org.thoughtcrime.securesms",
            "org.telegram.messenger", "com.facebook.orca",
            "com.google.android.apps.messaging", "com.samsung.android.messaging",
            "com.viber.voip", "jp.naver.line.android", "ch.threema.app", "im.vector.app",
        )

        /** Les paquets média jamais proposés pour la musique. */
        val MEDIA_ECARTEES = setOf(
            "com.google.android.googlequicksearchbox",
            "com.phonecrm.phonecrm_proto",
        )

        /** Le quota que les réglages laissent aux favoris de l'appli Contacts. */
        const val MAX_FAVORIS = 6

        /** Le nombre de destinations récentes gardées. */
        const val MAX_RECENTES = 4

        val APPLIS_MUSIQUE_CONNUES = listOf(
            "com.spotify.music",
            "deezer.android.app",
            "com.google.android.apps.youtube.music",
            "com.apple.android.music",
            "",
            "com.aspiro.tidal",
            "",
            "com.soundcloud.android",
            "com.sec.android.app.music", // Samsung
            "com.google.android.music", // Play Musique, pour qui l'a gardé
            "de.radio.android.prime", // Radio.de
            "com.radiofrance.radio.radiofrance.android",
            "tunein.player",
            "com.bambuna.podcastaddict",
            "au.com.shiftyjelly.pocketcasts",
            "com.audible.application",
            "lesindesradios.mobile.android",
        )
    }
}
