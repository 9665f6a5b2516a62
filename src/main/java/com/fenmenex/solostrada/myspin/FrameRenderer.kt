/*
 * Draws the bitmaps sent to the dashboard. The welcome screen shows the logo, and the status
 * screen shows client name, size, time, frame count, the last touch or joystick event and up to
 * eight vehicle values. Other threads feed it through donnee and the two volatile fields. donnee
 * and both renderers are synchronized on the instance, so the map never changes while it is being
 * drawn. Each render builds a new ARGB_8888 bitmap of the requested size and increments compteur.
 */
package com.fenmenex.solostrada.myspin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Dessine les images envoyées au tableau de bord.
 */
class FrameRenderer(ctx: Context) {
    private val fondSombre = Color.rgb(18, 22, 30)
    private val blanc = Color.rgb(242, 244, 246)
    private val ambre = Color.rgb(245, 158, 11)
    private val grisSlogan = Color.rgb(152, 162, 174)
    /**
     * One font asset with a weight axis, built twice at weights 600 and 500 for the word and the
     * slogan.
     */
    private val manrope600 = Typeface.Builder(ctx.assets, "manrope.ttf")
        .setFontVariationSettings("'wght' 600").build()
    private val manrope500 = Typeface.Builder(ctx.assets, "manrope.ttf")
        .setFontVariationSettings("'wght' 500").build()
    private val fond = Paint().apply { color = fondSombre }
    private val titre = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD
    }
    private val texte = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(230, 230, 230); typeface = Typeface.MONOSPACE
    }
    private val rouge = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(200, 16, 46) }
    private val cercle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 200, 0); style = Paint.Style.STROKE; strokeWidth = 6f
    }

    /**
     * Counts both kinds of render; this is the number shown on the status screen.
     */
    var compteur = 0
        private set
    private val heure = SimpleDateFormat("HH:mm:ss", Locale.FRANCE)

    /** Dernier événement joystick, affiché à l'écran. */
    @Volatile var evenement: String? = null
    /** Dernière touche reçue (x, y, action) — affichée et entourée. */
    @Volatile var derniereTouche: Triple<Int, Int, Int>? = null

    /** Données véhicule reçues, 8 au plus, les plus anciennes retirées en premier. */
    private val donnees = LinkedHashMap<String, String>()
    @Synchronized fun donnee(nom: String, valeur: String) {
        // Removing before putting moves an updated key to the end, so eviction drops the least
        // recently updated value. For example, adding a ninth key removes the first.
        donnees.remove(nom); donnees[nom] = valeur
        while (donnees.size > 8) donnees.remove(donnees.keys.first())
    }

    /** Écran d'accueil du client : logo sur fond sombre. */
    @Synchronized fun rendreAccueil(largeur: Int, hauteur: Int): Bitmap {
        compteur++
        val bmp = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawRect(0f, 0f, largeur.toFloat(), hauteur.toFloat(), fond)

        // Logo : anneau, point et tige ambre, puis le mot lettre à lettre
        // pour que le « i » soit en ambre.
        val s = hauteur * 0.62f / 140f
        // The logo is laid out in a 382 by 140 design space, scaled so its height is 62% of the
        // bitmap. At height 480, s is about 2.13 and the logo is about 812 px wide, centred by x0
        // and y0.
        val largeurLogo = 382f * s
        val x0 = (largeur - largeurLogo) / 2f
        val y0 = (hauteur - 140f * s) / 2f
        // Scaling after translating lets everything below use design units; the extra 22 lowers
        // the icon and is undone before the text.
        c.save(); c.translate(x0, y0); c.scale(s, s); c.translate(0f, 22f)
        // Angles run clockwise from three o'clock, so starting at -45° and sweeping 270° leaves a
        // quarter gap centred at the top.
        c.drawArc(RectF(18f, -4f, 78f, 56f), -45f, 270f, false, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = blanc; style = Paint.Style.STROKE; strokeWidth = 7.5f; strokeCap = Paint.Cap.ROUND
        })
        c.drawCircle(48f, 16f, 6.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ambre })
        c.drawLine(48f, 32f, 48f, 54f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ambre; style = Paint.Style.STROKE; strokeWidth = 9f; strokeCap = Paint.Cap.ROUND
        })
        c.translate(0f, -22f)
        val mot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = manrope600; textSize = 37f; color = blanc
        }
        var x = 122f
        "exemplia".forEach { ch ->
            mot.color = if (ch == 'i') ambre else blanc
            c.drawText(ch.toString(), x, 76f, mot)
            x += mot.measureText(ch.toString())
        }
        c.drawText("L'EFFICACITÉ EN MARCHE", 122f, 104f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = manrope500; textSize = 13.5f; color = grisSlogan; letterSpacing = 0.2f
        })
        c.restore()
        return bmp
    }

    @Synchronized
    fun rendre(largeur: Int, hauteur: Int, nomClient: String): Bitmap {
        compteur++
        val bmp = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawRect(0f, 0f, largeur.toFloat(), hauteur.toFloat(), fond)

        // Everything is sized in 24ths of the height. At 480 px, unite is 20, the red band is 52
        // px tall and the title is 34 px.
        val unite = hauteur / 24f
        c.drawRect(0f, 0f, largeur.toFloat(), unite * 2.6f, rouge)
        titre.textSize = unite * 1.7f
        c.drawText("SoloStrada  ·  mySPIN 2.0", unite * 0.8f, unite * 1.9f, titre)

        texte.textSize = unite * 1.2f
        var y = unite * 4.6f
        c.drawText("Client : $nomClient   ${largeur}x$hauteur", unite * 0.8f, y, texte); y += unite * 1.6f
        c.drawText("Heure : ${heure.format(Date())}   image n°$compteur", unite * 0.8f, y, texte); y += unite * 1.6f
        // The volatile fields are read once, so the test and the drawing see the same value; a
        // touch takes precedence over a joystick event.
        val t = derniereTouche; val ev = evenement
        when {
            t != null -> {
                c.drawText("Touche : x=${t.first} y=${t.second} action=${t.third}", unite * 0.8f, y, texte)
                // The ring is centred on the reported touch coordinates, taken as bitmap pixels.
                c.drawCircle(t.first.toFloat(), t.second.toFloat(), unite * 1.2f, cercle)
            }
            ev != null -> c.drawText("Joystick : $ev", unite * 0.8f, y, texte)
            else -> c.drawText("Bougez le joystick de la moto…", unite * 0.8f, y, texte)
        }
        y += unite * 2.2f

        // Données véhicule, jusqu'à ce que le bas de l'écran soit atteint.
        if (donnees.isEmpty()) {
            c.drawText("Données véhicule : aucune pour l'instant", unite * 0.8f, y, texte)
        } else {
            for ((k, v) in donnees) {
                c.drawText("$k = $v", unite * 0.8f, y, texte)
                y += unite * 1.5f
                // Rows stop once the next one would fall within the last unit of the height.
                if (y > hauteur - unite) break
            }
        }
        return bmp
    }
}
