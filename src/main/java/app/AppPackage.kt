package app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.gartetra.client.vpn.AndroidOpenVpnModule

/** The app's own React package: registers the VPN module with the React host. */
class AppPackage : ReactPackage {
  /**
   * AppTest expects this to be the React context's only native module.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AndroidOpenVpnModule(reactContext))
}
