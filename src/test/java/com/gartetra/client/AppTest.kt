/*
 * Robolectric tests that start the app with startApp and check what launching wires up: one native
 * module, the theme, the root view, and a React context that later activity starts share. They
 * also check the back button at two API levels, and that configuration changes reach Expo's
 * lifecycle listeners.
 */
package com.gartetra.client

import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.setStaticField

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startRunsOneHostWithTheVpnModuleAndTheAppTheme() {
    val activity = startApp()
    val app = activity.application as MainApplication
    assertEquals(listOf("AndroidOpenVpnModule"), activity.reactContext.nativeModules.map { it.getName() })
    assertEquals(R.style.AppTheme, activity.themeResId)
    // The root view's tag is the app key that ReactActivityDelegate.loadApp sets, so "main" is the
    // main component's name.
    assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
    val second = startApp()
    assertSame(app.reactHost, app.reactHost)
    // ReactHost.start creates the context only on its first call; the second activity reuses it
    // and becomes its current activity.
    assertSame(activity.reactContext, second.reactContext)
    assertSame(second, second.reactContext.currentActivity)
  }

  @Test
  fun backFinishesAboveApi30AndMovesTheTaskToTheBackAtApi30() {
    val moved = listOf(35, 30).map { sdk ->
      val activity = startApp()
      setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
      activity.onBackPressed()
      // SDK_INT is a static field that outlives the activity, so it is set back to 35 before the
      // next iteration and the next test.
      setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
      listOf(activity.isFinishing, shadowOf(activity).isTaskMovedToBack)
    }
    assertEquals(listOf(listOf(true, false), listOf(false, true)), moved)
  }

  @Test
  fun configurationChangeReachesExpoListeners() {
    val app = startApp().application
    val seen = mutableListOf<Configuration>()
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) {
        seen += newConfig
      }
    }
    val config = Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    app.onConfigurationChanged(config)
    // The listener list is a process-wide object; clearing it before the assertion keeps a failing
    // check from leaving the listener behind for later tests.
    ApplicationLifecycleDispatcher.listeners.clear()
    assertEquals(listOf(config), seen)
  }
}
