/*
 * Prunes the screen recordings that EnregistreurTft leaves beside the journals: the ecran- folders
 * whose names sort last are kept, older ones are deleted, and the folder named in enCours, still
 * being written, is never touched.
 */
package com.fenmenex.solostrada.myspin

import com.fenmenex.solostrada.Journal
import java.io.File

/** Ménage des enregistrements de l'écran moto. */
object Enregistrements {
    /** Nom du dossier en cours d'écriture, épargné par le ménage ; null sans enregistrement. */
    @Volatile var enCours: String? = null

    private const val PREFIXE = "ecran-"
    private const val DOSSIERS_GARDES = 5

    /**
     * Supprime les dossiers d'enregistrement de [racine] au-delà des plus récents, sauf celui
     * en cours. Les noms horodatés se trient dans l'ordre du temps.
     */
    fun menage(racine: File?) {
        val dossiers = racine?.listFiles { f -> f.isDirectory && f.name.startsWith(PREFIXE) }
            ?.sortedBy { it.name } ?: return
        for (vieux in dossiers.dropLast(DOSSIERS_GARDES)) {
            if (vieux.name == enCours) continue
            if (vieux.deleteRecursively()) Journal.log("Écran moto : ancien enregistrement ${vieux.name} supprimé")
        }
    }
}
