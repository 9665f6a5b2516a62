/*
 * EnregistreurTft keeps the frames as numbered files with their ffmpeg list, and the pruning of
 * Enregistrements spares the folder being written even when its name sorts among the oldest; a list
 * that can't be created stops the recording with a journal line.
 */
package com.fenmenex.solostrada.myspin

import com.fenmenex.solostrada.Journal
import com.fenmenex.solostrada.attendre
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EnregistreurTftTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun lesImagesEtImagesTxtSontEcritesEtLeMenageEpargneLEnregistrementEnCours() {
        val racine = tmp.root
        // Six enregistrements plus récents par leur nom que celui qui commence.
        val autres = (0..5).map { File(racine, "ecran-20990101-00000$it").apply { mkdirs() } }
        val e = EnregistreurTft(racine)
        val images = (1..3).map { byteArrayOf(0xFF.toByte(), 0xD8.toByte(), it.toByte()) }
        images.forEach { e.ajouter(it); Thread.sleep(30) }
        e.fermer()
        attendre("la fin de l'enregistrement") {
            File(e.dossier, "images.txt").let { it.exists() && it.readText().endsWith("file 'image_000003.jpg'\n") } &&
                Enregistrements.enCours == null
        }

        images.forEachIndexed { i, octets -> assertArrayEquals(octets, File(e.dossier, "image_00000${i + 1}.jpg").readBytes()) }
        val lignes = File(e.dossier, "images.txt").readLines()
        assertEquals(listOf("file 'image_000001.jpg'", "file 'image_000002.jpg'", "file 'image_000003.jpg'",
            "file 'image_000003.jpg'"), lignes.filter { it.startsWith("file") })
        assertEquals(3, lignes.count { it.matches(Regex("duration \\d+\\.\\d{3}")) })
        assertEquals("duration 1.000", lignes[lignes.size - 2])
        // Le plus ancien des autres part ; le dossier en cours reste.
        assertFalse(autres[0].exists())
        assertTrue(autres.drop(1).all { it.exists() })
    }

    @Test
    fun uneListeImpossibleACreerArreteLEnregistrement() {
        val e = EnregistreurTft(tmp.root)
        // Un dossier occupe le nom de la liste : le FileWriter ne peut pas s'ouvrir.
        File(e.dossier, "images.txt").mkdirs()
        e.ajouter(byteArrayOf(1, 2, 3))
        attendre("l'arrêt journalisé") { "images.txt impossible à créer" in Journal.texteComplet() }
        e.fermer()
        assertFalse(File(e.dossier, "image_000001.jpg").exists())
    }
}
