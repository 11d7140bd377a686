package com.alvodex.ojtranslator.core.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

object ClipboardUtils {
    /** Puts [text] on the clipboard under [label] and confirms with a short [toast]. */
    fun copyToClipboard(context: Context, label: String, text: String, toast: String) {
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
    }
}
