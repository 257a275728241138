/*
 * Exposes React Native methods that schedule, cancel and silence one exact wake-up alarm. setAlarm
 * registers an RTC_WAKEUP alarm that broadcasts to AlarmReceiver, which starts AlarmService to
 * ring, and stopAlarm stops that service. Every scheduling method builds the same PendingIntent
 * (same receiver, action and request code 0), so the system sees one slot: a new setAlarm replaces
 * the pending one, and either remove method cancels it.
 */
package com.valdefen

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AlarmModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val TAG = "AlarmModule"

    override fun getName() = "AlarmModule"

    @ReactMethod
    fun setAlarm(timestamp: Double, promise: Promise) {
        try {
            val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // From API 33 on, missing exact-alarm access opens the settings screen and rejects the
            // promise, so JavaScript must call setAlarm again once the user has granted it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !alarmManager.canScheduleExactAlarms()) {
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                // Required because startActivity is called from an application context rather than
                // an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactApplicationContext.startActivity(intent)

                promise.reject("ERROR_PERMISSION_DENIED", "SCHEDULE_EXACT_ALARM permission is required.")
                return
            }

            val intent = Intent(reactApplicationContext, AlarmReceiver::class.java).apply {
                action = "${reactApplicationContext.packageName}.ACTION_ALARM"
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent instead of
            // adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(
                reactApplicationContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // JavaScript numbers arrive as Double epoch milliseconds, and toLong truncates the
            // fraction, e.g. 1234.7 becomes 1234.
            val triggerTime = timestamp.toLong()

            Log.d(TAG, "Setting alarm for: $triggerTime with action: ${intent.action}")

            // Fires at the exact wall-clock time, waking the device even in Doze idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)

            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error setting alarm", e)
            // Any failure, such as a SecurityException from the system, rejects with this code.
            promise.reject("ERROR_SETTING_ALARM", e)
        }
    }

    @ReactMethod
    fun stopAlarm() {
        // Stopping the service runs AlarmService.onDestroy, which releases the player, audio focus
        // and wake lock; no promise is returned.
        val intent = Intent(reactApplicationContext, AlarmService::class.java)
        reactApplicationContext.stopService(intent)
        Log.d(TAG, "Alarm service stopped")
    }

    @ReactMethod
    fun removeAlarm(timestamp: Double) {
        val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(reactApplicationContext, AlarmReceiver::class.java).apply {
            action = "${reactApplicationContext.packageName}.ACTION_ALARM"
        }
        val pendingIntent = PendingIntent.getBroadcast(
            reactApplicationContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        Log.d(TAG, "Alarm removed for timestamp: ${timestamp.toLong()}")
    }

    @ReactMethod
    fun removeAllAlarms() {
        // Builds the same PendingIntent as removeAlarm, so both cancel the one pending alarm.
        val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(reactApplicationContext, AlarmReceiver::class.java).apply {
            action = "${reactApplicationContext.packageName}.ACTION_ALARM"
        }
        val pendingIntent = PendingIntent.getBroadcast(
            reactApplicationContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        Log.d(TAG, "All alarms removed")
    }
}
