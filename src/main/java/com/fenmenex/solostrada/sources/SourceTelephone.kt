/*
 * Holds the fixed assistant entry and a test that tells whether a message entry with a number
 * belongs to an app other than the default SMS app.
 */
package com.fenmenex.solostrada.sources

import android.content.Context
import android.provider.Telephony

// « Dire un nom… » : l'entrée de l'assistant vocal.
val ENTREE_ASSISTANT = EntreeAppel("Dire un nom…", "", GenreEntree.ASSISTANT)

/**
 * Vrai pour une entrée de messagerie avec numéro dont l'application (second champ de la
 * clé) est inconnue ou n'est pas l'application de SMS par défaut.
 */
fun parMessagerie(ctx: Context, e: EntreeAppel): Boolean {
	if (e.genre != GenreEntree.MESSAGE || e.numero.isEmpty())
		return false
	// Example: the key "x|pkg" gives "pkg", and a key without '|' returns true.
	val paquet = e.cle.split('|').getOrNull(1) ?: return true
	// If the lookup throws, courant is null, so any known package differs from it and the result
	// is true.
	val courant = runCatching { Telephony.Sms.getDefaultSmsPackage(ctx) }.getOrNull()
	return paquet != courant
}
