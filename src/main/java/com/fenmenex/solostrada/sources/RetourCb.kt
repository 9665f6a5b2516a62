/*
 * Holds two CanalCb values, with parti defaulting to false and finPrevue to null.
 */
package com.fenmenex.solostrada.sources

data class RetourCb(
    val depart: CanalCb,
    val emprunte: CanalCb,
    val parti: Boolean = false,
    val finPrevue: Long? = null,
)
