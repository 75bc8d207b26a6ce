package dev.rennelia.zedsecure.domain.model

/** Which renderer to use: automatic choice, GPU or software. */
enum class RenderingMode { Auto, Gpu, Software }
