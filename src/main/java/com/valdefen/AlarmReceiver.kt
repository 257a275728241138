/*
 * Receives the alarm broadcast scheduled by AlarmModule.setAlarm and hands the ringing to
 * AlarmService, since onReceive must return quickly.
 */
package com.valdefen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("AlarmReceiver", "Alarm received at ${System.currentTimeMillis()} with extras: ${intent.extras}")

        val serviceIntent = Intent(context, AlarmService::class.java)
        serviceIntent.setPackage(context.packageName)
        serviceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)

        try {
            val appContext = context.applicationContext
            // From Android O on, a background start needs startForegroundService, and AlarmService
            // then calls startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(serviceIntent)
            } else {
                appContext.startService(serviceIntent)
            }
        } catch (e: Exception) {
            // A failed start is only logged, so the alarm stays silent.
            Log.e("AlarmReceiver", "Failed to start AlarmService", e)
        }
    }
}
