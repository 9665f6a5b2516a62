/*
 * One per process: follows the phone's Bluetooth audio devices, the headsets and the motorcycle
 * (the bonded device whose name matches BtServer.MOTIF_NOM), through the hands-free (HFP) and A2DP
 * profiles, and applies the rider's sound settings, followed through Reglages' flows. The
 * preferred headset carries the calls (HFP active device and the audio manager's communication
 * device) and the media; with the motorcycle's audio forbidden, the media leave the motorcycle for
 * a headset; with "the motorcycle doesn't see the calls" on, the motorcycle's hands-free link is
 * cut while a headset is connected. Each time the motorcycle drops its whole link during a cut
 * counts; after CHUTES_MAX drops the cut is abandoned and the link given back, until the setting
 * changes. The settings reach appliquer through flows and the helper collectors; every Bluetooth
 * step runs on one thread through AudioBtHandler, so a missing Bluetooth permission is logged, not
 * thrown. The calls that Android keeps for system apps (active device, connect, disconnect,
 * silence mode) are made by reflection. banc drives the same steps from the test bench.
 */
package com.fenmenex.solostrada.audio

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.IntentCompat
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.bt.BtServer
import com.fenmenex.solostrada.lanceur.Reglages
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * L'audio Bluetooth : les casques et la moto, qui porte les appels et la musique, et la coupure
 * du mains libres de la moto.
 */
class AudioBt private constructor(context: Context) {

    companion object {
        /** Décrochages de la moto après coupure au-delà desquels on renonce à couper. */
        const val CHUTES_MAX = 3

        @Volatile private var instance: AudioBt? = null

        /** L'unique [AudioBt] du processus. */
        @Synchronized
        fun obtenir(ctx: Context): AudioBt = instance ?: AudioBt(ctx).also { instance = it }
    }

    private val ctx = context.applicationContext
    private val am = ctx.getSystemService(AudioManager::class.java)
    private val adaptateur: BluetoothAdapter? = ctx.getSystemService(BluetoothManager::class.java)?.adapter
    /** Les trois réglages du son : casque préféré, audio de la moto interdit, moto sans mains libres. */
    private val reglages = Reglages(ctx)

    /** Le fil du Bluetooth : tout le travail sur les appareils y passe. */
    internal val bt: Handler = AudioBtHandler(HandlerThread("audio-bt").apply { start() }.looper)

    @Volatile private var mainsLibres: BluetoothHeadset? = null
    @Volatile private var a2dp: BluetoothA2dp? = null

    private val _casques = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    /** Les casques jumelés ou connectés, la moto à part. */
    val casques: StateFlow<List<BluetoothDevice>> = _casques
    private val _moto = MutableStateFlow<BluetoothDevice?>(null)
    /** La moto jumelée, null s'il n'y en a aucune. */
    val moto: StateFlow<BluetoothDevice?> = _moto
    private val _connectes = MutableStateFlow<Set<String>>(emptySet())
    /** Les adresses connectées en mains libres ou en A2DP. */
    val connectes: StateFlow<Set<String>> = _connectes
    private val _appel = MutableStateFlow<BluetoothDevice?>(null)
    /** L'appareil qui porte les appels (mains libres actif). */
    val appel: StateFlow<BluetoothDevice?> = _appel
    private val _media = MutableStateFlow<BluetoothDevice?>(null)
    /** L'appareil qui porte la musique et le guidage (A2DP actif). */
    val media: StateFlow<BluetoothDevice?> = _media

    /** L'appareil des appels a-t-il été imposé à l'AudioManager ? */
    private var impose = false

    /** La moto dont le mains libres est coupé, null hors coupure. */
    private var coupee: BluetoothDevice? = null
    /** On a renoncé à couper : la moto décrochait trop après nos coupures. */
    internal var coupureAbandonnee = false
    /** Les décrochages de la moto survenus pendant une coupure. */
    internal var chutesApresCoupure = 0

    private val ecouteurProfils = object : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(profil: Int, proxy: BluetoothProfile) {
            if (profil == BluetoothProfile.HEADSET) mainsLibres = proxy as BluetoothHeadset
            if (profil == BluetoothProfile.A2DP) a2dp = proxy as BluetoothA2dp
            appliquer()
        }

        override fun onServiceDisconnected(profil: Int) {
            if (profil == BluetoothProfile.HEADSET) mainsLibres = null
            if (profil == BluetoothProfile.A2DP) a2dp = null
        }
    }

    // Connexions, décrochages et changements d'appareil actif : on relit et on réapplique.
    private val recepteur = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val appareil = IntentCompat.getParcelableExtra(i, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            if (i.action == BluetoothDevice.ACTION_ACL_DISCONNECTED && appareil != null &&
                appareil.address == coupee?.address) chute()
            relever()
            regler()
        }
    }

    init {
        adaptateur?.getProfileProxy(ctx, ecouteurProfils, BluetoothProfile.HEADSET)
        adaptateur?.getProfileProxy(ctx, ecouteurProfils, BluetoothProfile.A2DP)
        ctx.registerReceiver(recepteur, IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED")
            addAction("android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED")
        }, null, bt, Context.RECEIVER_NOT_EXPORTED)
        // Les réglages sont suivis sur le fil du Bluetooth, dans l'ordre de ses autres tâches.
        val portee = CoroutineScope(SupervisorJob() + bt.asCoroutineDispatcher())
        portee.launch {
            combine(reglages.audioMotoInterdit, reglages.casquePrefere, AudioBtPaire::invoke)
                .collect(AudioBtAppliqueur(this@AudioBt))
        }
        portee.launch { reglages.motoSansMainsLibres.collect(AudioBtReglage(this@AudioBt)) }
    }

    /** Relit les appareils jumelés et connectés. */
    fun rafraichirAppareils() {
        bt.post { relever() }
    }

    /** Le nombre d'appareils connectés en mains libres : un appel direct à la pile Bluetooth. */
    fun compterMainsLibres(): Int = mainsLibres?.connectedDevices?.size ?: 0

    /** Relit les appareils puis y applique les réglages du son. */
    internal fun appliquer() {
        bt.post {
            relever()
            regler()
        }
    }

    /** Rend son mains libres à la moto coupée, s'il y en a une. */
    internal fun finirCoupure(raison: String) {
        val m = coupee ?: return
        coupee = null
        mainsLibres?.let { appeler(it, "connect", m) }
        Journal.log("Son : mains libres rendu à la moto ($raison)")
    }

    /**
     * Banc d'essai : [casque] devient le casque préféré (vide : laisser Android), [moto] autorise ou
     * interdit l'audio de la moto ; [silence] et [mainsLibres] sont des adresses : la première
     * entre en mode silencieux (ou en sort si [connecter]), la seconde voit son mains libres
     * connecté ou coupé selon [connecter]. Les réglages sont ensuite appliqués.
     */
    fun banc(casque: String?, moto: Boolean?, silence: String?, connecter: Boolean, mainsLibres: String?) {
        casque?.let(reglages::choisirCasque)
        moto?.let { reglages.reglerAudioMotoInterdit(!it) }
        bt.post {
            Journal.log("Son : banc casque=$casque moto=$moto silence=$silence connecter=$connecter mainsLibres=$mainsLibres")
            silence?.let { appeler(adaptateur?.getRemoteDevice(it) ?: return@let, "setSilenceMode", !connecter) }
            mainsLibres?.let { adresse ->
                val appareil = adaptateur?.getRemoteDevice(adresse) ?: return@let
                this.mainsLibres?.let { appeler(it, if (connecter) "connect" else "disconnect", appareil) }
            }
        }
        appliquer()
    }

    private fun relever() {
        val hfp = mainsLibres?.connectedDevices.orEmpty()
        val a2 = a2dp?.connectedDevices.orEmpty()
        val jumeles = adaptateur?.bondedDevices.orEmpty()
        val m = jumeles.firstOrNull { BtServer.MOTIF_NOM.matches(it.name.orEmpty()) }
        _moto.value = m
        _casques.value = (jumeles.filter {
            it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO
        } + hfp + a2).distinct().filter { it != m }
        _connectes.value = (hfp + a2).map { it.address }.toSet()
        _appel.value = mainsLibres?.let { actif(it) }
        _media.value = a2dp?.let { actif(it) }
    }

    /**
     * Chaque étape part sur le fil à son tour : une étape refusée faute de permission est
     * consignée par le Handler sans empêcher les suivantes.
     */
    private fun regler() {
        val prefere = reglages.casquePrefere.value
        val interdit = reglages.audioMotoInterdit.value
        val m = _moto.value
        val hfp = mainsLibres
        val a2 = a2dp

        if (hfp != null) {
            val casques = hfp.connectedDevices.filter { it != m }
            // Sans préférence, Android choisit l'appareil des appels.
            val casque = casques.firstOrNull { it.address == prefere }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) bt.post {
                if (casque != null) {
                    val sco = am.availableCommunicationDevices.filter { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    (sco.firstOrNull { it.address == casque.address } ?: sco.firstOrNull())
                        ?.let { if (am.communicationDevice != it) impose = am.setCommunicationDevice(it) }
                } else if (prefere.isEmpty() && impose) {
                    am.clearCommunicationDevice()
                    impose = false
                }
            }
            if (casque != null) bt.post {
                if (actif(hfp) != casque) {
                    appeler(hfp, "setActiveDevice", casque)
                    Journal.log("Son : les appels passent par ${casque.name}")
                }
            }
            // La coupure : seulement quand un casque peut garder les appels.
            if (m != null && m in hfp.connectedDevices && casques.isNotEmpty()) bt.post {
                if (coupee == null && !coupureAbandonnee && reglages.motoSansMainsLibres.value) {
                    appeler(hfp, "disconnect", m)
                    coupee = m
                    Journal.log("Son : mains libres de la moto coupé, le casque garde les appels")
                }
            }
        }

        if (a2 != null) bt.post {
            val autres = a2.connectedDevices.filter { it != m }
            val actuel = actif(a2)
            val cible = autres.firstOrNull { it.address == prefere }
                ?: autres.firstOrNull()?.takeIf { interdit && actuel != null && actuel == m }
            if (cible != null && cible != actuel) {
                appeler(a2, "setActiveDevice", cible)
                Journal.log("Son : la musique passe par ${cible.name}")
            }
        }
        bt.post { relever() }
    }

    /** La moto a décroché pendant une coupure : au-delà de [CHUTES_MAX], on renonce à couper. */
    private fun chute() {
        chutesApresCoupure++
        Journal.log("Son : la moto a décroché après coupure ($chutesApresCoupure/$CHUTES_MAX)")
        if (chutesApresCoupure >= CHUTES_MAX) {
            coupureAbandonnee = true
            finirCoupure("la moto décroche trop")
        } else {
            coupee = null
        }
    }

    private fun actif(profil: BluetoothProfile): BluetoothDevice? = appeler(profil, "getActiveDevice") as BluetoothDevice?

    /** Appelle une méthode réservée au système ; la SecurityException d'origine remonte au Handler. */
    private fun appeler(cible: Any, nom: String, vararg args: Any): Any? = try {
        cible.javaClass.methods.first { it.name == nom && it.parameterCount == args.size }.invoke(cible, *args)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}
