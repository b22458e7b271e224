/*
 * Robolectric tests of AndroidOpenVpnModule driven through Launcher's helpers. Each test starts
 * the app, records status events and binds an OpenVpnApiService stub as the OpenVPN app. WireGuard
 * requests are checked against the tunnel left in GoBackend's static state, and OpenVPN requests
 * against the profile the stub received. Both kinds are also checked against the events and
 * getStatus.
 */
package com.gartetra.client

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import com.gartetra.client.vpn.AndroidOpenVpnModule
import com.wireguard.android.backend.GoBackend
import de.blinkt.openvpn.api.OpenVpnApiService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnModuleTest {
  private lateinit var activity: MainActivity
  private lateinit var module: AndroidOpenVpnModule
  private val events = mutableListOf<String?>()
  private val app = OpenVpnApiService()

  @Before
  fun start() {
    // The prepare result is static shadow state; null means VPN permission is already held unless
    // a test sets an intent.
    ShadowVpnService.setPrepareResult(null)
    activity = startApp()
    module = activity.vpnModule
    activity.reactContext.statusEvents { events += it }
    activity.bindOpenVpn(app)
  }

  private fun wireGuard(config: String = WG, force: List<String> = listOf(), bypass: List<String> = listOf()) = module.connect(
    JSONObject(mapOf("protocol" to "wireguard", "wireguardConfig" to config, "forceVpnAppIds" to force, "bypassAppIds" to bypass)),
  ).text

  private fun openVpn(username: String = "alice", password: String = "pw", allowed: Boolean = true): String {
    // Allowing the package makes the stub's prepare return null, so the module can start the
    // profile.
    if (allowed) app.allowedPackages += activity.packageName
    val request = mapOf("protocol" to "openvpn", "ovpnProfile" to PROFILE, "username" to username, "password" to password)
    return module.connect(JSONObject(request)).text
  }

  private fun status() = Outcome().also(module::getStatus).text.removePrefix("resolved ")

  @Test
  fun wireGuardConnectRunsTheConfigWithForcedAppsAndReportsEachStatus() {
    // The blank entry is dropped and the bypass list is ignored when apps are forced: included
    // [org.a, org.b], excluded empty.
    assertEquals("resolved null", wireGuard(force = listOf("org.a", " ", "org.b"), bypass = listOf("org.c")))
    val config = GoBackend.runningConfig!!
    assertEquals(listOf(listOf("org.a", "org.b"), listOf()), listOf(config.includedApplications, config.excludedApplications))
    assertEquals(listOf("connecting", "connected", "connected", "connected"), events + status())
  }

  @Test
  fun wireGuardRulesAndBadConfigs() {
    // With no forced apps, the bypass list becomes the excluded apps, without the blank entry.
    wireGuard(bypass = listOf("org.c", ""))
    assertEquals(listOf("org.c"), GoBackend.runningConfig!!.excludedApplications)
    assertEquals("rejected E_WIREGUARD_CONFIG: WireGuard config is empty", wireGuard(" ", listOf("org.a")))
    // The stub parser's message is passed through under E_WIREGUARD_START_FAILED, and the failed
    // start leaves status "error".
    assertEquals("rejected E_WIREGUARD_START_FAILED: No [Interface] section", wireGuard("[Peer]\nPublicKey = p", listOf("org.a")))
    assertEquals("error", status())
  }

  @Test
  fun wireGuardVpnPermissionGrantedThenRefused() {
    // A non-null prepare intent makes the module ask for VPN permission with request code 10071;
    // OK then connects, while CANCELED rejects and reports disconnected.
    ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
    val outcomes = listOf(RESULT_OK, RESULT_CANCELED).map { result ->
      val outcome = module.connect(JSONObject(mapOf("protocol" to "wireguard", "wireguardConfig" to WG)))
      val request = shadowOf(activity).nextStartedActivityForResult
      shadowOf(activity).receiveResult(request.intent, result, null)
      listOf(request.requestCode, outcome.text, status())
    }
    val refused = listOf(10071, "rejected E_VPN_PERMISSION: VPN permission denied", "disconnected")
    assertEquals(listOf(listOf(10071, "resolved null", "connected"), refused), outcomes)
  }

  @Test
  fun openVpnConnectAsksTheAppsPermissionThenStartsTheProfileWithInlineCredentials() {
    assertEquals("rejected E_VPN_PERMISSION: Grant VPN permission in OpenVPN app and retry.", openVpn(allowed = false))
    assertEquals("de.blinkt.openvpn.api.ConfirmDialog", shadowOf(activity).nextStartedActivity.component!!.className)
    // In the expected profile, the old inline block leaves an empty line, the bare auth-user-pass
    // directive is gone, and the credentials follow in a new block at the end.
    assertEquals("resolved null", openVpn())
    assertEquals("client\n\nremote vpn.example.com 1194\n<auth-user-pass>\nalice\npw\n</auth-user-pass>\n", app.profile)
    assertEquals(listOf("connecting", "disconnected", "connecting", "connecting", "connected"), events)
  }

  @Test
  fun openVpnBlankPasswordLeavesABareAuthUserPass() {
    openVpn(password = " ")
    // A blank password leaves a bare auth-user-pass line and no inline credentials.
    assertEquals("client\n\nremote vpn.example.com 1194\nauth-user-pass\n", app.profile)
  }

  @Test
  fun openVpnRejections() {
    assertEquals("rejected E_BAD_CONFIG: Missing ovpn profile or username", openVpn(username = ""))
    shadowOf(activity.application).declareActionUnbindable("de.blinkt.openvpn.api.IOpenVPNAPIService")
    // The unbindable action makes the bind fail; splitting "rejected CODE: message" on space and
    // colon puts the code at index 1.
    assertEquals(listOf("E_OPENVPN_APP_NOT_FOUND", "error"), listOf(openVpn().split(" ", ":")[1], status()))
  }

  @Test
  fun openVpnStatusCallbacksMapToStatuses() {
    openVpn()
    // BYTECOUNT at INFO level leaves the status as it was, while level "error" sets it to error.
    val statuses = listOf("reconnecting" to "INFO", "BYTECOUNT" to "INFO", "BYTECOUNT" to "error").map { (state, level) ->
      app.report(state, level)
      status()
    }
    assertEquals(listOf("reconnecting", "reconnecting", "error"), statuses)
  }

  @Test
  fun disconnectTakesBothTunnelsDown() {
    wireGuard()
    openVpn()
    assertEquals("resolved null", Outcome().also(module::disconnect).text)
    assertEquals(listOf(null, null, "disconnected"), listOf(GoBackend.runningConfig, app.profile, status()))
  }

  @Test
  fun invalidateUnregistersTakesTunnelsDownAndUnbindsOnlyWhenBound() {
    val unbound = shadowOf(activity.application).unboundServiceConnections
    // Nothing has been bound yet, so this first invalidate must not unbind.
    module.invalidate()
    assertEquals(0, unbound.size)
    wireGuard()
    openVpn()
    module.invalidate()
    assertEquals(listOf(0, null, null, 1), listOf(app.callbacks.size, GoBackend.runningConfig, app.profile, unbound.size))
  }

  companion object {
    const val WG = "[Interface]\nPrivateKey = k\n\n[Peer]\nPublicKey = p"
    /**
     * PROFILE holds both an inline auth-user-pass block and a bare directive, so both are removed
     * in one run.
     */
    const val PROFILE = "client\n<auth-user-pass>\nold\nsecret\n</auth-user-pass>\nremote vpn.example.com 1194\nauth-user-pass"
  }
}
