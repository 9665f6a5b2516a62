package com.fenmenex.solostrada.sources

/** État d'un appel en cours. [factice] = appel factice. */
data class EtatAppel(
    val phase: PhaseAppel,
    val numero: String,
    val nom: String,
    val debutMs: Long = 0L,
    val muet: Boolean = false,
    val volume: String = "",
    val factice: Boolean = false
)
