package com.alvodex.ojtranslator.core.stt

/**
 * Resolved file paths for the sherpa-onnx streaming transducer model.
 *
 * @property encoder    Encoder ONNX model file path.
 * @property decoder    Decoder ONNX model file path.
 * @property joiner     Joiner ONNX model file path.
 * @property tokens     Tokens file path.
 */
data class SttModelPaths(
    val encoder: String,
    val decoder: String,
    val joiner: String,
    val tokens: String,
)
