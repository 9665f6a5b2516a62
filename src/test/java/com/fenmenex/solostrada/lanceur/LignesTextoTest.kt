/*
 * The rows of the texto keyboard that lignesTexto builds for each kind of entry: call-back first
 * for a message with a number, then dictation and the canned phrases unless the message cannot be
 * answered.
 */
package com.fenmenex.solostrada.lanceur

import com.fenmenex.solostrada.sources.EntreeAppel
import com.fenmenex.solostrada.sources.GenreEntree
import org.junit.Assert.assertEquals
import org.junit.Test

class LignesTextoTest {
    private val phrases = listOf("J'arrive", "Je roule")
    private val dicteeEtPhrases = listOf(LigneTexto(GenreLigneTexto.DICTER),
        LigneTexto(GenreLigneTexto.PHRASE, "J'arrive"), LigneTexto(GenreLigneTexto.PHRASE, "Je roule"))

    @Test
    fun lesLignesSuiventLeGenreDeLEntree() {
        // Un appel récent : dictée puis phrases, jamais « Appeler » (le numéro ne compte que pour un message).
        assertEquals(dicteeEtPhrases, lignesTexto(EntreeAppel("Ana", "0611223344", GenreEntree.RECENT, appel = "0611223344"), phrases))
        // Un message avec numéro et réponse directe : « Appeler » en tête.
        assertEquals(listOf(LigneTexto(GenreLigneTexto.APPELER)) + dicteeEtPhrases,
            lignesTexto(EntreeAppel("Ana", "", GenreEntree.MESSAGE, repondable = true, appel = "0611223344"), phrases))
        // Sans réponse directe, seul le rappel reste ; sans numéro non plus, plus rien.
        assertEquals(listOf(LigneTexto(GenreLigneTexto.APPELER)),
            lignesTexto(EntreeAppel("Ana", "", GenreEntree.MESSAGE, appel = "0611223344"), phrases))
        assertEquals(emptyList<LigneTexto>(), lignesTexto(EntreeAppel("Ana", "", GenreEntree.MESSAGE), phrases))
    }
}
