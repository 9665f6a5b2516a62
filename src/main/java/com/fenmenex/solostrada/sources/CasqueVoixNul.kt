package com.fenmenex.solostrada.sources

/** Fournisseur vide : renvoie toujours null. */
internal val CasqueVoixNul: () -> Nothing? = { null }
