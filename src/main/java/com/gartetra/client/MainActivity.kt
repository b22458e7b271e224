/*
 * Runs the React Native component registered as "main" inside one activity, with Expo's wrapper
 * around the default delegate.
 */
package com.gartetra.client

import expo.modules.ReactActivityDelegateWrapper

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun invokeDefaultOnBackPressed() {
    // Up to Android 11, back moves the task to the background, and default handling runs only if
    // that move fails.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }

  override fun getMainComponentName(): String = "main"

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    // Passing null discards saved state, and setTheme must come before super.onCreate.
    super.onCreate(null)
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      BuildConfig.IS_NEW_ARCHITECTURE_ENABLED,
      object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {},
    )
}
