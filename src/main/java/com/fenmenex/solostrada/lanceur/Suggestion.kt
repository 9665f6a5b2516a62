/*
 * Plain value holding a suggestion's title, detail line and address.
 */
package com.fenmenex.solostrada.lanceur

data class Suggestion(
    val titre: String,
    val detail: String,
    val adresse: String,
)
