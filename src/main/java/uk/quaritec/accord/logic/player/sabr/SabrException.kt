/*
 * Exception type carrying a message and an optional underlying cause.
 */
package uk.quaritec.accord.logic.player.sabr

class SabrException(message: String, cause: Throwable? = null) : Exception(message, cause)
