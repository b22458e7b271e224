/*
 * Sets up the app's React Native host through Expo's wrappers, with the autolinked packages plus
 * AppPackage. In onCreate it sets the release level, loads React Native and then hands creation to
 * Expo's lifecycle dispatcher, which also receives configuration changes.
 */
package com.gartetra.client

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

import com.facebook.react.common.ReleaseLevel

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost

import app.AppPackage

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = ReactNativeHostWrapper(
    this,
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> {
        // The autolinked package list is extended with AppPackage before it is returned.
        val packages = PackageList(this).packages
        packages += AppPackage()
        return packages
      }

      override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

      // Developer support (dev menu, packager loading) is on only in debug builds.
      override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

      override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
    },
  )

  /**
   * The getter calls createReactHost on each access; whether a host is reused is up to that
   * wrapper.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // Falls back to the stable release level when the name is unknown
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // "stable".uppercase() gives "STABLE", which valueOf maps to ReleaseLevel.STABLE.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // React Native must be loaded before the Expo lifecycle dispatch runs.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
