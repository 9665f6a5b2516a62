/*
 * Six entry kinds; ordinal and compareTo follow the declaration order shown.
 */
package com.fenmenex.solostrada.sources

enum class GenreEntree { ASSISTANT, DERNIER, MANQUE, FAVORI, RECENT, MESSAGE }
