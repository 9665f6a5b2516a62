/*
 * Guides the one-time pairing with the phone's wireless debugging. `commencer` looks for the
 * pairing service that Android announces over mDNS while its "pair with code" dialog is open, and
 * posts a notification telling the step. `code` takes the six digits the user typed, stops the
 * search, pairs through AdbMaison.jumeler on the port found (or on a port scan when none was
 * announced), then starts the helper and keeps its result. The screen follows `phase` and
 * `resultat`.
 */
package com.fenmenex.solostrada.serveur

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.ui.AccesAvanceActivity
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Jumelage avec le débogage sans fil : recherche du service, saisie du code,
 * jumelage puis lancement de la veille.
 */
object Jumelage {

    /** Les étapes du jumelage ; REPOS tant qu'aucun n'a commencé. */
    enum class Phase { REPOS, RECHERCHE, CODE, EN_COURS, LANCEMENT, REUSSI, ECHEC }

    /** Les phases où l'écran demande le code. */
    val SAISIE = setOf(Phase.RECHERCHE, Phase.CODE, Phase.ECHEC)

    /** Service mDNS qu'Android annonce pendant l'affichage du code. */
    private const val SERVICE = "_adb-tls-pairing._tcp"
    private const val CANAL = "jumelage"
    private const val NOTIF = 43

    /** L'étape en cours. */
    val phase = MutableStateFlow(Phase.REPOS)

    /** Le lancement de la veille qui a suivi le dernier jumelage réussi. */
    val resultat = MutableStateFlow<AdbMaison.Resultat?>(null)

    /** Port du service de jumelage annoncé ; zéro tant qu'aucun ne l'est. */
    @Volatile private var port = 0

    private var recherche: NsdManager.DiscoveryListener? = null

    /** Commence un jumelage : cherche le service et attend le code. */
    fun commencer(ctx: Context) {
        val c = ctx.applicationContext
        arreterRecherche(c)
        port = 0
        resultat.value = null
        phase.value = Phase.RECHERCHE
        notifier(c, R.string.jumelage_notif_recherche)
        Journal.log("Jumelage : recherche du service de jumelage")
        val nsd = c.getSystemService(NsdManager::class.java) ?: return
        val ecoute = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolu: NsdServiceInfo) = trouve(c, resolu.port)
                    override fun onResolveFailed(i: NsdServiceInfo, erreur: Int) =
                        Journal.log("Jumelage : résolution du service impossible ($erreur)")
                })
            }
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, erreur: Int) =
                Journal.log("Jumelage : recherche mDNS impossible ($erreur)")
            override fun onStopDiscoveryFailed(type: String, erreur: Int) {}
        }
        runCatching { nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, ecoute) }
            .onSuccess { recherche = ecoute }
            .onFailure { Journal.erreur("Jumelage : recherche mDNS", it) }
    }

    /** Le service de jumelage a été trouvé sur [p] : on attend le code. */
    private fun trouve(ctx: Context, p: Int) {
        port = p
        Journal.log("Jumelage : service de jumelage sur le port $p")
        if (phase.value == Phase.RECHERCHE) {
            phase.value = Phase.CODE
            notifier(ctx, R.string.jumelage_notif_code)
        }
    }

    /** Jumelle avec le [code] saisi, puis lance la veille. */
    fun code(ctx: Context, code: String) {
        if (phase.value !in SAISIE) return
        val c = ctx.applicationContext
        arreterRecherche(c)
        phase.value = Phase.EN_COURS
        val p = port
        Thread({
            if (!AdbMaison.jumeler(p, code)) {
                Journal.log("Jumelage : échec")
                phase.value = Phase.ECHEC
                return@Thread
            }
            phase.value = Phase.LANCEMENT
            AdbMaison.demarrerVeille { r ->
                Journal.log("Jumelage : réussi, veille $r")
                resultat.value = r
                phase.value = Phase.REUSSI
                effacer(c)
            }
        }, "jumelage").apply { isDaemon = true }.start()
    }

    private fun arreterRecherche(ctx: Context) {
        val ecoute = recherche ?: return
        recherche = null
        runCatching { ctx.getSystemService(NsdManager::class.java)?.stopServiceDiscovery(ecoute) }
    }

    /** Notification de l'étape ; ouvre l'écran d'accès avancé, où se saisit le code. */
    private fun notifier(ctx: Context, texte: Int) {
        runCatching {
            val mgr = ctx.getSystemService(NotificationManager::class.java)
            mgr.createNotificationChannel(
                NotificationChannel(CANAL, ctx.getString(R.string.jumelage_canal), NotificationManager.IMPORTANCE_HIGH)
            )
            val ouvrir = PendingIntent.getActivity(
                ctx, 3, Intent(ctx, AccesAvanceActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE
            )
            val notif = Notification.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(ctx.getString(R.string.jumelage_titre))
                .setContentText(ctx.getString(texte))
                .setContentIntent(ouvrir)
                .setOnlyAlertOnce(true)
                .build()
            mgr.notify(NOTIF, notif)
        }.onFailure { Journal.erreur("Jumelage : notification", it) }
    }

    private fun effacer(ctx: Context) {
        runCatching { ctx.getSystemService(NotificationManager::class.java).cancel(NOTIF) }
    }
}
