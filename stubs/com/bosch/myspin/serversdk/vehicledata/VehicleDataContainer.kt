/*
 * Stand-in for the VehicleDataContainer of the mySPIN server SDK, which no registry serves: one
 * entry of the vehicle-data filter that the launcher announces to client apps, a flag and a data
 * key, written to and read from a Parcel.
 */
package com.bosch.myspin.serversdk.vehicledata

import android.os.Parcel
import android.os.Parcelable

/** Entrée du filtre de données véhicule : un drapeau et la clé de la donnée. */
class VehicleDataContainer(val drapeau: Boolean, val cle: Long) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (drapeau) 1 else 0)
        dest.writeLong(cle)
    }

    companion object CREATOR : Parcelable.Creator<VehicleDataContainer> {
        override fun createFromParcel(p: Parcel) = VehicleDataContainer(p.readInt() != 0, p.readLong())
        override fun newArray(n: Int) = arrayOfNulls<VehicleDataContainer>(n)
    }
}
