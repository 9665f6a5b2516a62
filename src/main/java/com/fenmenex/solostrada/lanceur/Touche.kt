package com.fenmenex.solostrada.lanceur

/** Direction ou validation. */
enum class Touche { HAUT, BAS, GAUCHE, DROITE, OK }
