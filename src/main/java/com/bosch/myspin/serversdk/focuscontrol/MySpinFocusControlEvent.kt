/*
 * Carries one focus control event (action, Android key code, event time) across process boundaries
 * as a Parcelable; writeToParcel and CREATOR.createFromParcel must use the same field order, int,
 * int, long.
 */
package com.bosch.myspin.serversdk.focuscontrol

import android.os.Parcel
import android.os.Parcelable

/**
 * Describes focus control event, which consist of action, key code, and event time.
 */
class MySpinFocusControlEvent(
    /**
     * Action code.
     */
    val action: Int,

    /**
     * Key code (Android)
     */
    val keyCode: Int,

    val eventTime: Long
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in the fixed order action, keyCode, eventTime, and createFromParcel reads
     * them back in that order, so reordering either side scrambles the values.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(action)
        dest.writeInt(keyCode)
        dest.writeLong(eventTime)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MySpinFocusControlEvent> = object : Parcelable.Creator<MySpinFocusControlEvent> {
            override fun createFromParcel(p: Parcel): MySpinFocusControlEvent {
                return MySpinFocusControlEvent(
                    action = p.readInt(),
                    keyCode = p.readInt(),
                    eventTime = p.readLong()
                )
            }

            override fun newArray(size: Int): Array<MySpinFocusControlEvent?> {
                return arrayOfNulls(size)
            }
        }
    }
}
