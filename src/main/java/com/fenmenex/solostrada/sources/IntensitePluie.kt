/*
 * Three levels; ordinal and compareTo follow order FAIBLE, MODEREE, FORTE.
 */
package com.fenmenex.solostrada.sources

enum class IntensitePluie { FAIBLE, MODEREE, FORTE }
