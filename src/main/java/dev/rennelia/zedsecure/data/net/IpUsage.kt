package dev.rennelia.zedsecure.data.net

/** Coarse usage classification of an address. */
enum class IpUsage { Hosting, Isp, Mobile, Business, Education, Government, Unknown }
