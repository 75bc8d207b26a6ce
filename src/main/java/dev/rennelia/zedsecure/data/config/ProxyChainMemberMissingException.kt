/*
 * Reports missing chain members; the message gives their count and comma-separated names.
 */
package dev.rennelia.zedsecure.data.config

class ProxyChainMemberMissingException(val missing: List<String>) :
    Exception("Proxy chain is missing ${missing.size} member(s): ${missing.joinToString(", ")}")
