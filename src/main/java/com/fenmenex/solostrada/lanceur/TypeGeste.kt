package com.fenmenex.solostrada.lanceur

/** Type de geste rapporte : appui, court, long ou relache. */
enum class TypeGeste { APPUI, COURT, LONG, RELACHE }
