// Stand-ins for the WireGuard tunnel library, which is not served here; its backend drives a VPN
// device through native code. This one keeps the running tunnel: one, as the phone has one device.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

interface Tunnel {
  fun getName(): String

  fun onStateChange(newState: State)

  enum class State { DOWN, TOGGLE, UP }
}

class GoBackend(context: Context) {
  // Tells the tunnel only when its state really changes; bringing one up takes the other down.
  fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
    val wasUp = runningTunnel === tunnel
    // TOGGLE counts as down here; WireGuard's backend flips the current state.
    val up = state == Tunnel.State.UP
    if (up) {
      runningConfig = requireNotNull(config)
      if (!wasUp) runningTunnel?.onStateChange(Tunnel.State.DOWN)
      runningTunnel = tunnel
    } else if (wasUp) {
      runningTunnel = null
      runningConfig = null
    }
    if (up != wasUp) tunnel.onStateChange(if (up) Tunnel.State.UP else Tunnel.State.DOWN)
    return if (up) Tunnel.State.UP else Tunnel.State.DOWN
  }

  companion object {
    var runningTunnel: Tunnel? = null
      private set
    var runningConfig: Config? = null
      private set
  }
}
