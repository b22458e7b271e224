package com.gartetra.client

/** Build constants, as the Android build would generate them for a release build. */
object BuildConfig {
  /**
   * Const values are inlined where used, so a change needs its callers recompiled.
   */
  const val DEBUG = false
  const val IS_NEW_ARCHITECTURE_ENABLED = true
}
