/*
 * Part of the libadb-android stand-in: thrown by AbsAdbConnectionManager.connect when the daemon
 * refuses the signature of its token, that is when it does not know the key: pairing is needed.
 */
package io.github.muntashirakon.adb

/** Le démon ne connaît pas la clé : un jumelage est à faire. */
class AdbPairingRequiredException(message: String) : Exception(message)
