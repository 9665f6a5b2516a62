/*
 * Holds one address and resolves it on demand through Geocodage; the result is null when no
 * Position comes back.
 */
package com.fenmenex.solostrada

import com.fenmenex.solostrada.lanceur.Geocodage
import com.fenmenex.solostrada.lanceur.Position

/** Géocode une adresse en coordonnées. */
class PositionAdresse(private val service: ProtoService, private val adresse: String) {
    fun resoudre(): Position? = Geocodage.resoudre(service, adresse)
}
