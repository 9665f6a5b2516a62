/*
 * Binds to another app's exported service through a Messenger, subscribes to its state messages
 * and mirrors each one into `etat`, while sending commands such as talk, channel, power, reply and
 * volume back over the same binding. demarrer starts a retry loop that binds every 10 s while
 * unbound, and arreter unsubscribes, unbinds and resets the state. Every incoming state goes
 * through recevoir. recevoir logs changes, holds the radio volume between a floor and a target
 * stored in shared preferences, and derives the reply window and the return tracking by comparing
 * the previous state with the new one. Incoming messages, binding callbacks and delayed posts all
 * run on the main looper.
 */
package com.fenmenex.solostrada.sources

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.roundToInt

/**
 * Pont vers CitizenBand (0.9.14 au moins) par un Messenger lié à son service. Si
 * CitizenBand manque ou ne répond pas, on retente la liaison toutes les 10 s.
 */
class SourceCb(private val ctx: Context) {

    /**
     * Every update replaces the whole value with a copy, so collectors always receive complete
     * snapshots rather than partial changes.
     */
    val etat = MutableStateFlow(EtatCb())

    private val main = Handler(Looper.getMainLooper())
    private var service: Messenger? = null
    /**
     * True as soon as bindService accepts, before onServiceConnected runs; relier and arreter use
     * it to avoid binding twice and to know whether to unbind.
     */
    private var lie = false
    private var actif = false
    /**
     * Reset to 0 on a successful bind, so the next outage is logged on its first failure.
     */
    private var echecsSignales = 0

    /** Les préférences du poste : le volume voulu et le maximum du poste. */
    private val prefs = ctx.getSharedPreferences("cb", Context.MODE_PRIVATE)
    /**
     * -1 marks an absent value; takeIf turns it into null, so garderVolume seeds a target on the
     * first usable reception.
     */
    private var cible: Int? =
        prefs.getInt(CLE_VOLUME, -1).takeIf { it >= 0 }
    /** Le volume a-t-il déjà été imposé depuis la liaison ? */
    private var volumeImpose = false
    /** Dernier envoi de volume, pour ne pas juger sur un état vu trop tôt dans le pont. */
    private var dernierEnvoiVolume = 0L

    /**
     * Reacts to the target being written from elsewhere, for example by reglerVolumeVoulu. Writes
     * that equal cible are ignored, and that includes retenir's own writes, because retenir sets
     * cible before storing. A new value is pushed only while the radio is on and reports a volume;
     * otherwise garderVolume applies it later. With max 15 the floor is 3, so a stored 20 is sent
     * as 15. It is held in a field because SharedPreferences keeps its listeners only weakly.
     */
    private val ecouteurPrefs = SharedPreferences.OnSharedPreferenceChangeListener { p, cle ->
        if (cle != CLE_VOLUME) return@OnSharedPreferenceChangeListener
        val v = p.getInt(CLE_VOLUME, -1)
        if (v < 0 || v == cible) return@OnSharedPreferenceChangeListener
        cible = v
        val e = etat.value
        if (e.allume && e.volume >= 0) {
            envoyerVolume(v.coerceIn(plancher(e.volumeMax), e.volumeMax), e.volumeMax, "téléphone")
        }
    }

    /**
     * Set as replyTo on every outgoing message. Only MSG_ETAT is handled, and other codes are
     * consumed without effect.
     */
    private val reponses = Messenger(Handler(Looper.getMainLooper(), Handler.Callback { m ->
        if (m.what == MSG_ETAT) recevoir(m.data)
        true
    }))

    private val connexion = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // Resetting volumeImpose makes the first state after every (re)connection impose the
            // target volume. The full state arrives later through MSG_ETAT.
            service = Messenger(binder)
            volumeImpose = false
            envoyer(MSG_ABONNER)
            etat.value = etat.value.copy(relie = true)
            Journal.log("CB : relié à CitizenBand")
        }
        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            // Replaces the whole state, which drops channels, volume and reply data, and rechecks
            // whether the package is installed; lie is left untouched here.
            etat.value = EtatCb(relie = false, installee = installee())
            Journal.log("CB : CitizenBand déconnectée, nouvel essai dans 10 s")
        }
        // Liaison morte (mise à jour de CitizenBand ?) : libérer complètement, le
        // prochain essai relie à nouveau
        override fun onBindingDied(name: ComponentName) {
            service = null
            etat.value = EtatCb(relie = false, installee = installee())
            // Unbinding and clearing lie lets the next reessai tick call relier again.
            try { ctx.unbindService(this) } catch (_: Exception) {}
            lie = false
            Journal.log("CB : liaison morte (mise à jour ?), nouvel essai dans 10 s")
        }
    }

    fun demarrer() {
        actif = true
        prefs.registerOnSharedPreferenceChangeListener(ecouteurPrefs)
        // removeCallbacks first keeps a second demarrer from starting a parallel loop; run() binds
        // immediately instead of waiting 10 s.
        main.removeCallbacks(reessai); reessai.run()
    }

    fun arreter() {
        actif = false
        prefs.unregisterOnSharedPreferenceChangeListener(ecouteurPrefs)
        main.removeCallbacks(reessai)
        // Sent before clearing service, because envoyer does nothing once service is null.
        envoyer(MSG_DESABONNER)
        if (lie) {
            try { ctx.unbindService(connexion) } catch (_: Exception) {}
            lie = false
        }
        service = null; etat.value = EtatCb()
    }

    // Nouvel essai de liaison toutes les 10 s tant que la source est active
    private val reessai = object : Runnable {
        // Reschedules itself even while bound, so a later loss of binding is retried within 10 s;
        // the loop ends at the first tick after actif becomes false.
        override fun run() {
            if (!actif) return
            if (!lie) relier()
            main.postDelayed(this, 10_000)
        }
    }

    private fun relier() {
        if (lie) return
        val presente = installee()
        // Written only when the value differs, so it causes no needless state change.
        if (etat.value.installee != presente) etat.value = etat.value.copy(installee = presente)
        val i = Intent().setComponent(ComponentName(PAQUET, SERVICE))
        // A false return and a thrown exception both count as a failed bind.
        lie = try { ctx.bindService(i, connexion, Context.BIND_AUTO_CREATE) } catch (_: Exception) { false }
        // Because of the post-increment, failure 0 logs, failures 1–29 are silent, then 30, 60 and
        // so on log.
        if (!lie) {
            // CitizenBand absente ou sans pont : une fois, puis toutes les 5 min
            if (echecsSignales++ % 30 == 0)
                Journal.log("CB : CitizenBand absente ou sans pont (0.9.14 au moins) ; nouvel essai toutes les 10 s")
            // Libère aussi la liaison refusée avant le prochain essai
            try { ctx.unbindService(connexion) } catch (_: Exception) {}
        } else echecsSignales = 0
    }

    // ── Réception ───────────────────────────────────────────────────────────────

    private fun recevoir(b: Bundle) {
        // Missing strings become "" and missing booleans false, so absent fields never produce
        // nulls in CanalCb.
        val canaux = b.getParcelableArrayList<Bundle>("canaux").orEmpty().map { c ->
            CanalCb(c.getString("id") ?: "", c.getString("titre") ?: "",
                c.getString("sousTitre") ?: "", c.getString("ligne") ?: "",
                c.getInt("pastille"), c.getBoolean("peutParler"))
        }
        // An empty or missing dernierCanal means there is no last reception, and dernierRecu stays
        // null.
        val dernierRecu = b.getString("dernierCanal")?.takeIf { it.isNotEmpty() }?.let {
            DernierRecuCb(b.getString("dernierTx") ?: "", b.getString("dernierQui") ?: "",
                it, b.getLong("dernierQuand"))
        }
        // A volume of -1 means the remote reports no volume. volumeMax defaults to 15 and is
        // forced to at least 1, which keeps plancher and the coerceIn ranges valid; a reported 0
        // becomes 1, with floor 1.
        val brut = EtatCb(
            relie = true,
            allume = b.getBoolean("allume"), operationnel = b.getBoolean("operationnel"),
            titre = b.getString("titre") ?: "", sousTitre = b.getString("sousTitre") ?: "",
            canalId = b.getString("canalId") ?: "", canaux = canaux,
            emet = b.getBoolean("emet"), recoit = b.getBoolean("recoit"),
            silencieux = b.getBoolean("silencieux"), peutParler = b.getBoolean("peutParler"),
            orateur = b.getString("orateur")?.takeIf { it.isNotEmpty() }, dernierRecu = dernierRecu,
            volume = b.getInt("volume", -1), volumeMax = b.getInt("volumeMax", 15).coerceAtLeast(1))

        val ancien = etat.value
        // Logs only on power, channel, transmit or speaker changes, not on every state message.
        if (ancien.allume != brut.allume || ancien.canalId != brut.canalId
            || ancien.emet != brut.emet || ancien.orateur != brut.orateur) {
            Journal.log("CB : allumé=${brut.allume} canal=${brut.canalActif?.titre ?: "aucun"} " +
                "émet=${brut.emet} orateur=${brut.orateur ?: "-"} (${canaux.size} canaux)")
        }
        // Retient le maximum du poste, lu ensuite par volumeVoulu()
        if (brut.volume >= 0 && prefs.getInt(CLE_VOLUME_MAX, -1) != brut.volumeMax)
            prefs.edit().putInt(CLE_VOLUME_MAX, brut.volumeMax).apply()
        // Runs before publishing. Any volume it sends shows up only in a later state message.
        garderVolume(brut)
        // Reply and return are derived from the old and new states. volumeAfficheJusqua is local
        // and absent from incoming messages, so it is carried over from the previous state.
        etat.value = brut.copy(
            reponse = fenetreReponse(ancien, brut),
            retour = suiviRetour(ancien, brut),
            volumeAfficheJusqua = ancien.volumeAfficheJusqua)
    }

    // ── Volume du poste ─────────────────────────────────────────────────────────

    /** Plancher : 20 % du maximum du poste, au moins 1. */
    private fun plancher(max: Int) = (max * PLANCHER).roundToInt().coerceAtLeast(1)

    /**
     * Sets cible before writing so ecouteurPrefs sees v == cible and does not resend.
     */
    private fun retenir(v: Int) {
        cible = v
        prefs.edit().putInt(CLE_VOLUME, v).apply()
    }

    private fun envoyerVolume(v: Int, max: Int, pourquoi: String) {
        // Stamped before sending; garderVolume compares against it to skip stale echoes.
        dernierEnvoiVolume = System.currentTimeMillis()
        envoyer(MSG_VOLUME, arg1 = v)
        Journal.log("CB : volume du poste → $v/$max ($pourquoi)")
    }

    /** Tenue du volume du poste. Poste éteint, rien n'est imposé : le volume sera
     * refixé au rallumage. */
    private fun garderVolume(e: EtatCb) {
        // Clearing volumeImpose while off makes the next state after power-on impose the target
        // again.
        if (!e.allume) { volumeImpose = false; return }
        val v = e.volume
        // No volume reported: nothing is held.
        if (v < 0) return

        val max = e.volumeMax
        // With max 15, the floor is round(3.0) = 3.
        val bas = plancher(max)

        // La consigne : le volume retenu, sinon celui du poste s'il atteint le plancher,
        // sinon le défaut
        val voulu = (cible ?: run {
            // With no target, a radio at or above the floor is kept, otherwise DEFAUT of the max
            // is used: max 15 gives round(9.0) = 9. The seed is stored, so later receptions
            // already have a target.
            val initial = if (v >= bas) v else (DEFAUT * max).roundToInt()
            retenir(initial)
            initial
        }).coerceIn(bas, max)

        // Un envoi trop récent : ce qu'on voit dans le pont est peut-être l'état d'avant
        val recent = System.currentTimeMillis() - dernierEnvoiVolume < ATTENTE_VOLUME_MS
        // The order matters. The first reception imposes the target even inside the wait window.
        // Within 2 s of a send, the reported value may predate it and is ignored. A value below
        // the floor is pushed back up. Any other difference is taken as a change made in the
        // remote app. With target 9 and max 15, a report of 2 sends 9, and a report of 12 more
        // than 2 s after the last send makes 12 the target.
        when {
            // Première réception depuis la liaison : on impose le volume voulu
            !volumeImpose -> {
                volumeImpose = true
                if (v != voulu) envoyerVolume(voulu, max, "à la liaison, le poste était à $v")
                else Journal.log("CB : volume du poste à $v/$max, comme voulu")
            }
            recent -> Unit
            // En dessous du plancher : on remonte
            v < bas -> envoyerVolume(voulu, max, "le poste était tombé à $v, plancher $bas")
            // Réglé dans CitizenBand : ce volume devient la consigne
            v != voulu -> { retenir(v); Journal.log("CB : volume réglé dans CitizenBand à $v/$max, retenu pour la moto") }
        }
    }

    /** Le joystick règle le volume du poste, entre le plancher et le maximum. */
    fun reglerVolume(pas: Int) {
        val e = etat.value
        if (e.volume < 0) {
            Journal.log("CB : volume non réglable, il faut CitizenBand 0.9.19 au moins")
            return
        }
        // Steps from the target, not the reported volume, so quick presses add up before the radio
        // echoes them. With target 9 and max 15, +1 gives 10, and -10 stops at the floor of 3.
        val v = ((cible ?: e.volume) + pas).coerceIn(plancher(e.volumeMax), e.volumeMax)
        retenir(v)
        envoyerVolume(v, e.volumeMax, "joystick")
        // L'interface l'affiche quelques secondes
        val jusqua = System.currentTimeMillis() + AFFICHAGE_VOLUME_MS
        etat.value = e.copy(volumeAfficheJusqua = jusqua)
        // Clears the display only if no later press replaced the deadline; the extra 50 ms puts
        // the reset after the deadline.
        main.postDelayed({
            val x = etat.value
            if (x.volumeAfficheJusqua == jusqua) etat.value = x.copy(volumeAfficheJusqua = 0)
        }, AFFICHAGE_VOLUME_MS + 50)
    }

    // ── Réponse ─────────────────────────────────────────────────────────────────

    /** Quand une réception finit sur un autre canal où l'on peut parler, ouvre une
     * fenêtre de FENETRE_MS pour y répondre. */
    private fun fenetreReponse(ancien: EtatCb, brut: EtatCb): ReponseCb? {
        val maintenant = System.currentTimeMillis()
        // An earlier window is kept only while it has not expired.
        var reponse = ancien.reponse?.takeIf { it.jusqua > maintenant }

        val dr = brut.dernierRecu
        // Triggered when reception stops (recoit goes from true to false) and the last reception
        // was on a channel other than the current one. If that channel is not in the list, cannot
        // talk or is muted, the result is null, which also drops any window kept above.
        if (ancien.recoit && !brut.recoit && dr != null && dr.canal != brut.canalId) {
            val c = brut.canaux.firstOrNull { it.id == dr.canal }
            reponse = if (c != null && c.peutParler && !brut.silencieux)
                ReponseCb(c, dr.qui, maintenant + FENETRE_MS) else null
            if (reponse != null) {
                // c is non-null whenever reponse is.
                Journal.log("CB : ${dr.qui} a fini sur ${c!!.titre}, Ok y répond pendant 15 s")
                val jusqua = reponse.jusqua
                // L'app n'aura peut-être rien d'autre à envoyer avant la fin de la fenêtre
                main.postDelayed({
                    val x = etat.value
                    // Clears only if this same window is still the current one.
                    if (x.reponse?.jusqua == jusqua) etat.value = x.copy(reponse = null)
                }, FENETRE_MS + 50)
            }
        }
        // La fenêtre tombe dès qu'on reçoit, émet ou change de canal
        if (brut.recoit || brut.emet || brut.canalId != ancien.canalId) reponse = null
        // Any reception, transmission or channel change clears the window before it is returned.
        return reponse
    }

    /** Suit le retour vers le canal de départ après une réponse : sur le canal emprunté,
     * le repère tient tant que l'échange dure, puis jusqu'à RETOUR_MS après sa fin
     * (plus 5 s de marge). */
    private fun suiviRetour(ancien: EtatCb, brut: EtatCb): RetourCb? {
        // retour is set by repondre. Once it is on the borrowed channel, activity there clears
        // finPrevue. When things go quiet, finPrevue becomes now + 30 s, and the marker lasts
        // until finPrevue + 5 s. Quiet at t = 0 gives finPrevue 30 000, and the marker is dropped
        // at the first state after 35 000. Moving to any other channel, or being back on the
        // departure channel after leaving it, drops the marker.
        val r = ancien.retour ?: return null
        val maintenant = System.currentTimeMillis()
        return when {
            // Sur le canal emprunté : on y est bien parti
            brut.canalId == r.emprunte.id -> {
                val r2 = r.copy(parti = true)
                val enEchange = if (brut.emet) true   // échange en cours
                    else if (brut.recoit && brut.dernierRecu?.canal == r2.emprunte.id) true
                    else null
                val fin = r2.finPrevue
                when {
                    enEchange != null -> r2.copy(finPrevue = null)                       // échange en cours
                    fin == null -> r2.copy(finPrevue = maintenant + RETOUR_MS)           // fin prévue
                    maintenant <= fin + 5_000 -> r2                                      // attendre
                    else -> null                                                         // abandon
                }
            }
            // Pas encore parti du canal de départ : on garde le repère
            !r.parti && brut.canalId == r.depart.id -> r
            else -> null
        }
    }

    // ── Commandes ───────────────────────────────────────────────────────────────

    private fun envoyer(what: Int, donnees: Bundle? = null, arg1: Int = 0) {
        // Without a connection, commands are dropped with no log; send failures are logged, not
        // thrown.
        val s = service ?: return
        try {
            val m = Message.obtain(null, what).apply {
                replyTo = reponses; this.arg1 = arg1; if (donnees != null) data = donnees
            }
            s.send(m)
        } catch (e: Exception) { Journal.erreur("CB : envoi $what", e) }
    }

    fun parler(actif: Boolean) { envoyer(if (actif) MSG_APPUI else MSG_RELACHE); Journal.log("CB : parler = $actif") }
    fun basculer() { envoyer(MSG_BASCULE); Journal.log("CB : bascule parler") }
    fun allumer() { envoyer(MSG_ALLUMER); Journal.log("CB : allumer le poste") }

    // On peut savoir si CitizenBand se trouve sur le téléphone sans rien lui demander
    private fun installee(): Boolean = runCatching {
        // getPackageInfo throws when the package is absent, which runCatching turns into false.
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(PAQUET, 0)
    }.isSuccess

    /** Propose d'installer CitizenBand par une notification qui ouvre sa fiche au
     * magasin ; l'état retient l'envoi pendant huit secondes. */
    fun proposerInstallation() {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Called each time; an existing channel with the same id is kept rather than duplicated.
        nm.createNotificationChannel(
            NotificationChannel(CANAL_PROMO, ctx.getString(R.string.cb_promo_canal), NotificationManager.IMPORTANCE_DEFAULT))
        // La fiche du magasin s'ouvre dans le magasin quand il est là, et sur le web sinon
        val fiche = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PAQUET"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .takeIf { it.resolveActivity(ctx.packageManager) != null }
            ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$PAQUET"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The fixed request code together with FLAG_UPDATE_CURRENT means repeated calls reuse one
        // PendingIntent with the latest Intent.
        val ouvrir = PendingIntent.getActivity(ctx, ID_NOTIF_PROMO, fiche,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(ctx, CANAL_PROMO)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(ctx.getString(R.string.cb_promo_notif_titre))
            .setContentText(ctx.getString(R.string.cb_promo_notif_texte))
            .setStyle(Notification.BigTextStyle().bigText(ctx.getString(R.string.cb_promo_notif_texte)))
            .setContentIntent(ouvrir).setAutoCancel(true).build()
        // A failure to post is logged, and the sent marker below is set anyway.
        runCatching { nm.notify(ID_NOTIF_PROMO, n) }.onFailure { Journal.erreur("CB : notification CitizenBand", it) }
        // Le lien passe pour envoyé pendant huit secondes
        etat.value = etat.value.copy(lienEnvoyeJusqua = System.currentTimeMillis() + 8_000)
        // Au bout des huit secondes, le repère retombe
        main.postDelayed({
            // Checks the current deadline, so a later call's longer deadline is not cut short by
            // an earlier post.
            if (System.currentTimeMillis() >= etat.value.lienEnvoyeJusqua)
                etat.value = etat.value.copy(lienEnvoyeJusqua = 0)
        }, 8_100)
        Journal.log("CB : lien vers CitizenBand envoyé dans les notifications")
    }

    /** Répond sur le canal de la fenêtre ; CitizenBand revient sur le canal de départ
     * RETOUR_MS après l'échange. */
    fun repondre(r: ReponseCb, maintenu: Boolean) {
        val e = etat.value
        // Captured before sending. Without an active channel, no return is tracked.
        val depart = e.canalActif
        // arg1 is 1 for held talk and 0 for toggle.
        envoyer(MSG_REPONDRE, Bundle().apply {
            putString("canal", r.canal.id); putLong("retourMs", RETOUR_MS)
        }, if (maintenu) 1 else 0)
        etat.value = e.copy(reponse = null,
            retour = depart?.let { RetourCb(it, r.canal) })
        // If the remote has not moved to the borrowed channel within 4 s (parti still false), the
        // marker is dropped, but only if it still refers to this channel.
        main.postDelayed({
            val x = etat.value                       // le suivi a pu prendre la main entre-temps
            val retour = x.retour
            if (retour != null && !retour.parti && retour.emprunte.id == r.canal.id)
                etat.value = x.copy(retour = null)
        }, 4_000)
        Journal.log("CB : répondre à ${r.qui} sur ${r.canal.titre} (${if (maintenu) "maintenu" else "bascule"}), retour sur ${depart?.titre ?: "-"} 30 s après l'échange")
    }

    fun canalSuivant() = changerCanal(+1)
    fun canalPrecedent() = changerCanal(-1)

    private fun changerCanal(pas: Int) {
        val e = etat.value
        if (e.canaux.isEmpty()) return
        // An unknown current id gives -1, which becomes index 0.
        val i = e.canaux.indexOfFirst { it.id == e.canalId }.coerceAtLeast(0)
        // Adding size keeps a -1 step positive: with 5 channels, from 0 it gives (0 - 1 + 5) % 5 =
        // 4, the last. Only a request is sent, and etat changes when the remote reports the new
        // channel. This local cible shadows the volume field.
        val cible = e.canaux[(i + pas + e.canaux.size) % e.canaux.size]
        envoyer(MSG_CANAL, Bundle().apply { putString("id", cible.id) })
        Journal.log("CB : canal → ${cible.titre}")
    }

    companion object {
        const val PAQUET = "com.fenmenex.citizenband"
        const val SERVICE = "app.citizenband.spike.pont.PontExterneService"
        // Volume : lu dans l'état reçu, imposé par ce message (valeur dans arg1)
        const val MSG_VOLUME = 18
        /**
         * The instance and the companion functions share these keys through the same "cb"
         * preferences file.
         */
        private const val CLE_VOLUME = "volume_moto"
        private const val CLE_VOLUME_MAX = "volume_max"
        // Plancher du volume, en part du maximum du poste
        private const val PLANCHER = 0.20f
        // Premier réglage du poste, faute de volume retenu
        private const val DEFAUT = 0.60f
        // Après un envoi de volume, l'état reçu peut encore être l'ancien pendant ce délai
        private const val ATTENTE_VOLUME_MS = 2_000L
        // Durée d'affichage du volume après un réglage au joystick
        const val AFFICHAGE_VOLUME_MS = 3_000L

        // Durée de la fenêtre de réponse
        const val FENETRE_MS = 15_000L

        // Canal et identifiant de la notification qui propose d'installer CitizenBand
        const val CANAL_PROMO = "citizenband"
        const val ID_NOTIF_PROMO = 5

        // Délai de retour au canal de départ après l'échange
        const val RETOUR_MS = 30_000L
        const val MSG_ABONNER = 1
        const val MSG_DESABONNER = 2
        const val MSG_ETAT = 3
        const val MSG_APPUI = 10
        const val MSG_RELACHE = 11
        const val MSG_CANAL = 12
        const val MSG_REPONDRE = 17
        const val MSG_ALLUMER = 13
        const val MSG_ETEINDRE = 14
        const val MSG_SILENCE = 15
        const val MSG_BASCULE = 16

        /** Volume voulu (ramené entre plancher et maximum), plancher et maximum ; null tant
         * que le volume ou le maximum du poste ne sont pas connus. */
        fun volumeVoulu(ctx: Context): Triple<Int, Int, Int>? {
            // Usable without an instance, with the same floor formula as plancher. The max is
            // stored only after a state with a volume of 0 or more, so the result stays null until
            // then.
            val p = ctx.getSharedPreferences("cb", Context.MODE_PRIVATE)
            val v = p.getInt(CLE_VOLUME, -1)
            val max = p.getInt(CLE_VOLUME_MAX, -1)
            if (v >= 0 && max > 0) {
                val bas = (max * PLANCHER).roundToInt().coerceAtLeast(1)
                return Triple(v.coerceIn(bas, max), bas, max)
            }
            return null
        }

        fun reglerVolumeVoulu(ctx: Context, v: Int) {
            // Stored without clamping; a running instance's ecouteurPrefs clamps it before
            // sending, and volumeVoulu clamps on read.
            ctx.getSharedPreferences("cb", Context.MODE_PRIVATE).edit().putInt(CLE_VOLUME, v).apply()
            Journal.log("CB : volume du poste voulu à $v (téléphone)")
        }
    }
}
