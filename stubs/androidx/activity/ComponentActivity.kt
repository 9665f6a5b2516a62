/*
 * Stand-in for androidx.activity:activity's ComponentActivity (an AAR served only by Google's
 * repository): a plain Activity that keeps the offscreen Compose scene that setContent builds, so a
 * run can render the screen and click in it.
 */
package androidx.activity

import android.app.Activity
import androidx.compose.ui.ImageComposeScene

/** Activité de base des écrans Compose ; porte la scène composée par [androidx.activity.compose.setContent]. */
open class ComponentActivity : Activity() {
    /** Posée par setContent ; fermée dans onDestroy. */
    var composeScene: ImageComposeScene? = null

    /** Gestionnaires de retour posés par BackHandler, le dernier d'abord. */
    val backCallbacks = mutableListOf<() -> Boolean>()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (backCallbacks.asReversed().none { it() }) super.onBackPressed()
    }

    override fun onDestroy() {
        composeScene?.close()
        composeScene = null
        super.onDestroy()
    }
}
