package dev.rennelia.zedsecure.ui.servers

/** sing-box protocol kinds with their display labels. */
enum class SingBoxKind(val label: String) {
    /**
     * Labels differ from constant names, so for example HYSTERIA displays as "Hysteria v1".
     */
    TUIC("TUIC"), ANYTLS("AnyTLS"), HYSTERIA("Hysteria v1"),
    NAIVE("NaïveProxy"), SOCKS4("SOCKS4 / 4a"), SNELL("Snell"),
}
