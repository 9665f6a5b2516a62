/*
 * Collects SourceGuidage.etat into a GuidageCollector and suspends for as long as that collection
 * runs.
 */
package com.fenmenex.solostrada

import com.fenmenex.solostrada.sources.SourceGuidage

/** Le guidage s'éteint ou change d'appli : on lève le masquage du guidage. */
class SuivreGuidage(private val service: ProtoService) {
    suspend fun suivre(): Nothing = SourceGuidage.etat.collect(GuidageCollector(service))
}
