package io.mpos.accessories.pax.poslink.api

import java.io.File

/**
 * Uses the PosLink SDK to execute a config package update.
 */
interface PosLinkConfigUpdater {
    /**
     * Updates the config from the given file.
     * @param configFile PosLink binary file containing the complete update configuration.
     * @return An "PosLingConfigUpdateResponse" element describing the result of the update
     */
    fun updateConfig(configFile: File): PosLingConfigUpdateResponse
}
