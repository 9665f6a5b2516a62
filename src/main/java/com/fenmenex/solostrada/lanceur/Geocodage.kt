/*
 * Turns typed address text into coordinates with the Android Geocoder. It serves two paths: one
 * destination position in resoudre, and a short list of suggested places in suggestions. Both
 * paths share one in-memory cache keyed by text, always touched under synchronized(cache).
 * suggestions stores each place under its joined label, so a later resoudre on that same label
 * returns without asking the geocoder again. On Android 13 and later, the listener API is turned
 * into a blocking wait with a one-slot queue and a five-second limit. Older versions use the
 * blocking overload.
 */
package com.fenmenex.solostrada.lanceur

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import com.fenmenex.solostrada.Journal
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Géocodage : transforme une adresse en coordonnées.
 *
 * - [resoudre] donne la position d'une adresse pour la navigation ;
 * - [suggestions] propose des adresses pour un texte saisi.
 *
 * Un seul endroit donc pour le garde-fou, le cache et le journal.
 *
 * Quand l'adresse ne se résout pas (téléphone hors ligne, lieu inconnu),
 * l'adresse est transmise telle quelle.
 */
object Geocodage {

    /**
     * Only successful results are stored, and nothing here ever removes an entry, so the map grows
     * with every distinct address resolved or suggested.
     */
    private val cache = HashMap<String, Position>()

    // Attente maximale d'une réponse du géocodeur.
    private const val DELAI_MS = 5_000L

    /** La position d'une adresse, ou null quand elle n'est pas connue. */
    fun resoudre(ctx: Context, adresse: String): Position? {
        // A cache hit returns at once; an address that failed before is not cached, so it is asked
        // again on every call.
        synchronized(cache) { cache[adresse] }?.let { return it }

        // Without a geocoder service there is nothing to ask, so the caller gets null just as for
        // an unknown place.
        if (!Geocoder.isPresent()) {
            Journal.log("Itinéraire : pas de géocodeur sur ce téléphone")
            return null
        }

        // On attend au plus [DELAI_MS], puis on continue sans position.
        val geocoder = Geocoder(ctx, Locale.getDefault())
        // The suppression covers the deprecated blocking overload used below Android 13.
        @Suppress("DEPRECATION")
        val resultat: List<Address>? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Capacity one is enough because only one callback fires; offer never blocks, so a
                // late callback after a timeout just leaves its value unread.
                val file = LinkedBlockingQueue<List<Address>>(1)
                geocoder.getFromLocationName(adresse, 1, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) { file.offer(addresses) }
                    // An error puts an empty list so the waiting poll wakes at once instead of
                    // sitting out the full delay.
                    override fun onError(errorMessage: String?) {
                        Journal.log("Itinéraire : géocodage de « $adresse » refusé : $errorMessage")
                        file.offer(emptyList())
                    }
                })
                // poll returns null after 5000 ms without a reply, which then takes the same "sans
                // coordonnées" path as an unknown place.
                file.poll(DELAI_MS, TimeUnit.MILLISECONDS)
            } else {
                geocoder.getFromLocationName(adresse, 1)
            }
        } catch (e: Exception) {
            // Any exception from the geocoder service is logged and treated as no result.
            Journal.erreur("Itinéraire : géocodage de « $adresse »", e)
            null
        }

        // With maxResults 1 only the first address can come back; a null, timed-out or empty
        // result all give null here.
        val a = resultat?.firstOrNull()
        if (a == null) {
            Journal.log("Itinéraire : « $adresse » sans coordonnées (hors ligne ou inconnue), adresse transmise telle quelle")
            return null
        }
        // The position is cached under the text exactly as the caller passed it, so only an
        // identical string hits the cache later.
        val position = Position(a.latitude, a.longitude)
        synchronized(cache) { cache[adresse] = position }

        // Le lieu reconnu par le géocodeur, pour le journal.
        val lieu = (0..a.maxAddressLineIndex)
            .mapNotNull { a.getAddressLine(it) }
            .joinToString(", ")
        Journal.log("Itinéraire : « $adresse » → $position ($lieu)")
        return position
    }

    /**
     * Des adresses possibles pour un texte saisi : une liste vide hors ligne,
     * quand le lieu est inconnu ou que rien ne vient à temps.
     *
     * Bloquant : à ne pas appeler depuis le fil de l'interface.
     */
    fun suggestions(ctx: Context, texte: String, nombre: Int = 5): List<Suggestion> {
        // Blank text or a missing geocoder returns an empty list before any Geocoder is built.
        if (texte.isBlank() || !Geocoder.isPresent()) return emptyList()

        val geocoder = Geocoder(ctx, Locale.getDefault())

        @Suppress("DEPRECATION")
        val adresses: List<Address> = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val file = LinkedBlockingQueue<List<Address>>(1)
                geocoder.getFromLocationName(texte, nombre, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) { file.offer(addresses) }
                    override fun onError(errorMessage: String?) { file.offer(emptyList()) }
                })
                // A timeout yields null from poll, turned into an empty list like an error.
                file.poll(DELAI_MS, TimeUnit.MILLISECONDS) ?: emptyList()
            } else {
                geocoder.getFromLocationName(texte, nombre) ?: emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }

        // Each address becomes its lines joined by ", "; one with no lines is dropped. Example:
        // lines "12 Rue X", "75001 Paris", "France" with number "12" and street "Rue X" give titre
        // "12 Rue X" and detail "75001 Paris, France".
        return adresses.mapNotNull { a ->
            val lieu = (0..a.maxAddressLineIndex)
                .mapNotNull { a.getAddressLine(it) }
                .joinToString(", ")
            if (lieu.isEmpty()) return@mapNotNull null

            // Number and street are joined by a space; with neither, featureName is used, and
            // titre then falls back to the part of lieu before its first comma.
            val rue = listOfNotNull(a.subThoroughfare, a.thoroughfare)
                .joinToString(" ").ifEmpty { a.featureName ?: "" }
            val titre = rue.ifEmpty { lieu.substringBefore(',') }
            // removePrefix changes nothing when lieu does not start with titre, so detail can then
            // repeat the whole place; leading commas and spaces are trimmed.
            val detail = lieu.removePrefix(titre).trimStart(',', ' ')

            // Déjà résolue : la sélection n'aura pas à refaire le voyage.
            synchronized(cache) { cache[lieu] = Position(a.latitude, a.longitude) }

            // distinctBy keeps the first suggestion for each adresse and drops later duplicates.
            Suggestion(titre, detail, lieu)
        }.distinctBy { it.adresse }
    }
}
