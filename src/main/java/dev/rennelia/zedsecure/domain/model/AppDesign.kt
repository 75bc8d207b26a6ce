/*
 * The look the whole app is drawn in, stored by constant name in AppSettings.
 */
package dev.rennelia.zedsecure.domain.model

/** Which design family draws the app. */
enum class AppDesign { Bento, Glass, Pixel, Old }
