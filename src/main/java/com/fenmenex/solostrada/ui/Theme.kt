package com.fenmenex.solostrada.ui

/** Les cinq onglets des réglages. */
internal enum class Theme { CARTE, SON, VOLUMES, METEO, AVANCE }
