/*
 * Exposes AlarmModule to React Native: each createNativeModules call builds a fresh module on the
 * given context, and the package offers no view managers.
 */
package com.valdefen

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands AlarmModule to React Native; it has no view managers. */
class AlarmPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(AlarmModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
