/*
 * Stand-in for ML Kit's model management (not served): a RemoteModelManager that keeps the set of
 * models downloaded on this device, and the download conditions it is handed.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import java.util.Collections

open class RemoteModel(val modelName: String)

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}

class RemoteModelManager private constructor() {
    private val downloaded = Collections.synchronizedSet(mutableSetOf<String>())

    fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Task.run { has(model) }

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> =
        Task.run { store(model); null }

    fun has(model: RemoteModel): Boolean = model.modelName in downloaded

    fun store(model: RemoteModel) {
        downloaded += model.modelName
    }

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance(): RemoteModelManager = instance
    }
}
