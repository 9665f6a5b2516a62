/*
 * Tests the update job against the stand-in update site: the update screen, opened as the user
 * opens it, finds a newer release, downloads it with progress and reaches Pret; the checks of the
 * download (fingerprint, signature) end in their errors; with no newer release the screen says the
 * app is up to date. Android's answers about the APK and the installed app's certificates are set
 * through Robolectric's package manager.
 */
package com.fenmenex.solostrada.maj

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import banc.SiteMiseAJour
import com.fenmenex.solostrada.R
import com.fenmenex.solostrada.attendre
import com.fenmenex.solostrada.ui.MiseAJourActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/**
 * Under Robolectric, JUnit builds a new instance for each test, so each test gets its own site and
 * its own 3,000,000-byte APK, while the MiseAJour object and its state flows are shared across
 * tests.
 */
@RunWith(RobolectricTestRunner::class)
class MiseAJourTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val site = SiteMiseAJour()
    /**
     * The fixed seed 7 gives the same bytes on every run. The size sets the numbers checked later:
     * halfway is 1,500,000 of 3,000,000 bytes, which the screen is expected to show as 1 and 3.
     */
    private val apk = Random(7).nextBytes(3_000_000)

    @Before
    fun avant() {
        // Resetting the shared state stops a leftover Erreur or an earlier release from satisfying
        // the waits in the next test.
        MiseAJour.disponible.value = null
        MiseAJour.etat.value = MiseAJour.Etat.Repos
        MiseAJour.init(ctx)
        // Points the update checks and downloads at the base address of the site started for this
        // test.
        MiseAJour.setBaseBanc(site.base)
        // Both certificates use the same leading byte, so the signature check passes unless a test
        // calls signer again with different numbers.
        signer(installee = 1, archive = 1)
    }

    @After
    fun apres() = site.close()

    /** Les certificats de l'appli installée et ceux de l'APK téléchargé, tels qu'Android les lirait. */
    private fun signer(installee: Int, archive: Int) {
        // Each certificate is the three bytes n, 2, 3, so two calls differ only when their n
        // differs.
        fun signature(n: Int) = Shadow.newInstanceOf(SigningInfo::class.java).also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(byteArrayOf(n.toByte(), 2, 3))))
        }
        val pm = shadowOf(ctx.packageManager)
        pm.getInternalMutablePackageInfo(ctx.packageName).signingInfo = signature(installee)
        // Android's answer about the archive is registered for the exact path cacheDir/maj.apk, so
        // it only applies to a download saved there.
        pm.setPackageArchiveInfo(File(ctx.cacheDir, "maj.apk").path,
            PackageInfo().apply { packageName = ctx.packageName; signingInfo = signature(archive) })
    }

    /**
     * render() runs first so the semantics tree matches the latest state. Merged nodes keep a
     * button's label on a single node.
     */
    private fun ImageComposeScene.textes(): List<String> {
        render()
        return semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.map { it.texte() }
    }

    private fun SemanticsNode.texte(): String =
        config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: ""

    private fun ImageComposeScene.cliquer(texte: String) {
        render()
        // single() throws if no node, or more than one node, carries exactly this text, so the
        // click cannot land on the wrong element.
        val noeud = semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.single { it.texte() == texte }
        val centre: Offset = noeud.boundsInRoot.center
        sendPointerEvent(PointerEventType.Move, centre)
        sendPointerEvent(PointerEventType.Press, centre)
        sendPointerEvent(PointerEventType.Release, centre)
        // Running the main looper lets the work posted by the click happen before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lEcranTrouveTelechargeEtPrepareLaNouvelleVersion() {
        site.publier(37, "0.5.11", "Corrections du guidage", "SoloStrada-0.5.11.apk", apk)
        val ecran = Robolectric.buildActivity(MiseAJourActivity::class.java).setup()
        val scene = ecran.get().composeScene!!
        // Both conditions are awaited, so the screen is read only once the check has finished and
        // no job is running.
        attendre("la version du site") { MiseAJour.disponible.value != null && MiseAJour.etat.value == MiseAJour.Etat.Repos }
        assertTrue(scene.textes().contains(ctx.getString(R.string.maj_disponible, "0.5.11")))
        assertTrue(scene.textes().contains("Corrections du guidage"))

        // Set before the click; the wait that follows expects the transfer to stop at 1,500,000
        // bytes until countDown is called.
        site.retenue = CountDownLatch(1)
        scene.cliquer(ctx.getString(R.string.maj_telecharger))
        attendre("la moitié du fichier") { MiseAJour.etat.value == MiseAJour.Etat.Telechargement(1_500_000, 3_000_000) }
        assertTrue(scene.textes().contains(ctx.getString(R.string.maj_telechargement, 1L, 3L)))
        site.retenue!!.countDown()
        attendre("le fichier vérifié") { MiseAJour.etat.value == MiseAJour.Etat.Pret }
        assertTrue(File(ctx.cacheDir, "maj.apk").readBytes().contentEquals(apk))
        // Sans le droit d'installer, l'écran le demande ; au retour avec le droit, il propose l'installation.
        assertTrue(scene.textes().contains(ctx.getString(R.string.maj_autoriser)))
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming the activity is what makes the screen read the install permission
        // again.
        ecran.pause().resume()
        assertTrue(scene.textes().contains(ctx.getString(R.string.maj_installer)))
    }

    @Test
    fun unFichierQuiNeCorrespondPasFinitEnErreur() {
        // A fingerprint of 32 zero bytes, which the random APK does not hash to, so the download
        // must fail the fingerprint check.
        site.publier(37, "0.5.11", "", "SoloStrada-0.5.11.apk", apk, sha256 = "00".repeat(32))
        MiseAJour.maintenant()
        attendre("la version du site") { MiseAJour.disponible.value != null && MiseAJour.etat.value == MiseAJour.Etat.Repos }
        MiseAJour.telecharger()
        attendre("l'erreur") { MiseAJour.etat.value is MiseAJour.Etat.Erreur }
        assertEquals(MiseAJour.Etat.Erreur(ctx.getString(R.string.maj_erreur_empreinte)), MiseAJour.etat.value)
        // The file is removed after the error state is published, so its deletion is awaited
        // separately.
        attendre("le fichier effacé") { !File(ctx.cacheDir, "maj.apk").exists() }

        // La bonne empreinte, mais un APK signé par une autre clé que l'appli installée.
        site.publier(37, "0.5.11", "", "SoloStrada-0.5.11.apk", apk)
        // Installed certificate 1 against archive certificate 9, so the fingerprint passes but the
        // certificates differ.
        signer(installee = 1, archive = 9)
        MiseAJour.maintenant()
        attendre("la version du site") { MiseAJour.etat.value == MiseAJour.Etat.Repos }
        MiseAJour.telecharger()
        attendre("l'erreur") { MiseAJour.etat.value is MiseAJour.Etat.Erreur }
        assertEquals(MiseAJour.Etat.Erreur(ctx.getString(R.string.maj_erreur_signature)), MiseAJour.etat.value)
    }

    @Test
    fun sansVersionPlusRecenteLEcranDitALAJour() {
        // Version code 36 is not newer than the running app's, so disponible must stay null.
        site.publier(36, "0.5.10", "", "SoloStrada-0.5.10.apk", apk)
        val scene = Robolectric.buildActivity(MiseAJourActivity::class.java).setup().get().composeScene!!
        // derniereVerif above zero shows that a check completed, which an absent release alone
        // would not show.
        attendre("la vérification") { MiseAJour.derniereVerif.value > 0 && MiseAJour.etat.value == MiseAJour.Etat.Repos }
        assertNull(MiseAJour.disponible.value)
        assertTrue(scene.textes().contains(ctx.getString(R.string.maj_a_jour)))
        assertTrue(scene.textes().contains(ctx.getString(R.string.maj_verifier)))
    }
}
