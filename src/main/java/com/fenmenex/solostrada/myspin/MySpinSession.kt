package com.fenmenex.solostrada.myspin

// Nom du fil d'envoi.
private const val FIL_ENVOI = "myspin-envoi"
