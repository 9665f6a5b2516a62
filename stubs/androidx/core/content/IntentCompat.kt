/*
 * Stand-in for androidx.core's IntentCompat (Google's repository only): the typed extras of the
 * platform's Intent.
 */
package androidx.core.content

import android.content.Intent
import android.os.Parcelable

/** Lecture typée des extras d'un Intent. */
object IntentCompat {
    @JvmStatic
    fun <T> getParcelableExtra(i: Intent, nom: String, classe: Class<T>): T? = i.getParcelableExtra(nom, classe)

    @JvmStatic
    fun getParcelableArrayExtra(i: Intent, nom: String, classe: Class<out Parcelable>): Array<out Parcelable>? =
        i.getParcelableArrayExtra(nom, classe)
}
