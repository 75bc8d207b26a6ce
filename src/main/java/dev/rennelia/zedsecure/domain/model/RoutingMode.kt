package dev.rennelia.zedsecure.domain.model

/** Which traffic the proxy handles vs. which goes direct (bypass). */
enum class RoutingMode { Global, BypassLan, BypassIran, BypassLanAndIran }
