package io.mpos.accessories.pax.poslink.api

/**
 * Gives device software versions and config checksums, reported as success or failure results.
 */
interface PosLinkVersionCollector {
  /**
   * Returns the operating system and BroadPOS versions.
   */
  val softwareVersion: SoftwareVersionResult

  /**
   * Checks the checksums for the given config file.
   *
   * @param configFile the config file to check
   * @return the checksum result
   */
  fun checkChecksum(configFile: String): ChecksumResult
}
