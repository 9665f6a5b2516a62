/*
 * Stand-in for androidx.core-ktx's Drawable.toBitmap (Google's repository only): draws the drawable
 * into a new bitmap of the given size.
 */
package androidx.core.graphics.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

/** Dessine ce drawable dans une nouvelle image de [width] × [height]. */
fun Drawable.toBitmap(width: Int = intrinsicWidth, height: Int = intrinsicHeight, config: Bitmap.Config? = null): Bitmap {
    val image = Bitmap.createBitmap(width, height, config ?: Bitmap.Config.ARGB_8888)
    val avant = copyBounds()
    setBounds(0, 0, width, height)
    draw(Canvas(image))
    bounds = avant
    return image
}
