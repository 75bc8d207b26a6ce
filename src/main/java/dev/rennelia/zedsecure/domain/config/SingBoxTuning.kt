/*
 * Values the sing-box server form offers in its pickers; they follow what SingBoxConvert accepts.
 */
package dev.rennelia.zedsecure.domain.config

/** Picker values for sing-box options. */
object SingBoxTuning {
    /** uTLS fingerprints sing-box accepts. */
    val FINGERPRINTS: List<String> = SingBoxConvert.FINGERPRINTS.toList()
}
