package com.fenmenex.solostrada.sources

/**
 * Etat du poste CB.
 *
 * [canaux] : canaux CB disponibles ; [canalId] designe le canal actif parmi eux.
 */
data class EtatCb(
    val relie: Boolean = false,
    val installee: Boolean = false,
    val lienEnvoyeJusqua: Long = 0,
    val allume: Boolean = false,
    val operationnel: Boolean = false,
    val titre: String = "",
    val sousTitre: String = "",
    val canalId: String = "",
    val canaux: List<CanalCb> = emptyList(),
    val emet: Boolean = false,
    val recoit: Boolean = false,
    val silencieux: Boolean = false,
    val peutParler: Boolean = false,
    val orateur: String? = null,
    val dernierRecu: DernierRecuCb? = null,
    val reponse: ReponseCb? = null,
    val retour: RetourCb? = null,
    /** Volume CB, -1 par defaut. */
    val volume: Int = -1,
    val volumeMax: Int = 15,
    val volumeAfficheJusqua: Long = 0,
) {
    /** Le canal de [canaux] dont l'id vaut [canalId], ou null. */
    val canalActif: CanalCb? get() = canaux.firstOrNull { it.id == canalId }
}
