/*
 * Maps numeric MySPIN vehicle field keys to their names. nom looks up a key, and for a key missing
 * from the table it builds a fallback label instead of returning null, so nom(42) gives
 * "CLE_INCONNUE_42".
 */
package com.fenmenex.solostrada.myspin

/**
 * Noms des clés des champs véhicule MySPIN.
 */
object VehicleKeys {
    /**
     * Keys are Long because many of them exceed Int.MAX_VALUE, for example 4162619749 for DTC_ALL,
     * although all of them stay below 2^32. The small keys 1, 2 and 3 sit beside them. mapOf
     * iterates in the order listed, and the map is exposed only through the read-only Map
     * interface. Names come back exactly as written here, so any code that compares against them
     * must use the same spelling.
     */
    val noms: Map<Long, String> = mapOf(
        258945671L to "ACTUAL_GEAR_POSITION",
        1952473801L to "AIRBAG_TRIGGER_STATUS",
        853173681L to "AMBIENT_TEMP",
        2365322197L to "AVERAGE_FUEL_CONSUMPTION",
        1159075832L to "AVERAGE_SPEED",
        1127779612L to "BATTERY_CHARGING_STATUS",
        750836716L to "BATTERY_VOLTAGE",
        197124744L to "BLIND_SPOT_ASSISTANCE_LEFT_ALERT",
        1801498169L to "BLIND_SPOT_ASSISTANCE_RIGHT_ALERT",
        1036390343L to "BRAKE_PRESSURE",
        3310178937L to "CURRENT_FUEL_CONSUMPTION",
        1875526729L to "DAYS_TO_NEXT_MAINTENANCE",
        2680898438L to "DISPLAY_ENGINE_SPEED",
        2201960939L to "DISPLAY_VEHICLE_SPEED",
        2905673758L to "DISTANCE_LEFT_TO_DESTINATION",
        1933797964L to "DISTANCE_NEXT_MAINTANCE",
        3025988756L to "DISTANCE_TO_EMPTY",
        3685833586L to "DOOR_STATUS",
        1887042915L to "DSC_OFF_INDICATOR",
        4162619749L to "DTC_ALL",
        1473474142L to "DTC_IVI",
        3696623178L to "ENGINE_SPEED_ACCURATE",
        2859131701L to "ENIGINE_OIL_LEVEL",
        3812856091L to "FUEL_LEVEL",
        3406323193L to "FUEL_TYPE",
        22463667L to "FUEL_VOLUME",
        49133454L to "GEAR_LEVEL_POSITION",
        1L to "GEOLOCATION_NMEA",
        4052423355L to "HEADING",
        2L to "IS_MOVING",
        3L to "IS_NIGHT",
        40346299L to "LAMPS_STATUS",
        1072423361L to "LATERAL_ACCELERATION",
        291948929L to "LONGITUDINAL_ACCELERATION",
        3236143375L to "LOW_BATTERY_CHARGE_WARNING",
        673299829L to "LOW_FUEL_LEVEL",
        2014417060L to "PARKING_SENSORS",
        182794228L to "PARKING_SLOT_DETECTION_SENSOR",
        197648257L to "PARK_BRAKE_STATUS",
        3997030663L to "PEDAL_POSITION",
        3732206196L to "PITCH_ANGLE",
        2322590304L to "RADIO_STATON",
        1120875974L to "ROLE_ANGLE",
        2407239283L to "ROOF_POSITION_STATUS",
        3368814715L to "RUNNING_STANDBY",
        2893191853L to "SEATBELT_BUCKLE_STATUS_FL",
        3147888503L to "SEATBELT_BUCKLE_STATUS_FR",
        2690051621L to "SEATBELT_BUCKLE_STATUS_RL",
        326972494L to "SEATBELT_BUCKLE_STATUS_RM",
        368007571L to "SEATBELT_BUCKLE_STATUS_RR",
        1049269183L to "SEAT_BELT_BUCKELD_STATUS",
        138638589L to "SEAT_OCCUPATION_STATUS",
        1357169871L to "SEAT_OCCUPATION_STATUS_FL",
        2196070655L to "SEAT_OCCUPATION_STATUS_FR",
        3896901882L to "SEAT_OCCUPATION_STATUS_RL",
        1410201613L to "SEAT_OCCUPATION_STATUS_RM",
        1599928823L to "SEAT_OCCUPATION_STATUS_RR",
        1838688940L to "STEERING_WHEEL_ANGLE",
        1140267839L to "TOW_BAR_LOAD",
        1215065793L to "TRAFFICSIGN_RECOGNITION_SPEED_LIMIT",
        831410691L to "TRANSFER_SHIFT_INDICATION",
        4078700541L to "TYRE_PRESSURE_FL",
        3360914402L to "TYRE_PRESSURE_FR",
        528632749L to "TYRE_PRESSURE_RL",
        2161508317L to "TYRE_PRESSURE_RR",
        667948030L to "TYRE_STATUS",
        2439270252L to "TYRE_STATUS_EXT",
        2919223520L to "TYRE_TPMS",
        3224792493L to "VEHICLE_BRAND",
        3989704929L to "VEHICLE_ID",
        656363884L to "VEHICLE_MILAGE",
        2099443710L to "VEHICLE_SPEED_ACCURATE",
        2779139997L to "VEHICLE_TYPE",
        2863233776L to "VERTICAL_ACCELERATION",
        2506049765L to "WADE_INCLINE_DISPLAY",
        2950727881L to "WADE_MAX_SPEED",
        4151969099L to "WAD_MAX_DEPTH",
        483611491L to "WIPER_STATUS",
        2432068873L to "YAW_RATE",
        382511424L to "YAW_RATE_CORRELATION_STATUS",
    )

    /** Nom de la clé, ou un libellé de repli pour une clé inconnue. */
    fun nom(cle: Long): String = noms[cle] ?: "CLE_INCONNUE_$cle"
}
