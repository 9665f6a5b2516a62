/*
 * Four dictation states, in declared order with ECHEC last.
 */
package com.fenmenex.solostrada.sources

/** L'étape courante d'une dictée. */
enum class PhaseDictee {
    PREPARATION,
    ECOUTE,
    RELECTURE,
    ECHEC,
}
