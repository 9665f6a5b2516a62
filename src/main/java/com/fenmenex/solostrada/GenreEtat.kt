/*
 * Lists the three states the service can be in.
 */
package com.fenmenex.solostrada

/**
 * État du service.
 */
enum class GenreEtat {
    ARRET,        // écoute coupée
    ATTENTE,      // écoute lancée, hors session
    SESSION,      // session en cours
}
