/*
 * Builds the destination link for a navigation app. App-specific schemes are tried first, then
 * generic google.navigation and geo links; each is checked by resolving a VIEW intent limited to
 * that package. When a Position is given, its text form is used instead of the encoded address,
 * except for Sygic. nom builds a short label for the destination, and avecRelance is true only for
 * Maps.
 */
package com.fenmenex.solostrada.lanceur

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.fenmenex.solostrada.Journal

/**
 * Le lien de destination à transmettre à une application de navigation.
 *
 * On essaie les liens dans l'ordre de préférence ; si aucun n'est compris,
 * l'application est ouverte sans itinéraire.
 */
object Itineraire {

    const val MAPS = "com.google.android.apps.maps"
    const val SYGIC = "com.sygic.aura"
    const val VROOM = "com.roadpartners.vroom"

    /** Seul Maps a droit à une relance. */
    fun avecRelance(paquet: String): Boolean = paquet == MAPS

    /** [null] pour une application qui ne comprend aucun lien de destination. */
    fun uri(
        pm: PackageManager,
        paquet: String,
        adresse: String,
        position: Position? = null,
        nom: String? = null,
    ): String? {
        // The address is encoded once and reused as the text fallback in every scheme.
        val q = Uri.encode(adresse)
        // Sygic ne reçoit que le texte de l'adresse, jamais ses coordonnées.
        val ll = if (paquet == SYGIC || position == null) null else position.toString()

        // The Waze link is returned without a resolve check, so a Waze package never reaches the
        // generic links or the null result.
        if (paquet == "com.waze") {
            return (ll?.let { "waze://?ll=$it" } ?: "waze://?q=$q") + "&navigate=yes"
        }

        if (paquet == VROOM) {
            // &name= donne une étiquette lisible à la destination.
            val etiquette = nom?.takeIf { it.isNotBlank() }?.let { "&name=${Uri.encode(it)}" } ?: ""
            // &autostart=1 lance la navigation directement.
            val lien = (ll?.let { "vroom://go?to=$it" } ?: "vroom://go?q=$q") + etiquette + "&autostart=1"
            if (comprend(pm, paquet, lien)) return lien
        }

        // The navigation link carries the coordinates when known, otherwise the encoded text.
        val navigation = "google.navigation:q=${ll ?: q}"
        // With coordinates, geo centres on them and repeats them as the query with the address as
        // label; without, geo:0,0 asks the app to search the text.
        val geo = ll?.let { "geo:$it?q=$it($q)" } ?: "geo:0,0?q=$q"
        // navigation is preferred over geo; when neither resolves, the app opens with no route.
        return when {
            comprend(pm, paquet, navigation) -> navigation
            comprend(pm, paquet, geo) -> geo
            else -> {
                Journal.log("Itinéraire : $paquet ne comprend aucun lien de destination, ouverte sans itinéraire")
                null
            }
        }
    }

    /**
     * Un nom court pour la destination : le libellé suivi des deux premières
     * composantes de l'adresse, tronqué à [NOM_MAX] caractères.
     */
    fun nom(libelle: String, adresse: String): String {
        // Keeps the first two non-empty trimmed comma parts, e.g. "Gare de Lyon, Place
        // Louis-Armand, 75012 Paris" gives "Gare de Lyon, Place Louis-Armand".
        val courte = adresse.split(',')
            .map(String::trim)
            .filter(String::isNotEmpty)
            .take(2)
            .joinToString(", ")

        val libelle = libelle.trim()
        // Le libellé figure déjà en tête de l'adresse : inutile de le répéter.
        val nom = when {
            libelle.isEmpty() -> courte
            courte.startsWith(libelle, ignoreCase = true) -> courte
            // Checking the full address too catches a label with more than two comma parts, such
            // as "A, B, C", which courte "A, B" cannot start with.
            adresse.startsWith(libelle, ignoreCase = true) -> courte
            else -> "$libelle ($courte)"
        }
        // Example: a 95-character name keeps 79 characters, drops trailing spaces, then adds "…",
        // so the result never exceeds 80.
        return if (nom.length <= NOM_MAX) nom else nom.take(NOM_MAX - 1).trimEnd() + "…"
    }

    private const val NOM_MAX = 80

    /** Vrai si l'application installée comprend vraiment ce lien-là. */
    private fun comprend(pm: PackageManager, paquet: String, lien: String): Boolean {
        // Flags 0 means any activity in that package whose filter accepts this scheme counts; null
        // means none does.
        val intention = Intent(Intent.ACTION_VIEW, Uri.parse(lien)).setPackage(paquet)
        return pm.resolveActivity(intention, 0) != null
    }
}
