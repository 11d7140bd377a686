/*
 * Copies each online or offline value from the connectivity flow into isOnline in the UI state,
 * replacing the previous value.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class NetworkOnlineCollector(
    private val uiState: MutableStateFlow<TranslationUiState>,
) : FlowCollector<Boolean> {
    override suspend fun emit(online: Boolean) = uiState.update { it.copy(isOnline = online) }
}
