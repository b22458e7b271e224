/*
 * Starts the app under Robolectric and prints its theme and native modules. When a JSON request
 * file is given, it plays the JavaScript side against the VPN module. The helpers here are shared
 * with the tests: Outcome records how a Promise ended, connect turns JSON into the bridge's map
 * and drains the main looper, and statusEvents listens for status events.
 */
package com.gartetra.client

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.gartetra.client.vpn.AndroidOpenVpnModule
import com.wireguard.android.backend.GoBackend
import de.blinkt.openvpn.api.OpenVpnApiService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Starts the app as Android does, then plays its JavaScript side with the request file -Drequest names.
@RunWith(RobolectricTestRunner::class)
class Launcher {
  @Test
  fun start() {
    val activity = startApp()
    val theme = activity.resources.getResourceEntryName(activity.themeResId)
    println("Started ${activity.application.javaClass.name}, ${activity.javaClass.name} with theme $theme")
    println("Native modules: ${activity.reactContext.nativeModules.joinToString { it.getName() }}")
    // Without -Drequest the run stops after the two startup lines.
    val request = JSONObject(File(System.getProperty("request") ?: return).readText())
    activity.reactContext.statusEvents { println("VpnStatusChanged {status: $it}") }
    val module = activity.vpnModule
    val openVpn = OpenVpnApiService().also(activity::bindOpenVpn)
    var outcome = module.connect(request)
    // Grants what was asked, as the user would; OpenVPN is then connected again.
    shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null) }
    // A non-empty callback list means the module registered with the OpenVPN stub, so the
    // rejection came from that app's own permission; allowing the package and connecting again
    // plays the user accepting its dialog.
    if (outcome.text.startsWith("rejected E_VPN_PERMISSION") && openVpn.callbacks.isNotEmpty()) {
      println("$outcome\nThe OpenVPN app now allows ${activity.packageName}")
      openVpn.allowedPackages += activity.packageName
      outcome = module.connect(request)
    }
    println("connect: $outcome\ngetStatus: ${Outcome().also(module::getStatus)}")
    // runningConfig is null unless a WireGuard tunnel is up, so this prints only for WireGuard
    // requests.
    GoBackend.runningConfig?.run { println("WireGuard tunnel: included $includedApplications, excluded $excludedApplications") }
    openVpn.profile?.let { println("OpenVPN app's profile:\n$it") }
    println("disconnect: ${Outcome().also(module::disconnect)}\ngetStatus: ${Outcome().also(module::getStatus)}")
  }
}

/**
 * Records the last resolve or reject as text; it stays "pending" if neither is called.
 */
class Outcome : Promise {
  var text = "pending"

  override fun resolve(value: Any?) {
    text = "resolved $value"
  }

  override fun reject(code: String, message: String?) {
    text = "rejected $code: $message"
  }

  override fun toString() = text
}

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Throws until ReactHost.start has run, which the activity's delegate does in onCreate.
 */
val MainActivity.reactContext: ReactContext get() = (application as MainApplication).reactHost.currentReactContext!!

/**
 * single() throws unless exactly one module of this type is registered.
 */
val MainActivity.vpnModule get() = reactContext.nativeModules.filterIsInstance<AndroidOpenVpnModule>().single()

fun MainActivity.bindOpenVpn(service: OpenVpnApiService) = shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
  Intent("de.blinkt.openvpn.api.IOpenVPNAPIService").setPackage("de.blinkt.openvpn"),
  ComponentName("de.blinkt.openvpn", "Api"),
  service,
)

/**
 * Each event's data is cast to ReadableMap and only its "status" string is passed on; the event
 * name is ignored.
 */
fun ReactContext.statusEvents(onStatus: (String?) -> Unit) =
  jsEventListeners.add(RCTDeviceEventEmitter { _, data -> onStatus((data as ReadableMap).getString("status")) })

// The request as the bridge hands it to the module.
fun AndroidOpenVpnModule.connect(request: JSONObject) = Outcome().also { outcome ->
  val values = request.keys().asSequence().associateWithTo(HashMap<String, Any?>()) { key ->
    request.get(key).let { if (it is JSONArray) JavaOnlyArray(List(it.length(), it::getString)) else it }
  }
  // JSON arrays arrive as JavaOnlyArrays built with getString, so [1] becomes "1"; other values
  // pass as they are.
  connect(JavaOnlyMap(values), outcome)
  // Runs whatever the module posted to the main looper before the outcome is returned.
  shadowOf(Looper.getMainLooper()).idle()
}
