// Stand-in for the API service of the OpenVPN for Android app, another app on the phone: it keeps
// the status callbacks and the running profile, and asks its own permission until a package is allowed.
package de.blinkt.openvpn.api

import android.content.Intent
import android.os.Bundle

class OpenVpnApiService : IOpenVPNAPIService.Stub() {
  val callbacks = mutableListOf<IOpenVPNStatusCallback>()
  val allowedPackages = mutableSetOf<String>()
  var profile: String? = null
    private set

  override fun prepare(packageName: String): Intent? =
    if (packageName in allowedPackages) null else Intent().setClassName("de.blinkt.openvpn", "de.blinkt.openvpn.api.ConfirmDialog")

  override fun startVPNwithExtras(inlineconfig: String, extras: Bundle?) {
    profile = inlineconfig
    // Reports connected at once here, with no connection made.
    report("CONNECTING")
    report("CONNECTED")
  }

  override fun disconnect() {
    if (profile == null) return
    profile = null
    report("EXITING")
  }

  override fun registerStatusCallback(cb: IOpenVPNStatusCallback) {
    callbacks += cb
  }

  override fun unregisterStatusCallback(cb: IOpenVPNStatusCallback) {
    callbacks -= cb
  }

  fun report(state: String, level: String = "INFO") = callbacks.forEach { it.newStatus("inline", state, state, level) }
}
