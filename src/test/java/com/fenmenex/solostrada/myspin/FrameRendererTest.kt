/*
 * The welcome frame sent to the dashboard, drawn by FrameRenderer with the Manrope font read from
 * the assets that aapt packed.
 */
package com.fenmenex.solostrada.myspin

import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameRendererTest {
    @Test
    fun lAccueilALaTailleDuClientEtPorteLeLogo() {
        val r = FrameRenderer(RuntimeEnvironment.getApplication())
        val bmp = r.rendreAccueil(800, 480)
        assertEquals(800, bmp.width)
        assertEquals(480, bmp.height)
        assertEquals(Color.rgb(18, 22, 30), bmp.getPixel(2, 2))
        val pixels = IntArray(800 * 480).also { bmp.getPixels(it, 0, 800, 0, 0, 800, 480) }
        assertTrue("le point ambre du logo", pixels.any { it == Color.rgb(245, 158, 11) })
        assertEquals(1, r.compteur)
    }
}
