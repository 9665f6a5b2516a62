package com.fenmenex.solostrada.lanceur

/** Un geste : une touche et son type. */
data class Geste(val touche: Touche, val type: TypeGeste)
