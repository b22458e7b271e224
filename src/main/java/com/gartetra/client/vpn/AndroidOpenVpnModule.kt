/*
 * Bridges JavaScript VPN requests to two backends: WireGuard runs in-process through GoBackend,
 * and OpenVPN profiles go to the OpenVPN for Android app over its bound AIDL service. The
 * WireGuard path may pause for the system consent dialog and resume in the activity-result
 * listener. The OpenVPN path parks its profile and promise until the binding completes. Status
 * changes pass through setStatus, which stores the value for getStatus and emits VpnStatusChanged
 * to JS.
 */
package com.gartetra.client.vpn

import com.wireguard.config.Config

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback

import java.io.ByteArrayInputStream

class AndroidOpenVpnModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "AndroidOpenVpnModule"

  /**
   * bindService needs an explicit target, so the intent is pinned to the OpenVPN for Android
   * package.
   */
  private val serviceIntent = Intent("de.blinkt.openvpn.api.IOpenVPNAPIService").apply {
    setPackage("de.blinkt.openvpn")
  }

  private var apiService: IOpenVPNAPIService? = null
  /**
   * Set from the bindService result in connect and cleared only in invalidate, which unbinds only
   * when it is true.
   */
  private var isBound = false
  /**
   * Holds one of disconnected, connecting, connected, reconnecting or error; it starts as
   * disconnected and is what getStatus returns.
   */
  private var status: String = "disconnected"
  /**
   * Pending OpenVPN request, written under the instance lock in connect and consumed by the
   * synchronized maybeStartPendingConnect; the map is overwritten by the next connect, not
   * cleared.
   */
  private var pendingConnectPromise: Promise? = null
  private val pendingConnectConfig = hashMapOf<String, String>()
  /**
   * These two are set together only while the system VPN consent dialog is open, and are read back
   * in onActivityResult.
   */
  private var pendingWireguardPermissionPromise: Promise? = null
  private var pendingWireguardConfig: String? = null
  /**
   * Created on first use, which may be a disconnect or invalidate call for a tunnel that was never
   * started.
   */
  private val wireGuardBackend by lazy { GoBackend(reactContext) }

  private val wireGuardTunnel =
    object : Tunnel {
      override fun getName(): String = "gartetra"

      override fun onStateChange(newState: Tunnel.State) {
        when (newState) {
          Tunnel.State.UP -> setStatus("connected")
          Tunnel.State.DOWN -> setStatus("disconnected")
          Tunnel.State.TOGGLE -> setStatus("connecting")
        }
      }
    }

  private val activityEventListener = object : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
      if (requestCode != REQUEST_VPN_PERMISSION) {
        return
      }
      val permissionPromise = pendingWireguardPermissionPromise ?: return
      // Cleared before settling so a repeated result cannot settle the same promise twice.
      pendingWireguardPermissionPromise = null

      if (resultCode != Activity.RESULT_OK) {
        setStatus("disconnected")
        permissionPromise.reject("E_VPN_PERMISSION", "VPN permission denied")
        return
      }

      val wgConfig = pendingWireguardConfig
      if (wgConfig.isNullOrBlank()) {
        setStatus("error")
        permissionPromise.reject("E_WIREGUARD_CONFIG", "WireGuard config is missing")
        return
      }

      startWireGuardTunnel(wgConfig, permissionPromise)
    }

    override fun onNewIntent(intent: Intent) = Unit
  }

  private val statusCallback = object : IOpenVPNStatusCallback.Stub() {
    override fun newStatus(profile: String?, state: String?, message: String?, level: String?) {
      // Upper-casing makes state names case-insensitive; unlisted states keep the previous status
      // unless the level is ERROR.
      when (state?.uppercase()) {
        "CONNECTED" -> setStatus("connected")
        "RECONNECTING" -> setStatus("reconnecting")
        "EXITING" -> setStatus("disconnected")
        "CONNECTING",
        "ASSIGN_IP",
        "AUTH",
        "WAIT",
        -> setStatus("connecting")
        "DISCONNECTED" -> setStatus("disconnected")
        else -> {
          if (level?.uppercase() == "ERROR") {
            setStatus("error")
          }
        }
      }
    }
  }

  // Drops any credentials already in the profile and appends the given ones.
  private fun injectCredentials(baseProfile: String, username: String, password: String): String {
    // Example: for a profile holding the lines client and auth-user-pass creds.txt, with user u
    // and password p, the file directive is removed and an inline block holding u and p is
    // appended. With a blank password only a bare auth-user-pass line is appended and the username
    // is not written.
    val credentialsBlock = if (password.isNotBlank()) {
      "<auth-user-pass>\n$username\n$password\n</auth-user-pass>"
    } else {
      "auth-user-pass"
    }

    val withoutCredentials = baseProfile
      .replace(Regex("(?ms)<auth-user-pass>.*?</auth-user-pass>"), "")
      .replace(Regex("(?m)^auth-user-pass([ \\t].*)?$"), "")
      .trim()

    return "$withoutCredentials\n$credentialsBlock\n"
  }

  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
      apiService = IOpenVPNAPIService.Stub.asInterface(binder)
      isBound = true
      // Registration failures are ignored so the pending connect below still runs.
      try {
        apiService?.registerStatusCallback(statusCallback)
      } catch (_: Throwable) {
        // ignore
      }

      // A connect made before the bind completed is finished here.
      maybeStartPendingConnect()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      apiService = null
      setStatus("disconnected")
    }
  }

  /**
   * Inserts per-app routing lines right after the first line containing [Interface],
   * case-insensitive. forceVpnApps wins: if it has any entries, bypassApps is ignored even when
   * every forced entry is blank. Example: forceVpnApps ["com.a", " "] adds only
   * IncludedApplications = com.a. The text is returned unchanged when it is blank, has no
   * [Interface] line or gets no rules.
   */
  private fun augmentWireGuardConfig(
    baseConfig: String,
    bypassApps: ReadableArray?,
    forceVpnApps: ReadableArray?,
  ): String {
    if (baseConfig.isBlank()) return baseConfig

    val rows = baseConfig.lines().toMutableList()
    val interfaceIndex = rows.indexOfFirst { it.trim().contains("[Interface]", ignoreCase = true) }
    if (interfaceIndex < 0) return baseConfig

    val appRules = mutableListOf<String>()

    val forceCount = forceVpnApps?.size() ?: 0
    if (forceCount > 0) {
      for (i in 0 until forceCount) {
        val value = forceVpnApps?.getString(i)?.trim().orEmpty()
        if (value.isNotEmpty()) {
          appRules.add("IncludedApplications = $value")
        }
      }
    } else {
      val bypassCount = bypassApps?.size() ?: 0
      for (i in 0 until bypassCount) {
        val value = bypassApps?.getString(i)?.trim().orEmpty()
        if (value.isNotEmpty()) {
          appRules.add("ExcludedApplications = $value")
        }
      }
    }

    if (appRules.isEmpty()) return baseConfig

    rows.addAll(interfaceIndex + 1, appRules)
    return rows.joinToString("\n")
  }

  @Synchronized
  private fun maybeStartPendingConnect() {
    val service = apiService ?: return
    val promise = pendingConnectPromise ?: return

    val baseProfile = pendingConnectConfig["ovpnProfile"].orEmpty()
    val username = pendingConnectConfig["username"].orEmpty()
    val password = pendingConnectConfig["password"].orEmpty()

    if (baseProfile.isBlank() || username.isBlank()) {
      setStatus("error")
      promise.reject("E_BAD_CONFIG", "Missing profile details")
      pendingConnectPromise = null
      return
    }

    try {
      val profile = injectCredentials(baseProfile, username, password)

      // If VPN permission isn't granted yet, launch the permission intent.
      val prepareIntent = service.prepare(reactContext.packageName)
      // A non-null intent means the OpenVPN app still needs consent; the request is rejected after
      // launching it, so the user must call connect again.
      if (prepareIntent != null) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
          setStatus("error")
          promise.reject("E_VPN_PERMISSION", "Open app and grant VPN permission for OpenVPN for Android.")
          pendingConnectPromise = null
          return
        }

        activity.startActivity(prepareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        setStatus("disconnected")
        promise.reject("E_VPN_PERMISSION", "Grant VPN permission in OpenVPN app and retry.")
        pendingConnectPromise = null
        return
      }

      // Stops any running profile before starting the new one.
      service.disconnect()
      service.startVPNwithExtras(profile, Bundle())
      promise.resolve(null)
      pendingConnectPromise = null
    } catch (t: Throwable) {
      setStatus("error")
      promise.reject("E_OPENVPN_START_FAILED", t.message ?: "Failed to start OpenVPN profile")
      pendingConnectPromise = null
    }
  }

  private fun setStatus(next: String) {
    status = next
    val params = Arguments.createMap().apply {
      putString("status", next)
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("VpnStatusChanged", params)
  }

  private fun startWireGuardTunnel(configText: String, promise: Promise) {
    try {
      setStatus("connecting")
      val inputStream = ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8))
      val config = Config.parse(inputStream)
      // Parse errors and backend failures both land in the catch, and connected is set only after
      // setState returns.
      wireGuardBackend.setState(wireGuardTunnel, Tunnel.State.UP, config)
      setStatus("connected")
      promise.resolve(null)
    } catch (t: Throwable) {
      setStatus("error")
      promise.reject("E_WIREGUARD_START_FAILED", t.message ?: "Unable to start WireGuard tunnel")
    }
  }

  @ReactMethod
  fun connect(config: ReadableMap, promise: Promise) {
    // Any value other than wireguard, including a misspelling, takes the OpenVPN path below.
    val protocol = config.getString("protocol") ?: "wireguard"

    if (protocol == "wireguard") {
      val wgConfig = config.getString("wireguardConfig") ?: ""
      val effectiveConfig = augmentWireGuardConfig(
        wgConfig,
        config.getArray("bypassAppIds"),
        config.getArray("forceVpnAppIds"),
      )
      if (effectiveConfig.isBlank()) {
        setStatus("error")
        promise.reject("E_WIREGUARD_CONFIG", "WireGuard config is empty")
        return
      }

      // prepare returns null once this app holds VPN consent; otherwise the dialog's result
      // resumes in activityEventListener.
      val permissionIntent = VpnService.prepare(reactContext)
      if (permissionIntent != null) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
          setStatus("error")
          promise.reject("E_VPN_PERMISSION", "Open app and grant VPN permission first.")
          return
        }

        pendingWireguardPermissionPromise = promise
        pendingWireguardConfig = effectiveConfig
        activity.startActivityForResult(permissionIntent, REQUEST_VPN_PERMISSION)
        return
      }

      startWireGuardTunnel(effectiveConfig, promise)
      return
    }

    val baseProfile = config.getString("ovpnProfile") ?: ""
    val username = config.getString("username") ?: ""
    val password = config.getString("password") ?: ""

    if (baseProfile.isBlank() || username.isBlank()) {
      promise.reject("E_BAD_CONFIG", "Missing ovpn profile or username")
      return
    }

    // Stored under the lock before binding because onServiceConnected may run
    // maybeStartPendingConnect as soon as the bind succeeds.
    synchronized(this) {
      pendingConnectConfig["ovpnProfile"] = baseProfile
      pendingConnectConfig["username"] = username
      pendingConnectConfig["password"] = password
      pendingConnectPromise = promise
    }

    setStatus("connecting")

    if (!isBound) {
      // A false return means the bind could not be made, and the promise is rejected here.
      val ok = reactContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
      isBound = ok
      if (!ok) {
        setStatus("error")
        promise.reject("E_OPENVPN_APP_NOT_FOUND", "OpenVPN for Android app is not installed. Install package de.blinkt.openvpn and retry.")
      }
    } else {
      maybeStartPendingConnect()
    }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    try {
      // WireGuard teardown errors are swallowed so the OpenVPN disconnect still runs; only that
      // step can reject.
      try {
        wireGuardBackend.setState(wireGuardTunnel, Tunnel.State.DOWN, null)
      } catch (_: Throwable) {
        // ignore
      }
      apiService?.disconnect()
      setStatus("disconnected")
      promise.resolve(null)
    } catch (t: Throwable) {
      promise.reject("E_OPENVPN_DISCONNECT_FAILED", t.message ?: "Failed to disconnect")
    }
  }

  @ReactMethod
  fun getStatus(promise: Promise) {
    promise.resolve(status)
  }

  /**
   * Each teardown step has its own catch so one failure does not skip the rest; unbinding happens
   * only if a bind was recorded.
   */
  override fun invalidate() {
    try {
      apiService?.unregisterStatusCallback(statusCallback)
    } catch (_: Throwable) {
      // ignore
    }
    try {
      wireGuardBackend.setState(wireGuardTunnel, Tunnel.State.DOWN, null)
    } catch (_: Throwable) {
      // ignore
    }
    try {
      apiService?.disconnect()
    } catch (_: Throwable) {
      // ignore
    }
    if (isBound) {
      reactContext.unbindService(connection)
      isBound = false
    }
    reactContext.removeActivityEventListener(activityEventListener)
    super.invalidate()
  }

  companion object {
    /**
     * Request code that identifies the VPN consent result in onActivityResult.
     */
    private const val REQUEST_VPN_PERMISSION = 10071
  }

  /**
   * Placed after the property declarations so activityEventListener is already initialized when it
   * is registered.
   */
  init {
    reactContext.addActivityEventListener(activityEventListener)
  }
}
