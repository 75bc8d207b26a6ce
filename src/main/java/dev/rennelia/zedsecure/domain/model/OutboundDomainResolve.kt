/*
 * Each option carries a one-character string code, "0" to "2" in declaration order.
 */
package dev.rennelia.zedsecure.domain.model

enum class OutboundDomainResolve(val value: String) {
    DoNotResolve("0"),
    ResolveAndAddToHosts("1"),
    ResolveAndReplace("2"),
}
