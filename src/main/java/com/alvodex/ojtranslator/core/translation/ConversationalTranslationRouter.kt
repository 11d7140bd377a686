/*
 * Routes conversational text between two configured languages to one of two engines. Text detected
 * as languageB goes to reverseEngine (B to A). Anything else, including null or an unknown code,
 * goes to forwardEngine (A to B). The mutable language fields are state shared by every method.
 * updateLanguages reassigns them and then prepares both engines again. All suspend work runs on
 * the injected dispatcher, which is Dispatchers.IO by default.
 */
package com.alvodex.ojtranslator.core.translation

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConversationalTranslationRouter(
    private var languageA: String = "de",
    private var languageB: String = "en",
    private val forwardEngine: TranslationEngine,
    private val reverseEngine: TranslationEngine,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    private val tag = "ConversationalRouter"

    /**
     * Bestimmt die Zielsprache basierend auf der erkannten Quellsprache.
     * Wenn die Quellsprache languageB ist, ist die Zielsprache languageA.
     * Andernfalls ist die Quellsprache unbekannt/languageA, also ist die Zielsprache languageB.
     */
    fun resolveTargetLanguage(sourceLanguage: String?): String {
        // The comparison ignores case and accepts null. With A=de and B=en, "EN" gives de, while
        // null or "fr" give en.
        return if (sourceLanguage.equals(languageB, ignoreCase = true)) {
            languageA
        } else {
            languageB
        }
    }

    /**
     * Bestimmt die effektive Quellsprache: languageB, falls erkannt, sonst languageA.
     */
    fun resolveEffectiveSourceLanguage(sourceLanguage: String?): String {
        // Uses the same rule as resolveTargetLanguage, so the source and target returned for one
        // input are always the two configured languages, never the same one twice.
        return if (sourceLanguage.equals(languageB, ignoreCase = true)) {
            languageB
        } else {
            languageA
        }
    }

    /**
     * Bereitet beide Uebersetzungsrichtungen vor.
     */
    suspend fun prepareBothDirections(): Result<Unit> = withContext(dispatcher) {
        Log.i(tag, "Initialisiere Uebersetzer fuer beide Richtungen ($languageA <-> $languageB)...")
        
        // Richtung 1: languageA -> languageB (Vorwaerts)
        val forwardResult = forwardEngine.prepareTranslator(languageA, languageB)
        // Stops at the first failure. If the forward engine fails, the reverse engine is not
        // prepared, and the failed Result is returned unchanged.
        if (forwardResult.isFailure) {
            Log.e(tag, "Fehler bei Vorbereitung der Vorwaerts-Richtung ($languageA -> $languageB)", forwardResult.exceptionOrNull())
            return@withContext forwardResult
        }

        // Richtung 2: languageB -> languageA (Rueckwaerts)
        val backwardResult = reverseEngine.prepareTranslator(languageB, languageA)
        if (backwardResult.isFailure) {
            Log.e(tag, "Fehler bei Vorbereitung der Rueckwaerts-Richtung ($languageB -> $languageA)", backwardResult.exceptionOrNull())
            return@withContext backwardResult
        }

        Log.i(tag, "Beide Uebersetzungsrichtungen ($languageA <-> $languageB) erfolgreich einsatzbereit.")
        Result.success(Unit)
    }

    /**
     * Fuehrt die Uebersetzung mit der zur erkannten Quellsprache passenden Engine aus.
     */
    suspend fun translate(text: String, detectedSourceLanguage: String?): Result<TranslationResult> = withContext(dispatcher) {
        if (text.isBlank()) {
            // Blank input, such as whitespace only, never reaches an engine and yields an empty
            // text with TranslationSource.NONE and 0.
            return@withContext Result.success(TranslationResult("", TranslationSource.NONE, 0))
        }

        // Uses the same check as resolveTargetLanguage, so the engine chosen here matches the
        // target language that method reports.
        val isBackward = detectedSourceLanguage.equals(languageB, ignoreCase = true)
        val targetEngine = if (isBackward) reverseEngine else forwardEngine
        val directionLabel = if (isBackward) "$languageB -> $languageA" else "$languageA -> $languageB"

        Log.d(tag, "Leite Uebersetzung fuer Richtung $directionLabel weiter (Quelle: '$detectedSourceLanguage')")
        targetEngine.translateWithSource(text)
    }

    /**
     * Aktualisiert die konfigurierten Sprachen und bereitet beide Richtungen neu vor.
     */
    suspend fun updateLanguages(newLanguageA: String, newLanguageB: String): Result<Unit> = withContext(dispatcher) {
        // Both fields are set before preparation runs. If preparation fails, the new languages
        // stay in place, and later calls to translate route with them.
        languageA = newLanguageA
        languageB = newLanguageB
        // Its Result, success or the first failing direction, becomes the result of
        // updateLanguages.
        prepareBothDirections()
    }

    fun getLanguageA(): String = languageA
    fun getLanguageB(): String = languageB

    /**
     * Releases the forward engine first, then the reverse engine. The router keeps both references
     * afterwards.
     */
    fun release() {
        forwardEngine.release()
        reverseEngine.release()
    }
}
