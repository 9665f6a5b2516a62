/*
 * The fake launcher as a mySPIN client app meets it: bound through ServiceFauxLanceur, it hands the
 * app its shared memory, asks for a frame, and passes the JPEG the app wrote there to the callback
 * given to activer. The app is a stand-in written here.
 */
package com.fenmenex.solostrada.myspin

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.SharedMemory
import android.view.MotionEvent
import com.bosch.myspin.serversdk.service.IMySpinService
import com.bosch.myspin.serversdk.service.IMySpinServiceClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The client below talks to the launcher only through the binder returned by onBind, as an app in
 * another process would.
 */
@RunWith(RobolectricTestRunner::class)
class FauxLanceurTest {
    /** Appli mySPIN factice : à chaque demande, dépose [jpeg] dans la mémoire partagée et le signale. */
    private class Appli(private val lanceur: IBinder, private val jpeg: ByteArray) : IMySpinServiceClient.Stub() {
        /**
         * Connection states pushed by the launcher, read by the test with a timeout.
         */
        val etats = LinkedBlockingQueue<Boolean>()
        /**
         * On each request the client asks the launcher for its shared memory, writes the JPEG
         * there and reports its size. The JPEG starts at offset 0 of the mapping, and its length
         * is passed to onFrameDataReady.
         */
        override fun onFrameRequest(displayId: Int) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            data.writeInterfaceToken("com.bosch.de.myspin.android.appsdk.service.ICarConnectionClient")
            lanceur.transact(0x1001, data, reply, 0)
            // The reply is rewound to its start. Its leading int is read past before the
            // SharedMemory that follows it.
            reply.setDataPosition(0)
            reply.readInt()
            // The non-null assertion fails the test if the reply carries no shared memory.
            val memoire = reply.readParcelable(SharedMemory::class.java.classLoader, SharedMemory::class.java)!!
            memoire.mapReadWrite().put(jpeg)
            IMySpinService.Stub.asInterface(lanceur).onFrameDataReady(jpeg.size, 0, 1, 0)
        }
        override fun onConnectionStateChanged(state: Boolean) { etats.put(state) }
        override fun onMySpinClientDataChanged(clientData: Bundle?, launcherCapabilities: Bundle?) {}
        override fun onTouchEvent(x: IntArray?, y: IntArray?, t: IntArray?, ids: IntArray?, count: Int) {}
        override fun onBackButtonPressed() {}
        override fun onMenuButtonPressed() {}
        override fun onPhoneCallStateChanged(state: Int) {}
        override fun onRestrictionDidUpdate(restricted: Boolean) {}
        override fun dispatchMotionEvent(motionEvent: MotionEvent?) {}
        override fun onOemDataReceived(datatype: Int, data: ByteArray?) {}
        override fun postIviInfo(iviInfo: Bundle?) {}
    }

    @Test
    fun lImageDeposeeParLAppliArriveAuRappel() {
        val ctx = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(ServiceFauxLanceur::class.java).create().get()
        // A different bind action must get no binder.
        assertNull(service.onBind(Intent("com.example.AUTRE")))
        val binder = service.onBind(Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE"))!!

        val recues = LinkedBlockingQueue<ByteArray>()
        // The 64 by 32 size is passed to activer; each frame that reaches the callback is queued
        // for the test.
        FauxLanceur.activer(ctx, 64, 32) { recues.put(it) }
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        val appli = Appli(binder, jpeg)
        // Selecting the app registers the client with the launcher. This should lead to a
        // connected state and a frame request.
        IMySpinService.Stub.asInterface(binder).appSelected(appli, 0, "com.example.appli", "com.example.appli.Carte", 21900, null)

        // poll returns null after 5 seconds, which fails the comparison instead of blocking the
        // test.
        assertEquals(true, appli.etats.poll(5, TimeUnit.SECONDS))
        assertArrayEquals(jpeg, recues.poll(5, TimeUnit.SECONDS))
        assertEquals(true, FauxLanceur.enService)

        // Deactivating must push false to the client.
        FauxLanceur.desactiver(ctx)
        assertEquals(false, appli.etats.poll(5, TimeUnit.SECONDS))
    }
}
