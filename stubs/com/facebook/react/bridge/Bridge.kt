// Stand-ins for React Native's bridge: its core is native code that cannot load on the JVM.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    internal set
  var nativeModules: List<NativeModule> = emptyList()
    internal set
  /**
   * React Native's event emitter sends events to JavaScript; in this stub, getJSModule's emitter
   * hands each event straight to these listeners on the calling thread.
   */
  val jsEventListeners = mutableListOf<RCTDeviceEventEmitter>()
  private val activityEventListeners = mutableListOf<ActivityEventListener>()

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners += listener
  }

  fun removeActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners -= listener
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

  // Events go to the JavaScript side's listeners, in order.
  fun <T> getJSModule(type: Class<T>): T =
    type.cast(RCTDeviceEventEmitter { name, data -> jsEventListeners.forEach { it.emit(name, data) } })
}

class ReactApplicationContext(base: Context) : ReactContext(base)

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() = Unit
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?)

  fun onNewIntent(intent: Intent)
}

interface ReadableArray {
  fun size(): Int

  fun getString(index: Int): String?
}

interface ReadableMap {
  fun getString(name: String): String?

  fun getArray(name: String): ReadableArray?
}

class JavaOnlyArray(private val values: List<Any?>) : ReadableArray {
  override fun size() = values.size

  override fun getString(index: Int) = values[index] as String?
}

class JavaOnlyMap(private val values: MutableMap<String, Any?> = HashMap()) : ReadableMap {
  override fun getString(name: String) = values[name] as String?

  override fun getArray(name: String) = values[name] as ReadableArray?

  fun putString(key: String, value: String?) {
    values[key] = value
  }
}

/**
 * React Native's Arguments.createMap gives a natively backed WritableNativeMap; this stub gives a
 * JavaOnlyMap.
 */
object Arguments {
  @JvmStatic
  fun createMap() = JavaOnlyMap()
}
