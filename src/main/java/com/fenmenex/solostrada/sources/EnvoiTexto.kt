package com.fenmenex.solostrada.sources

/** Un envoi de texto en cours de suivi ; [sansPermission] = envoi sans la
 *  permission requise. */
data class EnvoiTexto(
    val nom: String,
    val phase: PhaseTexto,
    val jeton: Int,
    val sansPermission: Boolean = false,
    /** Application de l'envoi, vide par défaut. */
    val appli: String = ""
)
