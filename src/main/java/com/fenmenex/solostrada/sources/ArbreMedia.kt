/*
 * Connects to another app's MediaBrowserService, lists the children of a node by subscribing to
 * it, and plays an item through a MediaController built from the session token. The browser, the
 * controller and the subscription map are changed only inside blocks posted to the main looper, so
 * connecter, enfants and fermer take effect in the order they were called. surPret must have run
 * before enfants or jouer can do anything: enfants returns silently while there is no browser, and
 * jouer only logs when there is no controller. The companion finds the service through the
 * PackageManager and runs a manual probe that writes its findings to the journal.
 */
package com.fenmenex.solostrada.sources

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.browse.MediaBrowser
import android.media.session.MediaController
import android.os.Handler
import android.os.Looper
import android.service.media.MediaBrowserService
import com.fenmenex.solostrada.Journal

/**
 * Parcourt l'arborescence média d'une autre application, à travers son
 * [MediaBrowserService], et y lance la lecture d'un média par son id.
 */
class ArbreMedia(private val ctx: Context, val paquet: String) {

    /**
     * Main-thread handler: all browser calls and every access to abonnements go through main.post,
     * so the map is only ever touched on that one thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var navigateur: MediaBrowser? = null
    var controleur: MediaController? = null
        private set
    var racine: String? = null
        private set
    // Le rappel d'abonnement de chaque nœud, gardé pour pouvoir le retirer.
    private val abonnements = HashMap<String, MediaBrowser.SubscriptionCallback>()

    /** Le service exposé par le paquet, s'il en a un. */
    fun service(): ComponentName? = Companion.service(ctx, paquet)

    /** Se connecte au service puis crée le contrôleur ; [surPret] est appelé une fois connecté. */
    fun connecter(surPret: () -> Unit, surEchec: (String) -> Unit) {
        val service = service()
        if (service == null) {
            surEchec("$paquet n'expose pas d'arborescence média")
            return
        }
        // When the package has no service, surEchec runs at once on the caller's thread. In every
        // other case it runs later, on the main thread.
        main.post {
            try {
                val nav = MediaBrowser(ctx, service, object : MediaBrowser.ConnectionCallback() {
                    override fun onConnected() {
                        // navigateur is assigned before connect() is called, so it is normally set
                        // here. If fermer has already cleared it, the callback returns and surPret
                        // is never called.
                        val n = navigateur ?: return
                        racine = n.root
                        // If the controller cannot be built, surPret still runs with controleur
                        // null, and later calls to jouer only write a log line.
                        controleur = try {
                            MediaController(ctx, n.sessionToken)
                        } catch (e: Exception) {
                            Journal.erreur("Arbre : contrôleur", e)
                            null
                        }
                        Journal.log(
                            "Arbre : connecté à ${service.flattenToShortString()}, " +
                                "racine « ${n.root} »"
                        )
                        surPret()
                    }

                    // A suspension is only logged. Neither surPret nor surEchec is called, so the
                    // caller is not told.
                    override fun onConnectionSuspended() {
                        Journal.log("Arbre : connexion suspendue ($paquet)")
                    }

                    override fun onConnectionFailed() {
                        Journal.log("Arbre : connexion refusée par $paquet")
                        surEchec("$paquet refuse la connexion")
                    }
                }, null)
                navigateur = nav
                nav.connect()
            } catch (e: Exception) {
                Journal.erreur("Arbre : connexion à $paquet", e)
                surEchec(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /**
     * True only when a browser exists and reports itself connected. It is false before connecter's
     * posted block has run and after fermer.
     */
    val connecte: Boolean get() = navigateur?.isConnected == true

    /** Les enfants du nœud [idParent] (la racine si `null`), puis [surListe].
     *
     *  Un abonnement déjà en place sur ce nœud est d'abord retiré. */
    fun enfants(idParent: String?, surListe: (List<NoeudMedia>) -> Unit) {
        // This is read outside the post. A call made right after connecter, before its block has
        // run, finds null and is dropped without calling surListe.
        val nav = navigateur ?: return
        // A null parent means the root id reported by the connected browser.
        val id = idParent ?: nav.root
        main.post {
            // The previous callback for this id is removed first so the node never has two
            // subscriptions. Calling enfants("a") twice leaves only the second callback registered
            // and in the map.
            abonnements.remove(id)?.let { runCatching { nav.unsubscribe(id, it) } }
            val rappel = object : MediaBrowser.SubscriptionCallback() {
                override fun onChildrenLoaded(
                    parentId: String,
                    children: MutableList<MediaBrowser.MediaItem>
                ) = surListe(children.map { noeud(it) })

                override fun onError(parentId: String) {
                    Journal.log("Arbre : erreur sur le nœud « $parentId » ($paquet)")
                    surListe(emptyList())
                }
            }
            // The callback is stored before subscribe so that fermer can later unsubscribe it.
            abonnements[id] = rappel
            try {
                nav.subscribe(id, rappel)
            } catch (e: Exception) {
                Journal.erreur("Arbre : abonnement à $id", e)
                surListe(emptyList())
            }
        }
    }

    /** Demande au contrôleur de lire le média dont l'id est dans le nœud. */
    fun jouer(noeud: NoeudMedia) {
        val c = controleur
        if (c == null) {
            Journal.log("Arbre : pas de contrôleur pour jouer « ${noeud.titre} »")
            return
        }
        Journal.log("Arbre : lecture de « ${noeud.titre} » (${noeud.id}) dans $paquet")
        // No extras are passed, and the result is not checked. The outcome can only be seen
        // through the controller's playback state.
        c.transportControls.playFromMediaId(noeud.id, null)
    }

    fun fermer() {
        // Because it is posted, this cleanup runs after any connecter or enfants blocks already
        // queued. Each unsubscribe and the disconnect are wrapped in runCatching so that one
        // failure does not stop the rest.
        main.post {
            val nav = navigateur
            abonnements.forEach { (id, rappel) -> runCatching { nav?.unsubscribe(id, rappel) } }
            abonnements.clear()
            runCatching { nav?.disconnect() }
            navigateur = null
            controleur = null
        }
    }

    /**
     * A null media id becomes an empty string. The subtitle falls back to the description and is
     * empty when both are null.
     */
    private fun noeud(item: MediaBrowser.MediaItem): NoeudMedia {
        val d = item.description
        return NoeudMedia(
            id = item.mediaId.orEmpty(),
            titre = d.title?.toString().orEmpty(),
            sousTitre = d.subtitle?.toString() ?: d.description?.toString().orEmpty(),
            lisible = item.isPlayable,
            parcourable = item.isBrowsable,
            icone = d.iconBitmap
        )
    }

    companion object {
        /** Le service de médiathèque exposé par [paquet], s'il en a un. */
        fun service(ctx: Context, paquet: String): ComponentName? =
            ctx.packageManager
                .queryIntentServices(
                    Intent(MediaBrowserService.SERVICE_INTERFACE).setPackage(paquet), 0
                )
                .firstOrNull()
                ?.serviceInfo
                ?.let { ComponentName(it.packageName, it.name) }

        /**
         * Holds the last probe so that a new essayer call closes the previous one first.
         */
        private var essai: ArbreMedia? = null

        /**
         * Essai à la main, rapporté dans le journal :
         * - le service déclaré par le paquet ;
         * - la connexion et, selon les paramètres, la lecture d'un média, les enfants
         *   d'un nœud, ou la racine et les enfants de ses premiers dossiers.
         */
        fun essayer(
            ctx: Context,
            paquet: String,
            /** Sonder *ce* nœud plutôt que la racine. */
            noeud: String? = null,
            /** Lire ce média une fois connecté, puis rapporter l'état de lecture et mettre en pause. */
            jouer: String? = null
        ) {
            essai?.fermer()
            val a = ArbreMedia(ctx.applicationContext, paquet)
            essai = a
            val s = a.service()
            Journal.log("Arbre : service de $paquet = ${s?.flattenToShortString()}")
            a.connecter(
                {
                    if (jouer != null) {
                        // The media id is also used as the title, so the log lines name the id.
                        a.jouer(NoeudMedia(jouer, jouer, "", lisible = true, parcourable = false, icone = null))
                        // Five seconds after the play request, logs the playback state and title,
                        // then pauses playback.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val etat = a.controleur?.playbackState?.state
                            val titre = a.controleur?.metadata
                                ?.getString(android.media.MediaMetadata.METADATA_KEY_TITLE)
                            Journal.log("Arbre : état après lecture = $etat, titre « $titre » ; pause")
                            a.controleur?.transportControls?.pause()
                        }, 5000)
                    } else if (noeud != null) {
                        a.enfants(noeud) { ns ->
                            Journal.log("Arbre : « $noeud », ${ns.size} enfant(s)")
                            ns.forEach { Journal.log("Arbre :     ${it.resume()}") }
                        }
                    } else
                    a.enfants(null) { racine ->
                        Journal.log("Arbre : racine, ${racine.size} enfant(s)")
                        racine.forEach { Journal.log("Arbre :   ${it.resume()}") }
                        // Descendre d'un niveau dans les premiers dossiers de la racine.
                    for (fils in racine.filter { it.parcourable }.take(8)) {
                        a.enfants(fils.id) { ns ->
                            Journal.log("Arbre : « ${fils.titre} », ${ns.size} enfant(s)")
                            ns.take(12).forEach { Journal.log("Arbre :     ${it.resume()}") }
                        }
                    }
                    }
                },
                { raison -> Journal.log("Arbre : échec, $raison") }
            )
        }

        /**
         * Absent markers are replaced by spaces of the same width so the journal lines stay
         * aligned in columns.
         */
        private fun NoeudMedia.resume() = buildString {
            append(if (parcourable) "[dossier]" else "         ")
            append(if (lisible) "[lisible]" else "         ")
            append(" « $titre » ")
            if (sousTitre.isNotEmpty()) append("($sousTitre) ")
            append("id=$id")
            if (icone != null) append(" icône")
        }
    }
}
