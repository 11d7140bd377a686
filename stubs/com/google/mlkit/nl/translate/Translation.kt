/*
 * Stand-in for ML Kit's on-device translator (not served; no served package translates offline).
 * A Translator downloads its pair's models into the shared RemoteModelManager and translates into
 * a plain marked form of its input: "[de] good morning" for "good morning" into German.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.model.RemoteModelManager

/**
 * Translator records its two languages' models in the shared RemoteModelManager, and its translate
 * task fails before that or after close. Unlike ML Kit, translate returns the input itself,
 * prefixed with the target code when the languages differ, and download fetches nothing.
 */
class TranslateRemoteModel private constructor(val language: String) : RemoteModel(language) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

class Translator internal constructor(private val options: TranslatorOptions) : AutoCloseable {
    @Volatile
    private var closed = false

    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void?> = Task.run {
        val manager = RemoteModelManager.getInstance()
        for (language in listOf(options.sourceLanguage, options.targetLanguage)) {
            manager.store(TranslateRemoteModel.Builder(language).build())
        }
        null
    }

    fun translate(text: String): Task<String> = Task.run {
        check(!closed) { "Translator is closed" }
        val manager = RemoteModelManager.getInstance()
        for (language in listOf(options.sourceLanguage, options.targetLanguage)) {
            check(manager.has(TranslateRemoteModel.Builder(language).build())) { "Model for '$language' is not downloaded" }
        }
        if (options.sourceLanguage == options.targetLanguage) text else "[${options.targetLanguage}] $text"
    }

    override fun close() {
        closed = true
    }
}

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}
