/*
 * Stand-in for compose-ui-graphics' Android-only Bitmap.asImageBitmap, which the desktop jars lack:
 * the Android bitmap's ARGB pixels are copied into a Skia bitmap that Compose draws.
 */
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    // An ARGB int written little-endian lays out as B, G, R, A.
    val octets = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    octets.asIntBuffer().put(pixels)
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    skia.installPixels(octets.array())
    return skia.asComposeImageBitmap()
}
