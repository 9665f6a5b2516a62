/*
 * Holds one message's type, flags and payload; toString logs its name and size.
 */
package com.fenmenex.solostrada.myspin

class Paquet(val type: Int, val drapeaux: Int, val charge: ByteArray) {
    override fun toString() = "${Types.nom(type)}(${charge.size} o)"
}
