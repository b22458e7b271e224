// Stand-ins for React Native's host classes: its core is native code that cannot load on the JVM.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

open class ReactActivityDelegate(val activity: ReactActivity, val mainComponentName: String?) {
  val reactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = loadApp(mainComponentName)

  // Starts the application's React host; the screen is a plain root view named after the component.
  protected open fun loadApp(appKey: String?) {
    reactHost.start(activity)
    activity.setContentView(FrameLayout(activity).apply { tag = appKey })
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactHost.onActivityResult(activity, requestCode, resultCode, data)
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}

abstract class ReactNativeHost(val application: Application) {
  abstract fun getPackages(): List<ReactPackage>

  /**
   * "index" here; React Native's host defaults to "index.android".
   */
  open fun getJSMainModuleName(): String = "index"

  abstract fun getUseDeveloperSupport(): Boolean
}

/**
 * Only native modules; React Native's package also creates view managers.
 */
interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

class ReactHost(private val context: Context, val reactNativeHost: ReactNativeHost) {
  var currentReactContext: ReactContext? = null
    private set

  // The first start creates the React context and the modules of every package.
  fun start(activity: Activity) {
    val reactContext = currentReactContext ?: ReactApplicationContext(context).also { created ->
      currentReactContext = created
      created.nativeModules = reactNativeHost.getPackages().flatMap { it.createNativeModules(created) }
    }
    reactContext.currentActivity = activity
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }
}

/** Autolinking's output: no npm package with native code is linked here. */
class PackageList(host: ReactNativeHost) {
  val packages = ArrayList<ReactPackage>()
}

object ReactNativeApplicationEntryPoint {
  // Loads React Native's native libraries on a phone; there are none to load on the JVM.
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}
