/*
 * The three tabs of the main screen: the motorcycle, the settings and the log.
 */
package com.fenmenex.solostrada.ui

internal enum class Onglet { MOTO, REGLAGES, JOURNAL }
