/*
 * Three tab values, visible only inside this file.
 */
package com.fenmenex.solostrada.ui

internal enum class Onglet { MOTO, REGLAGES, JOURNAL }
