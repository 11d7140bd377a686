/*
 * Finds the speech-to-text model files, either bundled as app assets or stored in a directory on
 * disk, and returns their paths as SttModelPaths. validateAssets tries to open each required file
 * in the requested asset directory. If one fails, it checks the whole set again in the other
 * bundled language's directory, and it throws ModelNotFoundException only when that check also
 * fails. validateStorage makes the same check on a File directory, with no fallback.
 */
package com.alvodex.ojtranslator.core.stt

import android.content.res.AssetManager
import com.alvodex.ojtranslator.core.language.AppLanguages
import java.io.File
import java.io.IOException

object ModelAssetLoader {
    const val ENCODER_FILE = "encoder.onnx"
    const val DECODER_FILE = "decoder.onnx"
    const val JOINER_FILE = "joiner.onnx"
    const val TOKENS_FILE = "tokens.txt"

    /**
     * If a language has no STT model directory, checkNotNull throws IllegalStateException and the
     * object fails to initialise.
     */
    val MODEL_DIR_EN: String = checkNotNull(AppLanguages.ENGLISH.sttModelDir)
    val MODEL_DIR_DE: String = checkNotNull(AppLanguages.GERMAN.sttModelDir)
    val DEFAULT_MODEL_DIR: String = checkNotNull(AppLanguages.DEFAULT_SOURCE.sttModelDir)
    val REQUIRED_FILES = listOf(ENCODER_FILE, DECODER_FILE, JOINER_FILE, TOKENS_FILE)

    fun getModelDirForLanguage(language: String): String {
        return AppLanguages.getSttModelDirForLanguage(language)
    }

    fun validateAssets(
        assetManager: AssetManager,
        modelDir: String = DEFAULT_MODEL_DIR
    ): SttModelPaths {
        var primaryException: IOException? = null
        var checkedDir = modelDir

        for (fileName in REQUIRED_FILES) {
            val assetPath = if (modelDir.isEmpty()) fileName else "$modelDir/$fileName"
            try {
                // The stream is opened and closed at once only to prove the asset exists and is
                // readable, and nothing is read from it.
                assetManager.open(assetPath).use { }
            } catch (e: IOException) {
                primaryException = e
                break
            }
        }

        if (primaryException != null) {
            // Fall back to the other bundled language model
            checkedDir = if (modelDir == MODEL_DIR_EN) MODEL_DIR_DE else MODEL_DIR_EN

            for (fileName in REQUIRED_FILES) {
                val assetPath = if (checkedDir.isEmpty()) fileName else "$checkedDir/$fileName"
                try {
                    assetManager.open(assetPath).use { }
                } catch (e: Exception) {
                    // The message names the requested directory and the cause is the first failure
                    // there, not the fallback's own error.
                    throw ModelNotFoundException(
                        "Missing or unreadable STT model asset in '$modelDir'. Ensure model files ($REQUIRED_FILES) are placed in app/src/main/assets/$modelDir/",
                        primaryException
                    )
                }
            }
        }

        // checkedDir is the requested directory when all four files opened there, otherwise the
        // fallback directory that passed.
        return SttModelPaths(
            "$checkedDir/$ENCODER_FILE",
            "$checkedDir/$DECODER_FILE",
            "$checkedDir/$JOINER_FILE",
            "$checkedDir/$TOKENS_FILE"
        )
    }

    @Throws(ModelNotFoundException::class)
    fun validateStorage(directory: File): SttModelPaths {
        if (!directory.exists() || !directory.isDirectory) {
            throw ModelNotFoundException("STT model directory does not exist: ${directory.absolutePath}")
        }

        for (fileName in REQUIRED_FILES) {
            val file = File(directory, fileName)
            // An empty file is rejected just like an absent one.
            if (!file.exists() || !file.isFile || file.length() == 0L) {
                throw ModelNotFoundException("Missing or invalid STT model file: '${file.absolutePath}' (exists=${file.exists()}, size=${file.length()} bytes)")
            }
        }

        return SttModelPaths(
            encoder = File(directory, ENCODER_FILE).absolutePath,
            decoder = File(directory, DECODER_FILE).absolutePath,
            joiner = File(directory, JOINER_FILE).absolutePath,
            tokens = File(directory, TOKENS_FILE).absolutePath
        )
    }
}
