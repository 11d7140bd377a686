/*
 * Thrown when the required STT model files cannot be found or opened.
 */
package com.alvodex.ojtranslator.core.stt

class ModelNotFoundException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
