/*
 * Contract for comparing the installed versionCode with a remote update manifest.
 * DefaultUpdateChecker implements it over HTTPS with JSON. In the usual call only
 * currentVersionCode is passed, because endpointUrl defaults to DEFAULT_ENDPOINT and isDebug
 * defaults to false.
 */
package com.alvodex.ojtranslator.core.update

interface UpdateChecker {
    /**
     * Ruft asynchron die JSON-Update-Meta-Daten ab und vergleicht die Versionscodes.
     *
     * Im Debug-Modus werden, sofern im Update-JSON vorhanden, `debugApkUrl`,
     * `debugSha256` und `debugFileSizeBytes` statt der normalen Werte verwendet.
     *
     * @param endpointUrl Vollständige https-URL zur latest.json (muss mit "https://" beginnen).
     * @param currentVersionCode Der versionCode der aktuell installierten App.
     * @param isDebug Gibt an, ob es sich um einen Debug-Build handelt (für die Debug-Felder im Manifest).
     * @return [UpdateCheckResult] mit dem Ergebnis der Prüfung.
     */
    suspend fun checkForUpdate(
        endpointUrl: String = DEFAULT_ENDPOINT,
        currentVersionCode: Int,
        isDebug: Boolean = false
    ): UpdateCheckResult

    companion object {
        const val DEFAULT_ENDPOINT = "https://updates.app.example/latest.json"
    }
}
