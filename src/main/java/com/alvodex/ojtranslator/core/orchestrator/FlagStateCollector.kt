/*
 * Mirrors each emitted session flag into sessionFlag in the UI state, overwriting the prior value
 * inside an atomic update.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FlagStateCollector(
    private val orchestrator: ConversationalPipelineOrchestrator,
) : FlowCollector<Boolean> {
    override suspend fun emit(flag: Boolean) = orchestrator._uiState.update { it.copy(sessionFlag = flag) }
}
