/*
 * Test helper: waits for a condition that other threads bring about, polling until a timeout.
 */
package com.fenmenex.solostrada

import org.junit.Assert.assertTrue

/** Attend que [condition] soit vraie, au plus [delaiMs] ; échoue sinon avec [quoi]. */
fun attendre(quoi: String, delaiMs: Long = 10_000, condition: () -> Boolean) {
    val fin = System.currentTimeMillis() + delaiMs
    while (!condition() && System.currentTimeMillis() < fin) Thread.sleep(20)
    assertTrue("attendu : $quoi", condition())
}
