package com.fenmenex.solostrada.sources

/** Une entrée de l'historique des appels. [detail] est la raison affichée. */
data class EntreeAppel(
    val nom: String,
    val numero: String,
    val genre: GenreEntree,
    val detail: String = "",
    /** Clé distinguant l'entrée ; vide par défaut. */
    val cle: String = "",
    /** `true` si l'entrée permet de répondre. */
    val repondable: Boolean = false,
    /** Numéro d'appel propre à l'entrée, vide si sans objet. */
    val appel: String = ""
)
