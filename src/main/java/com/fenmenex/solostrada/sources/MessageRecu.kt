package com.fenmenex.solostrada.sources

/** Un message entrant ; [factice] et [appel] sont facultatifs. */
data class MessageRecu(
    val cle: String,
    val paquet: String,
    val appli: String,
    val de: String,
    val texte: String,
    val quand: Long,
    val repondable: Boolean,
    val factice: Boolean = false,
    val appel: String = "",
)
