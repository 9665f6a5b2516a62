/*
 * Stand-in for compose-ui-text's Android-only Font(path, AssetManager, …): reads the font file from
 * the app's assets and hands it on to desktop Compose's font made from bytes.
 */
package androidx.compose.ui.text.font

import android.content.res.AssetManager

/** Police lue dans les assets sous [path], au poids, au style et aux réglages d'axes donnés. */
fun Font(
    path: String,
    assetManager: AssetManager,
    weight: FontWeight = FontWeight.Normal,
    style: FontStyle = FontStyle.Normal,
    variationSettings: FontVariation.Settings = FontVariation.Settings(weight, style),
): Font = androidx.compose.ui.text.platform.Font(
    "$path-${weight.weight}-$style", assetManager.open(path).use { it.readBytes() }, weight, style, variationSettings
)
