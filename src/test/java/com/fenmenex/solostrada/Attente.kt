/*
 * Test helpers: wait for a condition that other threads bring about, polling until a timeout;
 * attendreMain also runs the main looper's tasks between polls, and fails with the journal's end.
 */
package com.fenmenex.solostrada

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Attend que [condition] soit vraie, au plus [delaiMs] ; échoue sinon avec [quoi]. */
fun attendre(quoi: String, delaiMs: Long = 10_000, condition: () -> Boolean) {
    val fin = System.currentTimeMillis() + delaiMs
    while (!condition() && System.currentTimeMillis() < fin) Thread.sleep(20)
    assertTrue("attendu : $quoi", condition())
}

/** Attend [condition] en faisant tourner le fil principal, où le service et la carte reçoivent leurs rappels. */
fun attendreMain(quoi: String, delaiMs: Long = 10_000, condition: () -> Boolean) {
    val fin = System.currentTimeMillis() + delaiMs
    while (!condition()) {
        assertTrue("attendu : $quoi\n" + Journal.texteComplet().takeLast(4000), System.currentTimeMillis() < fin)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
