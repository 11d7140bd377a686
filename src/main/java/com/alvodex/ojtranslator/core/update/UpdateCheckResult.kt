/*
 * Result of one update check: the newer UpdateInfo, a stateless singleton for no update, or an
 * error with optional cause.
 */
package com.alvodex.ojtranslator.core.update

sealed class UpdateCheckResult {
    data class UpdateAvailable(val info: UpdateInfo) : UpdateCheckResult()
    object NoUpdateAvailable : UpdateCheckResult()
    data class Error(val message: String, val cause: Throwable? = null) : UpdateCheckResult()
}
