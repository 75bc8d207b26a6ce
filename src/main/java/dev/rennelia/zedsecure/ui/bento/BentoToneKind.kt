/*
 * Lists eight tone choices, from Stage through Surface, as plain enum constants.
 */
package dev.rennelia.zedsecure.ui.bento

enum class BentoToneKind { Stage, Lime, Blue, Violet, Cyan, Pink, Coral, Surface }
