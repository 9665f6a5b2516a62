/*
 * Three tab values, visible only inside this file.
 */
package com.fenmenex.solostrada.ui

private enum class Onglet { MOTO, REGLAGES, JOURNAL }
