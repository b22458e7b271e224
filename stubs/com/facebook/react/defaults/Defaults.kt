// Stand-ins for React Native's default host, delegate and new-architecture settings: its core is
// native code that cannot load on the JVM.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.common.ReleaseLevel

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
  open val isNewArchEnabled: Boolean = false
}

/**
 * fabricEnabled is ignored here, unlike React Native's delegate.
 */
open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled = true

  @JvmStatic
  var releaseLevel = ReleaseLevel.STABLE
}
