/*
 * The helper process as the app reaches it: Serveur's listener runs in this JVM on the loopback
 * port with the session token that surefire puts in its environment (as app_process would), the app
 * keeps that token, and ServeurMaison probes it and runs a command through it (stopped when the
 * client leaves mid-output); the content provider hands the services binder over; the radio
 * probe's readings parse as MesureLiaison reads them.
 */
package com.fenmenex.solostrada.serveur

import android.app.Application
import android.net.Uri
import android.os.Bundle
import com.fenmenex.solostrada.attendre
import com.fenmenex.solostrada.myspin.MesureLiaison
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServeurTest {
    private lateinit var app: Application

    @Before
    fun preparer() {
        app = RuntimeEnvironment.getApplication()
        // L'APK déclaré par la veille (son CLASSPATH) est celui de l'appli : pas de relance.
        app.applicationInfo.sourceDir = System.getenv("CLASSPATH").orEmpty()
        garderJeton(System.getenv(Serveur.ENV_JETON)!!)
        ServeurMaison.init(app)
    }

    private fun garderJeton(jeton: String) =
        app.getSharedPreferences("serveur", 0).edit().putString("jeton", jeton).commit()

    @Test
    fun laVeilleRepondEtExecuteUneCommande() {
        // Une seule veille par JVM : le port reste pris d'un test à l'autre.
        if (!ServeurMaison.attendreVeille(1)) {
            Thread { Serveur.main(emptyArray()) }.apply { isDaemon = true }.start()
            assertTrue(ServeurMaison.attendreVeille())
        }
        assertTrue(ServeurMaison.sonder(prevenir = false))
        assertEquals(ServeurMaison.Etat.PRET, ServeurMaison.etat.value)
        assertEquals("bonjour solo\n", ServeurMaison.commande(arrayOf("echo", "bonjour", "solo")))
        // Le client part en pleine sortie (sa copie vers un dossier échoue) : la commande est arrêtée.
        val pid = File.createTempFile("commande", ".pid").apply { deleteOnExit() }
        assertThrows(IOException::class.java) {
            ServeurMaison.commandeVers(arrayOf("sh", "-c", "echo \$\$ > ${pid.path}; exec yes"), pid.parentFile)
        }
        attendre("le pid de la commande") { pid.length() > 0 }
        val commande = ProcessHandle.of(pid.readText().trim().toLong())
        attendre("la commande arrêtée") { commande.map { !it.isAlive }.orElse(true) }

        // Un autre jeton : la veille ferme sans répondre, elle est vue absente.
        garderJeton("un-jeton-qui-n-est-pas-le-bon")
        assertFalse(ServeurMaison.sonder(prevenir = false))
        assertEquals(ServeurMaison.Etat.ABSENT, ServeurMaison.etat.value)
    }

    @Test
    fun leFournisseurRemetLesServices() {
        val fournisseur = Robolectric.setupContentProvider(FournisseurServeur::class.java, "${app.packageName}.serveur")
        val vrai = ServeurBinder(app)
        val binder = ServicesDuTest(vrai)
        fournisseur.call(Serveur.METHODE_REMISE, null, Bundle().apply { putBinder(Serveur.CLE_BINDER, binder) })
        val s = ServeurMaison.services("essai")!!
        assertSame(binder, s.asBinder())
        assertEquals(Serveur.VERSION, s.version())
        assertTrue(vrai.attache)
        // Par le résolveur de contenu, comme l'ouvrier l'appelle.
        val autre = ServicesDuTest(ServeurBinder(app))
        app.contentResolver.call(Uri.parse("content://${app.packageName}.serveur"), Serveur.METHODE_REMISE, null,
            Bundle().apply { putBinder(Serveur.CLE_BINDER, autre) })
        assertSame(autre, ServeurMaison.services("essai")!!.asBinder())
    }

    @Test
    fun lesRelevesRadioSeLisentDansMesureLiaison() {
        val lire = MesureLiaison::class.java.getDeclaredMethod("lire", String::class.java).apply { isAccessible = true }
        val mesure = MesureLiaison("127.0.0.1", 0)
        val services = ServeurBinder(app)

        @Suppress("UNCHECKED_CAST")
        val instantane = lire.invoke(mesure, services.instantane("lo")) as Map<String, Long>
        assertTrue(instantane.keys.containsAll(listOf("horloge_ms", "if_rx_p", "if_tx_p", "if_rx_err", "if_tx_perdus")))
        assertTrue(instantane.getValue("if_rx_p") >= 0)

        @Suppress("UNCHECKED_CAST")
        val radio = lire.invoke(mesure, services.radio(2412)) as Map<String, Long>
        assertEquals(0L, radio["reseaux"])
        assertEquals(0L, radio["voisins"])
        assertTrue("horloge_ms" in radio)
        // Une interface inconnue ne donne aucun compteur.
        assertFalse("if_rx_p" in services.instantane("pas-une-interface"))
    }
}
