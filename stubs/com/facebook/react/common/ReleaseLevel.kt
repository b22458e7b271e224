// Stand-in for React Native's release levels: its core is native code that cannot load on the JVM.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
