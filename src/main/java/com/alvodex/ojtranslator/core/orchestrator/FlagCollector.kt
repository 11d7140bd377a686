/*
 * Copies each emitted flag into isFlagActive of the orchestrator's UI state, without filtering or
 * transforming it.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Updates [TranslationUiState.isFlagActive] from the collected flag. */
private class FlagCollector(
    private val orchestrator: TranslationPipelineOrchestrator
) : FlowCollector<Boolean> {
    override suspend fun emit(flag: Boolean) {
        orchestrator._uiState.update { it.copy(isFlagActive = flag) }
    }
}
