/*
 * GardeVeille as AdbMaison asks it: the USB state broadcast stamps a USB debugging session, a cable
 * without adb does not count, and the end of a session stays recent for the window given.
 */
package com.fenmenex.solostrada.serveur

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GardeVeilleTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun usb(branche: Boolean, adb: Boolean) {
        app.sendBroadcast(Intent("android.hardware.usb.action.USB_STATE")
            .putExtra("connected", branche).putExtra("adb", adb))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun leDebogageUsbRecentEstRetenu() {
        GardeVeille.installer(app)
        usb(branche = true, adb = false)
        assertFalse(GardeVeille.usbRecent(120_000))
        usb(branche = true, adb = true)
        assertTrue(GardeVeille.usbRecent(1))
        usb(branche = false, adb = false)
        assertTrue(GardeVeille.usbRecent(120_000))
        Thread.sleep(20)
        assertFalse(GardeVeille.usbRecent(10))
    }
}
