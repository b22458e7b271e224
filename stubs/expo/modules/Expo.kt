// Stand-ins for Expo's Android glue, which needs Expo's native module core.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

class ReactActivityDelegateWrapper(activity: ReactActivity, isNewArchitectureEnabled: Boolean, private val delegate: ReactActivityDelegate) :
  ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
}

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) : ReactNativeHost(application) {
  override fun getPackages() = host.getPackages()

  override fun getUseDeveloperSupport() = host.getUseDeveloperSupport()

  companion object {
    private var reactHost: ReactHost? = null

    // One React host for the application's host: the same one on every call.
    @JvmStatic
    fun createReactHost(context: Context, host: ReactNativeHost): ReactHost =
      reactHost?.takeIf { it.reactNativeHost === host } ?: ReactHost(context, host).also { reactHost = it }
  }
}

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) = Unit

  fun onConfigurationChanged(newConfig: Configuration) = Unit
}

/**
 * Expo builds its listeners from the linked packages' lifecycle listener factories; this stub
 * dispatches to a public list that tests fill by hand.
 */
object ApplicationLifecycleDispatcher {
  /** The listeners of linked Expo packages: none are linked here. */
  val listeners = mutableListOf<ApplicationLifecycleListener>()

  @JvmStatic
  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}
