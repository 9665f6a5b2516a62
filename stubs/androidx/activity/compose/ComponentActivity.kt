/*
 * Stand-in for androidx.activity:activity-compose (Google's repository only): setContent composes the
 * content for real with desktop Compose into an offscreen ImageComposeScene sized from the activity's
 * display metrics, its recomposer and effects on the main looper; BackHandler takes the activity's back
 * key while it is composed.
 */
package androidx.activity.compose

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers

/** Compose [content] dans une scène hors écran à la taille de l'affichage de l'activité. */
fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    composeScene?.close()
    val view = FrameLayout(this)
    setContentView(view)
    val dm = resources.displayMetrics
    val activity = this
    composeScene = ImageComposeScene(
        width = dm.widthPixels,
        height = dm.heightPixels,
        density = Density(dm.density, resources.configuration.fontScale),
        // Comme sur Android, la composition et ses effets reprennent sur le fil principal.
        coroutineContext = Dispatchers.Main.immediate,
    ) {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalView provides view,
            LocalConfiguration provides activity.resources.configuration,
        ) { content() }
    }
}

/** Prend la touche retour de l'activité tant qu'il est composé et [enabled]. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val action = rememberUpdatedState(onBack)
    val actif = rememberUpdatedState(enabled)
    val activite = LocalContext.current as? ComponentActivity
    DisposableEffect(activite) {
        val rappel = { actif.value.also { if (it) action.value() } }
        activite?.backCallbacks?.add(rappel)
        onDispose { activite?.backCallbacks?.remove(rappel) }
    }
}
