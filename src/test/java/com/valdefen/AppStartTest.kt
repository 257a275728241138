/*
 * Checks the app as Robolectric builds it from the manifest and the AlarmModule reached through
 * its package list. The package list comes from the host's protected getPackages by reflection,
 * and a fresh module is built for each call to module(). Module calls answer through a proxy
 * Promise that records the last method called. The shadow AlarmManager records the scheduled
 * alarms, and setCanScheduleExactAlarms switches the exact-alarm grant on.
 */
package com.valdefen

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.shell.MainReactPackage
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The app as Robolectric creates it from the manifest, and AlarmModule as React Native takes it. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  private val app = RuntimeEnvironment.getApplication()
  private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

  @Suppress("UNCHECKED_CAST")
  private fun packages(): List<ReactPackage> {
    val host = (app as MainApplication).reactNativeHost
    // getPackages is protected on ReactNativeHost, so it is opened by reflection; invoke still
    // dispatches to the anonymous host's override.
    return ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        .apply { isAccessible = true }.invoke(host) as List<ReactPackage>
  }

  /**
   * single() throws unless there is exactly one AlarmPackage and it returns exactly one module.
   */
  private fun module() =
      packages().filterIsInstance<AlarmPackage>().single()
          .createNativeModules(ReactApplicationContext(app)).single() as AlarmModule

  /** Records the one call the module makes on its promise. */
  private class Recorded {
    /**
     * Each call on the promise overwrites this; it stays null if the module never answers.
     */
    var call: Pair<String, List<Any?>>? = null
    /**
     * Every Promise method is answered with null, which fits because the calls recorded here are
     * resolve and reject, which return nothing.
     */
    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
      call = m.name to args.orEmpty().toList()
      null
    } as Promise
  }

  @Test
  fun startsWithTheHostPackagesAndComponent() {
    assertTrue(app is MainApplication)
    val packages = packages()
    // MainReactPackage must come first, and the list holds only it and the alarm package.
    assertEquals(2, packages.size)
    assertTrue(packages[0] is MainReactPackage)
    assertEquals("AlarmModule", module().name)

    // The private delegate is read straight after construction, with no lifecycle run, to check
    // the component name it will load.
    val delegate = ReactActivity::class.java.getDeclaredField("mDelegate")
        .apply { isAccessible = true }.get(MainActivity()) as ReactActivityDelegate
    assertEquals("valdefen", delegate.mainComponentName)
  }

  @Test
  fun setAlarmSchedulesOneExactAlarmAndReplacesIt() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    val module = module()
    val result = Recorded()
    // The fractional millisecond is dropped: 1700000000000.9 must schedule at 1700000000000.
    module.setAlarm(1700000000000.9, result.promise)
    assertEquals("resolve" to listOf(true), result.call)
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
    assertEquals(1700000000000L, alarm.triggerAtTime)
    // savedIntent is the intent the alarm's PendingIntent will send, which must target
    // AlarmReceiver with the package-qualified action.
    val fired = shadowOf(alarm.operation).savedIntent
    assertEquals(AlarmReceiver::class.java.name, fired.component!!.className)
    assertEquals("${app.packageName}.ACTION_ALARM", fired.action)

    // A second setAlarm must replace the first, so exactly one alarm stays scheduled, now at
    // 1800000000000.
    module.setAlarm(1800000000000.0, Recorded().promise)
    assertEquals(1800000000000L, alarms.scheduledAlarms.single().triggerAtTime)
  }

  @Test
  fun setAlarmWithoutTheGrantOpensSettingsAndRejects() {
    // This test leaves the exact-alarm grant off, so setAlarm must open the grant screen, reject
    // with ERROR_PERMISSION_DENIED and schedule nothing.
    val result = Recorded()
    module().setAlarm(1700000000000.0, result.promise)
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
    assertEquals("reject", result.call!!.first)
    assertEquals("ERROR_PERMISSION_DENIED", result.call!!.second[0])
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun stopAlarmStopsTheRingingService() {
    // The receiver starts the service first so that stopAlarm has a running service whose stop can
    // be recorded.
    AlarmReceiver().onReceive(app, Intent("${app.packageName}.ACTION_ALARM"))
    module().stopAlarm()
    assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun removeAlarmAndRemoveAllAlarmsLeaveNoneScheduled() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    val module = module()
    module.setAlarm(1700000000000.0, Recorded().promise)
    // Removing by the same time value must cancel the alarm set with it, and removeAllAlarms must
    // clear one set afterwards.
    module.removeAlarm(1700000000000.0)
    assertTrue(alarms.scheduledAlarms.isEmpty())
    module.setAlarm(1700000000000.0, Recorded().promise)
    module.removeAllAlarms()
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }
}
