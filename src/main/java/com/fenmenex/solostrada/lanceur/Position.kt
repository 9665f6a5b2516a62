/*
 * A latitude and longitude pair, as the geocoder finds it. Its text form "lat,lon" is what the
 * navigation links take in place of an address.
 */
package com.fenmenex.solostrada.lanceur

/** Position géographique en degrés décimaux. */
class Position(val latitude: Double, val longitude: Double) {
    /** « lat,lon », point décimal, pour les liens de navigation. */
    override fun toString() = "$latitude,$longitude"
}
