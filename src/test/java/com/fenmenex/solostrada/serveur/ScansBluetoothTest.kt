/*
 * ScansBluetooth through the helper's commande: the navigators' scan is cut or given back only
 * through the listener, and a package is remembered or forgotten only once the permission read back
 * shows the change (this machine has no pm, so the permission stays as it was); Google's scan woken
 * from sleep is judged from appops' reading; without the listener nothing changes.
 */
package com.fenmenex.solostrada.serveur

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED
import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.attendre
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScansBluetoothTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("scans", 0)

    private fun installer(paquet: String, scanAccorde: Boolean) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = paquet
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = paquet; name = paquet }
            requestedPermissions = arrayOf("android.permission.BLUETOOTH_SCAN")
            requestedPermissionsFlags = intArrayOf(if (scanAccorde) REQUESTED_PERMISSION_GRANTED else 0)
        })

    @Before
    fun preparer() {
        veilleEnPlace(app)
        ScansBluetooth.sansServeur.value = false
    }

    @Test
    fun unScanQuiResteAccordeNEstPasMemoriseCommeRetire() {
        installer("com.waze", scanAccorde = true)
        ScansBluetooth.appliquer(app, couper = true, raison = "essai")
        attendre("la coupe tentée") { "Scans Bluetooth : com.waze, scan retiré (essai) : ÉCHEC" in Journal.texteComplet() }
        // La liste est écrite après la ligne du journal : on l'attend, vide.
        attendre("rien de mémorisé") { prefs.getStringSet("retires", null) == emptySet<String>() }
        assertEquals(listOf(ScansBluetooth.Etat("com.waze", "com.waze", true)), ScansBluetooth.etats.value)
        // Rien de mémorisé : rien à rendre.
        ScansBluetooth.appliquer(app, couper = false, raison = "essai")
        attendre("rien à rendre") { "Scans Bluetooth : rien à rendre (essai)" in Journal.texteComplet() }
    }

    @Test
    fun unScanRetireQuiNEstPasRevenuResteMemorise() {
        installer("com.google.android.apps.maps", scanAccorde = false)
        prefs.edit().putStringSet("retires", setOf("com.google.android.apps.maps")).commit()
        ScansBluetooth.appliquer(app, couper = false, raison = "essai")
        attendre("le retour tenté") {
            "Scans Bluetooth : com.google.android.apps.maps, scan rendu (essai) : ÉCHEC" in Journal.texteComplet()
        }
        attendre("toujours mémorisé") { prefs.getStringSet("retires", null) == setOf("com.google.android.apps.maps") }
    }

    @Test
    fun sansLaVeilleLesScansRestentInchanges() {
        installer("com.waze", scanAccorde = true)
        garderJeton(app, "pas-le-jeton-de-la-veille")
        ScansBluetooth.appliquer(app, couper = true, raison = "essai")
        attendre("la veille absente") { "Scans Bluetooth : serveur maison absent, com.waze inchangé (essai)" in Journal.texteComplet() }
        assertTrue(ScansBluetooth.sansServeur.value)
        assertFalse(prefs.contains("retires"))
    }

    @Test
    fun leScanDesServicesGoogleEstRenduSelonLaLectureDAppops() {
        installer(ScansBluetooth.PAQUET_GOOGLE, scanAccorde = true)
        // Mise en sommeil : appops ne lit pas « ignore » ici, l'état ne change pas.
        ScansBluetooth.sommeilGoogle(app, dormir = true, raison = "essai")
        attendre("le sommeil tenté") { "services Google, scan mis en sommeil (essai) : ÉCHEC" in Journal.texteComplet() }
        assertFalse(ScansBluetooth.googleEndormi.value)
        // Un sommeil mémorisé est rendu : la lecture ne montre plus « ignore ».
        prefs.edit().putBoolean("google_endormi", true).commit()
        ScansBluetooth.chargerGoogle(app)
        assertTrue(ScansBluetooth.googleEndormi.value)
        ScansBluetooth.sommeilGoogle(app, dormir = false, raison = "essai")
        attendre("le scan rendu") { "services Google, scan rendu (essai) : fait" in Journal.texteComplet() }
        assertFalse(ScansBluetooth.googleEndormi.value)
        assertFalse(prefs.getBoolean("google_endormi", true))
    }
}
