/*
 * Immutable value holding a CanalCb, a qui string and a jusqua Long.
 */
package com.fenmenex.solostrada.sources

data class ReponseCb(val canal: CanalCb, val qui: String, val jusqua: Long)
