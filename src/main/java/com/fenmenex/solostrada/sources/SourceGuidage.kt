/*
 * Tracks turn-by-turn guidance from navigation apps through their notifications. concerne picks
 * which notifications matter, noterGuidage records per package the notification keys that prove
 * guidance, and guide reads that record. activer switches the source on or off: switching on asks
 * relire to replay the active notifications, and switching off empties etat and the record.
 */
package com.fenmenex.solostrada.sources

import android.app.Notification
import android.service.notification.StatusBarNotification
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Suit le guidage des applis de navigation à partir de leurs notifications.
 */
object SourceGuidage {
    /**
     * Latest guidance seen; activer resets it to null when the source is switched off.
     */
    val etat = MutableStateFlow<Guidage?>(null)

    /** Source branchée ou non ; se change par [activer]. */
    @Volatile var actif = false
        private set

    /** Accès aux notifications accordé ou non. */
    @Volatile var accesNotifications = false

    /** Demande de relecture des notifications actives. */
    @Volatile var relire: (() -> Unit)? = null

    fun activer(oui: Boolean) {
        // Setting the same value again does nothing, so relire is not invoked twice.
        if (actif == oui) return
        actif = oui
        if (oui) relire?.invoke() else {
            etat.value = null
            guidages.clear()
        }
    }

    // Par applicatif, les clés des notifications qui attestent d'un guidage en cours.
    private val guidages = ConcurrentHashMap<String, MutableSet<String>>()

    /** L'applicatif a-t-il un guidage en cours. */
    fun guide(paquet: String): Boolean = !guidages[paquet].isNullOrEmpty()

    /**
     * With preuve the key is added to the package's set, otherwise it is removed; guide stays true
     * while one key remains, e.g. add a and b, remove a: still true.
     */
    internal fun noterGuidage(paquet: String, cle: String, preuve: Boolean) {
        if (preuve) guidages.getOrPut(paquet) { ConcurrentHashMap.newKeySet() }.add(cle)
        else guidages[paquet]?.remove(cle)
    }

    // Applis de navigation reconnues d'office, quelle que soit la catégorie de leurs notifications.
    val applisNavigation = setOf(
        "com.google.android.apps.maps", "com.waze", "com.sygic.aura", "com.here.app.maps",
        "net.osmand", "net.osmand.plus", "com.tomtom.gplay.navapp", "com.mapfactor.navigator",
        "com.viamichelin.android.viamichelinmobile", "com.coyotesystems.android", "com.mappy.app",
        "com.calimoto.calimoto", "de.komoot.android", "app.organicmaps", "com.generalmagic.magicearth",
        "com.roole.roolemap", "com.libertyrider.angel", "com.roadpartners.vroom",
        "com.tomtom.speedcams.android.map", "com.kurviger.app",
        "com.autonavi.minimap",
    )

    /** Applis de navigation supplémentaires (complètent applisNavigation). */
    @Volatile var applisEnPlus: Set<String> = emptySet()

    /**
     * Matches a package in either list, or any package whose notification has the navigation
     * category.
     */
    fun concerne(sbn: StatusBarNotification): Boolean =
        sbn.packageName in applisNavigation || sbn.packageName in applisEnPlus
            || sbn.notification.category == Notification.CATEGORY_NAVIGATION
}
