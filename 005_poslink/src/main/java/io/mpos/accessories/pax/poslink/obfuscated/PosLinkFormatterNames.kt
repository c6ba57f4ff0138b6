package io.mpos.accessories.pax.poslink.obfuscated

// The names the callers use for ReflectiveObjectFormatter.
typealias PosLinkLogFormatter = ReflectiveObjectFormatter
typealias PosLinkMessageFormatter = ReflectiveObjectFormatter
typealias PosLinkFormatter = ReflectiveObjectFormatter
