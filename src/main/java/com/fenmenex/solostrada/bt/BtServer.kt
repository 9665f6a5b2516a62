/*
 * Runs a background RFCOMM listening loop that accepts one connection at a time from a paired
 * device whose name matches MOTIF_NOM and hands its socket to the callback. demarrer sets the
 * volatile flag actif and starts a thread running boucle. arreter clears the flag and closes the
 * current server socket, which makes a blocked accept throw so the loop sees the flag and ends. A
 * fresh server socket is opened for every accept and closed as soon as accept returns, so serveur
 * is non-null only while waiting.
 */
package com.fenmenex.solostrada.bt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket

import com.fenmenex.solostrada.Journal

import java.io.IOException
import java.util.UUID

/**
 * Serveur RFCOMM : on écoute sous le nom de service [NOM_SERVICE] et l'UUID [UUID_MYSPIN], et on
 * transmet à [surConnexion] chaque connexion entrante d'un appareil appairé dont le nom Bluetooth
 * correspond à [MOTIF_NOM].
 * Les autres connexions sont refusées et fermées.
 */
class BtServer(
    private val adapter: BluetoothAdapter,
    private val surConnexion: (BluetoothSocket, BluetoothDevice) -> Unit
) {

    companion object {
        /** UUID du service RFCOMM annoncé. */
        val UUID_MYSPIN: UUID = UUID.fromString("31FD954E-8138-4367-A201-0276B9716FB1")

        /** Nom de service SDP annoncé. */
        const val NOM_SERVICE = "MySpinBluetooth"

        /**
         * Motif du nom Bluetooth accepté : le nom entier doit correspondre, donc il doit commencer
         * par « DUCATI », suivi de n'importe quoi.
         */
        val MOTIF_NOM = Regex("DUCATI.{0,}")
    }

    @Volatile private var actif = false
    @Volatile private var serveur: BluetoothServerSocket? = null
    private var fil: Thread? = null

    /**
     * Lance la boucle d'écoute si elle ne tourne pas déjà. Les motos appairées sont journalisées ;
     * s'il n'y en a aucune, on le signale mais l'écoute démarre quand même.
     */
    fun demarrer() {
        // Repeated calls while running do nothing, so at most one listening thread runs at a time.
        if (actif) return
        actif = true
        // A device with a null name is tested as an empty string, which the pattern rejects.
        val appaires = adapter.bondedDevices.filter { MOTIF_NOM.matches(it.name.orEmpty()) }
        if (appaires.isEmpty()) {
            Journal.log("BT : aucune moto appairée (nom attendu : ${MOTIF_NOM.pattern}). La moto doit être appairée d'abord.")
        } else {
            appaires.forEach { Journal.log("BT : moto appairée ${it.name} ${it.address}") }
        }
        fil = Thread({ boucle() }, "bt-serveur").also { it.start() }
    }

    fun arreter() {
        actif = false
        // Closing the server socket is what unblocks a pending accept in boucle.
        try { serveur?.close() } catch (_: IOException) {}
        serveur = null
        // The interrupt also cuts short the 2-second pause after a listening error.
        fil?.interrupt()
        fil = null
    }

    private fun boucle() {
        while (actif) {
            val socket = try {
                val s = adapter.listenUsingRfcommWithServiceRecord(NOM_SERVICE, UUID_MYSPIN)
                serveur = s
                // arreter ran before the socket was stored, so it closed nothing: close it here.
                if (!actif) s.close()
                Journal.log("BT : écoute RFCOMM « $NOM_SERVICE » $UUID_MYSPIN, en attente de la moto…")
                val accepte = s.accept()
                // Only one client is served per listening cycle; the next pass of the loop opens a
                // new server socket.
                try { s.close() } catch (_: IOException) {}
                serveur = null
                val device = accepte.remoteDevice
                Journal.log("BT : connexion entrante de ${device.name} ${device.address}")
                // Both checks must hold: the name must match, and the device must be bonded and
                // listed among the adapter's bonded devices.
                if (MOTIF_NOM.matches(device.name.orEmpty()) && estAppaire(device)) {
                    // The accepted socket now belongs to surConnexion; the loop does not close it
                    // and goes straight back to listening.
                    surConnexion(accepte, device)
                    continue
                }
                Journal.log("BT : appareil non appairé ou nom hors motif, connexion refusée")
                accepte
            } catch (e: IOException) {
                // The socket of a failed accept is closed before the next pass opens another.
                try { serveur?.close() } catch (_: IOException) {}
                serveur = null
                // After arreter, the exception is the expected result of closing the server
                // socket, so it is not logged and there is no pause; the loop condition then ends
                // the loop.
                if (actif) {
                    Journal.erreur("BT : écoute/accept", e)
                    // Waits 2 s before reopening so repeated failures do not spin; an interrupt
                    // during the wait leaves at once, without the final log.
                    try { Thread.sleep(2000) } catch (_: InterruptedException) { return }
                }
                continue
            }
            // Only rejected sockets reach this point.
            try { socket.close() } catch (_: IOException) {}
        }
        Journal.log("BT : serveur arrêté")
    }

    private fun estAppaire(device: BluetoothDevice): Boolean =
        device.bondState == BluetoothDevice.BOND_BONDED &&
            adapter.bondedDevices.any { it.address == device.address }
}
