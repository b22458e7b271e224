// Stand-in for React Native's device event module: its core is native code that cannot load on the JVM.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
