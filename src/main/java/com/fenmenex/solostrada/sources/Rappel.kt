package com.fenmenex.solostrada.sources

/** Un rappel émis par une application : son nom, son titre et son texte. */
data class Rappel(
    /** Le nom de l'application. */
    val appli: String,
    val titre: String,
    val texte: String,
)
