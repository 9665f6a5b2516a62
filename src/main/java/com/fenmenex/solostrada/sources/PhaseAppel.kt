/*
 * Two-value call phase, with ENTRANT declared before EN_COURS.
 */
package com.fenmenex.solostrada.sources

/** L'étape d'un appel : entrant ou en cours. */
enum class PhaseAppel {
    ENTRANT,
    EN_COURS,
}
