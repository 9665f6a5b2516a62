/*
 * Three text-sending states, with ECHEC declared last.
 */
package com.fenmenex.solostrada.sources

/** Les étapes d'un envoi de texto. */
enum class PhaseTexto {
    ENVOI,
    ENVOYE,
    ECHEC,
}
