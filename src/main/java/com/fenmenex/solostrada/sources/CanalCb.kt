package com.fenmenex.solostrada.sources

/** Un canal CB. */
data class CanalCb(
    val id: String,
    val titre: String,
    val sousTitre: String,
    val ligne: String,
    val pastille: Int,
    val peutParler: Boolean
)
