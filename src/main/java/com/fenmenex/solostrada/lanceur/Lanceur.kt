/*
 * Builds the texto keyboard rows for an entry: APPELER comes first only for a message with a
 * number; dictation then one PHRASE row per phrase follow for any non-message entry and for
 * replyable messages.
 */
package com.fenmenex.solostrada.lanceur

import com.fenmenex.solostrada.sources.EntreeAppel
import com.fenmenex.solostrada.sources.GenreEntree

/**
 * Les lignes du clavier texto d'une entrée : « Appeler » pour un message qui
 * a un numéro, puis la dictée et les phrases toutes faites, sauf pour un
 * message auquel on ne peut pas répondre.
 */
fun lignesTexto(e: EntreeAppel, phrases: List<String>): List<LigneTexto> = buildList {
    if (e.genre == GenreEntree.MESSAGE && e.appel.isNotEmpty()) add(LigneTexto(GenreLigneTexto.APPELER))
    if (e.genre != GenreEntree.MESSAGE || e.repondable) {
        add(LigneTexto(GenreLigneTexto.DICTER))
        phrases.forEach { add(LigneTexto(GenreLigneTexto.PHRASE, it)) }
    }
}
