/*
 * Exposes a PAX CommSetting so that handlers can share one connection configuration.
 */
package io.mpos.accessories.pax.poslink.api

import com.pax.poslink.CommSetting

interface PosLinkCommSettingsWrapper {

    val commSetting: CommSetting
}
