/*
 * Turns each weather state into the rain badge on the map, and shares the raw state with other
 * readers through SourceMeteo.
 */
package com.fenmenex.solostrada

import com.fenmenex.solostrada.sources.EtatMeteo
import com.fenmenex.solostrada.sources.IntensitePluie
import com.fenmenex.solostrada.sources.SourceMeteo
import kotlinx.coroutines.flow.FlowCollector

internal class PluieCollecteur(
    private val service: ProtoService,
) : FlowCollector<EtatMeteo?> {
override suspend fun emit(m: EtatMeteo?) {
            // Published before any check, so a null state also clears the shared value.
            SourceMeteo.partage.value = m
            val p = m?.pluie
            // Pas de pluie : on retire la pastille.
            if (m == null || p == null) {
                service.carte?.pastilleMeteo(null, false)
                return
            }
            // The label pairs an intensity text with a timing text, for example a light-rain label
            // followed by the minutes until it starts.
            val nom = service.getString(when (p) {
                IntensitePluie.FAIBLE -> R.string.meteo_pluie_faible
                IntensitePluie.MODEREE -> R.string.meteo_pluie_moderee
                IntensitePluie.FORTE -> R.string.meteo_pluie_forte
            })
            val quand = when {
                // A negative resteMin is taken as rain with no end figure, so the long-duration
                // text replaces a minute count.
                m.enCours && m.resteMin < 0 -> service.getString(R.string.meteo_encore_longue)
                // Ongoing rain shows the minutes left; rain not yet started shows dansMin, the
                // minutes until it begins.
                m.enCours -> service.getString(R.string.meteo_encore, m.resteMin)
                else -> service.getString(R.string.meteo_pastille_dans, m.dansMin)
            }
            // « ? » si la prévision est périmée.
            service.carte?.pastilleMeteo(
                "$nom · $quand" + if (m.perime) " ?" else "",
                m.enCours)
    }
}
