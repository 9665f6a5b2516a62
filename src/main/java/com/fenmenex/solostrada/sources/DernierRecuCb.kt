package com.fenmenex.solostrada.sources

/** Le dernier trafic reçu. */
data class DernierRecuCb(
    val tx: String,
    val qui: String,
    val canal: String,
    val quand: Long
)
