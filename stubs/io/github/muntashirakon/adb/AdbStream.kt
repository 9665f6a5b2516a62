/*
 * Part of the libadb-android stand-in: one stream opened on an adb connection (OPEN), whose payloads
 * (WRTE) the connection's reader thread queues here. The input stream hands them out without
 * blocking in available(); close sends CLSE.
 */
package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Un flux ouvert sur une connexion adb, identifié par [local] de ce côté-ci. */
class AdbStream internal constructor(
    private val connexion: AbsAdbConnectionManager,
    internal val local: Int,
) : Closeable {

    /** Identifiant du flux côté démon, connu à son OKAY. */
    @Volatile private var distant = 0
    private val ouverture = CountDownLatch(1)
    private val recus = LinkedBlockingQueue<ByteArray>()

    /** Vrai une fois le flux fermé par l'un ou l'autre côté. */
    @Volatile var isClosed = false
        private set

    /** Attend l'OKAY du démon ; un refus ou l'échéance est une IOException. */
    internal fun attendreOuverture(delaiMs: Long) {
        if (!ouverture.await(delaiMs, TimeUnit.MILLISECONDS) || distant == 0)
            throw IOException("flux adb refusé")
    }

    internal fun ouvert(id: Int) { distant = id; ouverture.countDown() }

    internal fun recu(donnees: ByteArray) { recus.put(donnees) }

    /** Fermé par le démon ou par la perte de la connexion. */
    internal fun ferme() { isClosed = true; ouverture.countDown() }

    private val entree = object : InputStream() {
        private var courant = ByteArray(0)
        private var pos = 0

        override fun available() = courant.size - pos + recus.sumOf { it.size }

        override fun read(): Int {
            val un = ByteArray(1)
            return if (read(un, 0, 1) < 0) -1 else un[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (pos >= courant.size) {
                if (isClosed && recus.isEmpty()) return -1
                courant = recus.poll(50, TimeUnit.MILLISECONDS) ?: continue
                pos = 0
            }
            val n = minOf(len, courant.size - pos)
            System.arraycopy(courant, pos, b, off, n)
            pos += n
            return n
        }
    }

    /** Ce que le démon écrit sur ce flux. */
    fun openInputStream(): InputStream = entree

    override fun close() {
        if (isClosed) return
        isClosed = true
        connexion.fermer(this, distant)
    }
}
