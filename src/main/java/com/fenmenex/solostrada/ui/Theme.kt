package com.fenmenex.solostrada.ui

/** Les cinq onglets des réglages. */
private enum class Theme { CARTE, SON, VOLUMES, METEO, AVANCE }
