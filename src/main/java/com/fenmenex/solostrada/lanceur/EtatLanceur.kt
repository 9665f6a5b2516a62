package com.fenmenex.solostrada.lanceur

/**
 * État de l'accueil du lanceur, décrit par des drapeaux plats.
 */
data class EtatLanceur(
    val accueil: Boolean = true,
    /** Case actuellement pointée. */
    val tuile: Tuile = Tuile.NAVIGATION,
    /** Vrai quand le focus est passé de la case à la barre des onglets du panneau. */
    val focusBarre: Boolean = false,
    val onglet: Tuile = Tuile.NAVIGATION,
    val selecteur: EtatSelecteur? = null,
    val carte: Boolean = false,
    /** Case pointée dans l'écran d'appels. */
    val indexAppel: Int = 0,
    /** Texto ouvert, s'il est affiché. */
    val texto: EtatTexto? = null,
    val appelCapte: Boolean = false,
    /** Onglet du panneau à rouvrir après l'appel. */
    val retourApresAppel: Tuile? = null,
    /** Vrai quand l'assistant de destination est ouvert. */
    val assistant: Boolean = false,
    /** Ligne pointée dans l'assistant. */
    val indexDestination: Int = 0,
    /** Lieu choisi, s'il y en a un. */
    val destination: Destination? = null,
    /** Nombre d'envois faits pour le lieu en cours. */
    val envoiDestination: Int = 0,
    /** Destination dont le guidage reste masqué, s'il y en a une. */
    val guidageMasque: String? = null,
    /** Vrai quand le menu principal du guidage est affiché. */
    val menuNav: Boolean = false,
    /** Index du signalement en cours s'il y en a un. */
    val signalement: Int? = null,
)
