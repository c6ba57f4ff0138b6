/*
 * Attaches, applies, shows, hides and cleans up keyboard views inside a given parent ViewGroup.
 */
package io.mpos.accessories.pax.poslink.api

import android.view.ViewGroup

interface PosLinkKeyboardLayoutManager {

  fun attachKeyboardViews(parent: ViewGroup)
  fun applyKeyboardLayout(persistent: Boolean)
  fun showKeyboardViews()
  fun hideKeyboardViews()
  fun cleanupKeyboardLayout()
}
