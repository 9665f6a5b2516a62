/*
 * Holds, per navigation package, a four-part verdict (carte, consignes, verrouille, joystick),
 * each part a Constat. The companion keeps a fixed table keyed by package name, plus one key that
 * is a Variante line (package#variante), so a variant can carry a verdict apart from its bare
 * package. Lookups go only through de, which never returns null.
 */
package com.fenmenex.solostrada.lanceur

/**
 * Table rows below build this positionally, so each row reads carte, consignes, verrouille,
 * joystick in that order.
 */
data class LimitesNavigation(
    val carte: Constat,
    val consignes: Constat,
    val verrouille: Constat,
    val joystick: Constat,
) {
    companion object {
        /**
         * Fallback for any key missing from the table: all four parts INCONNU, so callers always
         * get a value.
         */
        private val INCONNUES = LimitesNavigation(
            Constat.INCONNU, Constat.INCONNU, Constat.INCONNU, Constat.INCONNU
        )

        /** Limites connues par paquet d'application de navigation. */
        private val CONNUES: Map<String, LimitesNavigation> = mapOf(
            // Google Maps
            "com.google.android.apps.maps" to LimitesNavigation(
                Constat.OUI, Constat.OUI, Constat.NON, Constat.PARTIEL,
            ),
            // Waze
            "com.waze" to LimitesNavigation(
                Constat.OUI, Constat.NON, Constat.NON, Constat.INCONNU,
            ),
            // Roole
            "com.roole.roolemap" to LimitesNavigation(
                Constat.OUI, Constat.NON, Constat.OUI, Constat.OUI,
            ),
            // Coyote
            "com.coyotesystems.android" to LimitesNavigation(
                Constat.OUI, Constat.OUI, Constat.INCONNU, Constat.INCONNU,
            ),
            // HERE WeGo
            "com.here.app.maps" to LimitesNavigation(
                Constat.OUI, Constat.NON, Constat.INCONNU, Constat.OUI,
            ),
            // Sygic
            "com.sygic.aura" to LimitesNavigation(
                Constat.OUI, Constat.NON, Constat.OUI, Constat.OUI,
            ),
            // Meme moteur, variante telephone
            Variante.SYGIC_TELEPHONE to LimitesNavigation(
                Constat.OUI, Constat.NON, Constat.INCONNU, Constat.PARTIEL,
            ),
            // ViaMichelin
            "com.viamichelin.android.viamichelinmobile" to LimitesNavigation(
                Constat.OUI, Constat.NON, Constat.INCONNU, Constat.PARTIEL,
            ),
            // Calimoto
            "com.calimoto.calimoto" to LimitesNavigation(
                Constat.OUI, Constat.INCONNU, Constat.INCONNU, Constat.OUI,
            ),
            // Liberty Rider
            "com.libertyrider.angel" to LimitesNavigation(
                Constat.OUI, Constat.INCONNU, Constat.INCONNU, Constat.INCONNU,
            ),
            // V-ROOM
            "com.roadpartners.vroom" to LimitesNavigation(
                Constat.OUI, Constat.NON, Constat.OUI, Constat.OUI,
            ),
            // TomTom
            "com.tomtom.speedcams.android.map" to LimitesNavigation(
                Constat.OUI, Constat.INCONNU, Constat.INCONNU, Constat.INCONNU,
            ),
            // Kurviger
            "com.kurviger.app" to LimitesNavigation(
                Constat.OUI, Constat.INCONNU, Constat.INCONNU, Constat.INCONNU,
            ),
        )

        /**
         * Exact string match, so an unlisted package, or a variant line with another suffix, gets
         * INCONNUES rather than its bare package's row; strip the suffix with Variante.paquet
         * first if the bare package's limits are wanted.
         */
        fun de(paquet: String): LimitesNavigation = CONNUES[paquet] ?: INCONNUES
    }
}
