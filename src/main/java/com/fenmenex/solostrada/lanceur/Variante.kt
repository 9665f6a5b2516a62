/*
 * Encodes a variant as package#suffix so it can be stored like a package name. paquet strips the
 * suffix, nom gives display-name overrides, and enPlus lists the variant lines to add after a bare
 * package.
 */
package com.fenmenex.solostrada.lanceur

/**
 * Une variante se range comme une application ordinaire, en ligne paquet#variante.
 */
object Variante {

    /**
     * paquet cuts at the first occurrence, so anything after it, including any further '#',
     * belongs to the suffix.
     */
    private const val MARQUE = '#'

    /** Variante telephone de Sygic. */
    const val SYGIC_TELEPHONE = "com.sygic.aura#telephone"

    /** Les lignes decochees par defaut. */
    val DECOCHEES_D_OFFICE = setOf(SYGIC_TELEPHONE)

    /** Le paquet porte par la ligne ; nu, c'est lui-meme. */
    fun paquet(ligne: String): String = ligne.substringBefore(MARQUE)

    /** Nom affiche pour la ligne, ou null s'il n'y en a pas de particulier. */
    fun nom(ligne: String): String? = when (ligne) {
        "com.sygic.aura"           -> "Sygic Ducati"
        SYGIC_TELEPHONE            -> "SyGil"
        else                       -> null
    }

    /** Les lignes de variante accompagnant un paquet nu. */
    fun enPlus(paquet: String): List<String> = when (paquet) {
        "com.sygic.aura" -> listOf(SYGIC_TELEPHONE)
        else             -> emptyList()
    }
}
