package dev.rennelia.zedsecure.ui.onboarding

/** The app locations the tour passes through. */
enum class TourDestination { Home, Servers, Settings }
