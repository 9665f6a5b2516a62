package com.fenmenex.solostrada.lanceur

/** Résultat d'un constat : oui, partiel, non ou inconnu. */
enum class Constat { OUI, PARTIEL, NON, INCONNU }
