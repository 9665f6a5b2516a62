/*
 * Shows the texting screen and keeps track of whether SMS sending is allowed. The first creation
 * asks for the permission on its own, and a tap on the screen asks again. onResume and the
 * permission callback both re-read the real permission into smsPermis, which drives the screen.
 * When a request made by a tap is refused within 600 ms, the app-details settings page is opened
 * instead, since Android no longer shows the dialog.
 */
package com.fenmenex.solostrada.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.lanceur.Reglages

/**
 * Les textos : l'écran et la permission d'envoyer des SMS — sans elle, pas un SMS ne part.
 */
class TextosActivity : ComponentActivity() {

    /**
     * This is Compose state, so any change redraws EcranTextos with the new permission flag.
     */
    private var smsPermis by mutableStateOf(false)
    /**
     * This flag and demandeMs record how and when the last request was made. The callback reads
     * them to tell an instant refusal from a user's choice.
     */
    private var demandeParGeste = false
    private var demandeMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val reglages = Reglages(this)

        setContent {
            BarresSysteme()
            EcranTextos(reglages = reglages, smsPermis = smsPermis, onPermission = { demanderSms(parGeste = true) })
        }

        // Demande d'elle-même, seulement à la première création de la fenêtre.
        if (savedInstanceState == null && !permis()) demanderSms(parGeste = false)
    }

    override fun onResume() {
        super.onResume()
        // The permission is checked again on every return, because it can be granted in the system
        // settings while this screen is away.
        smsPermis = permis()
    }

    private fun permis() = checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    private fun demanderSms(parGeste: Boolean) {
        demandeParGeste = parGeste
        demandeMs = SystemClock.elapsedRealtime()
        // Request code 1 is never compared in the callback, which re-reads the permission for any
        // result.
        requestPermissions(arrayOf(Manifest.permission.SEND_SMS), 1)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        smsPermis = permis()
        Journal.log("Textos : envoi de SMS ${if (smsPermis) "autorisé" else "refusé"}")
        // Si la réponse revient tout de suite et que ça reste non, Android ne demande plus.
        // Le seul geste qui reste est de l'autoriser à la main, dans les réglages de l'appli.
        if (!smsPermis && demandeParGeste && SystemClock.elapsedRealtime() - demandeMs < 600L) {
            runCatching {
                // runCatching turns a failed startActivity into a journal error instead of a
                // crash.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }.onFailure { Journal.erreur("Textos : réglages de l'appli", it) }
        }
    }
}
