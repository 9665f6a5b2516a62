/*
 * Message type numbers used by the mySPIN code, plus a table that turns any number into a readable
 * name for the logs.
 */
package com.fenmenex.solostrada.myspin

// Identifiants de message mySPIN et leurs noms pour les journaux.

object Types {
    const val CLIENT_PROTOCOL_VERSION = 1
    const val SERVER_PROTOCOL_ACK = 2
    const val CLIENT_INIT = 11
    const val SERVER_INIT_ACK = 12
    const val SERVER_INIT = 14
    const val CLIENT_INIT_DONE = 17
    const val SERVER_INIT_DONE = 18

    /**
     * The constants are grouped by topic rather than by number, so SET_PIXEL_FORMAT 21 sits after
     * 25 to 27.
     */
    const val FRAMEBUFFER_UPDATE_REQUEST = 25
    const val FRAMEBUFFER_UPDATE = 26
    const val SET_FRAME_SIZE = 27
    const val SET_PIXEL_FORMAT = 21

    const val SOFTKEY_EVENT = 31
    const val TOUCH_EVENT = 33
    const val CLIENT_STATE = 35
    const val SERVER_STATE = 36
    const val POSITION_INFORMATION = 37

    const val SET_VEHICLE_DATA_FILTER = 54
    /**
     * Vehicle data has both a plain and a binary message, with numbers far apart.
     */
    const val VEHICLE_DATA = 55
    const val BINARY_VEHICLE_DATA = 167

    const val SCREEN_REQUEST = 164
    const val SCREEN_RESPONSE = 165
    const val SCREEN_RELEASE = 168
    const val SET_MAX_FRAME_SIZE = 169

    const val OEM_DATA = 161
    const val CLIENT_SETTINGS = 69

    const val CLIENT_VOICE_SUPPORT_INFO = 61
    const val CLIENT_CUSTOM_DATA = 67
    const val SERVER_CUSTOM_DATA = 68

    const val PING = 128
    const val PING_ACK = 129

    /**
     * Filled once when the object is first used. Ids such as 15, 28 or 160 have no constant and
     * exist only in this table, which still lets them appear by name in the logs.
     */
    private val noms = HashMap<Int, String>().apply {
        put(CLIENT_PROTOCOL_VERSION, "ClientProtocolVersion")
        put(SERVER_PROTOCOL_ACK, "ServerProtocolAcknowledge")
        put(CLIENT_INIT, "ClientInit")
        put(SERVER_INIT_ACK, "ServerInitAcknowledge")
        put(SERVER_INIT, "ServerInit")
        put(15, "ClientDecoderCapabilities")
        put(CLIENT_INIT_DONE, "ClientInitDone")
        put(SERVER_INIT_DONE, "ServerInitDone")
        put(SET_PIXEL_FORMAT, "SetPixelFormat")
        put(FRAMEBUFFER_UPDATE_REQUEST, "FramebufferUpdateRequest")
        put(FRAMEBUFFER_UPDATE, "FramebufferUpdate")
        put(SET_FRAME_SIZE, "SetFrameSize")
        put(28, "SetFrameCompression")
        put(SOFTKEY_EVENT, "SoftkeyEvent")
        put(TOUCH_EVENT, "TouchEvent")
        put(CLIENT_STATE, "ClientState")
        put(SERVER_STATE, "ServerState")
        put(POSITION_INFORMATION, "PositionInformation")
        put(50, "InitiatePhoneCall")
        put(51, "PhoneCallStatusResponse")
        put(52, "NavigateTo")
        put(SET_VEHICLE_DATA_FILTER, "SetVehicleDataFilter")
        put(VEHICLE_DATA, "VehicleData")
        put(56, "BlacklistUrgentVehicleData")
        put(58, "ServerAudio")
        put(59, "ClientAudio")
        put(60, "RequestAudioType")
        put(CLIENT_VOICE_SUPPORT_INFO, "ClientVoiceSupportInfo")
        put(CLIENT_CUSTOM_DATA, "ClientCustomData")
        put(SERVER_CUSTOM_DATA, "ServerCustomData")
        put(CLIENT_SETTINGS, "ClientSettings")
        put(PING, "Ping")
        put(PING_ACK, "PingAcknowledge")
        put(159, "StreamControl")
        put(160, "VideoData")
        put(OEM_DATA, "OEMData")
        put(162, "Request")
        put(163, "Response")
        put(SCREEN_REQUEST, "ScreenRequest")
        put(SCREEN_RESPONSE, "ScreenResponse")
        put(BINARY_VEHICLE_DATA, "BinaryVehicleData")
        put(SCREEN_RELEASE, "ScreenRelease")
        put(SET_MAX_FRAME_SIZE, "SetMaxFrameSize")
    }

    /**
     * An unknown number falls back to Type followed by the number, so 99 gives Type99 and any
     * packet can still be logged.
     */
    fun nom(t: Int) = noms[t] ?: "Type$t"
}
