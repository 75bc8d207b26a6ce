/*
 * Reports that a protocol needing UDP cannot run over the given carrier.
 */
package dev.rennelia.zedsecure.data.config

class CrossChainUdpUnsupportedException(val protocol: String, val carrier: String) :
    Exception("$protocol needs UDP, which $carrier cannot relay")
