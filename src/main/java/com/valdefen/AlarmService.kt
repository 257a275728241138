/*
 * Plays a looping alarm sound in a service started by AlarmReceiver and stopped through
 * AlarmModule.stopAlarm. onStartCommand goes in order: foreground notification, a 10-second
 * screen-waking wake lock, alarm-stream audio focus, maximum alarm volume, then starting or
 * resuming the player. The three fields keep these resources across calls so onDestroy can release
 * them and the focus listener can pause, duck or stop playback.
 */
package com.valdefen

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat

class AlarmService : Service() {

    /**
     * Null before the first start and after onDestroy; kept so a repeated start resumes this
     * player rather than creating another.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("AlarmService", "Service started")

        // Run in the foreground with an alarm notification
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Re-creating a channel with an existing ID does not add a duplicate, so repeated
                // starts are harmless.
                val channel = NotificationChannel("alarm_channel", "Alarm Notifications", NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(channel)

                val notification = NotificationCompat.Builder(this, "alarm_channel")
                    .setContentTitle("Alarm Ringing")
                    .setContentText("Your alarm is active")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .build()

                // A fixed ID of 1 means repeated starts update one notification instead of
                // stacking new ones.
                startForeground(1, notification)
            }
        } catch (e: Exception) {
            Log.e("AlarmService", "Error acquiring wake lock", e)
        }

        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on; ON_AFTER_RELEASE
            // keeps it on briefly after release.
            wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE,
                "AlarmService:WakeLock"
            )
            // The 10_000 ms timeout releases the lock on its own, so the screen is held for at
            // most ten seconds.
            wakeLock?.acquire(10_000)
        } catch (e: Exception) {
            Log.e("AlarmService", "Error acquiring wake lock", e)
        }

        // Handle audio focus
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val focusResult = audioManager?.requestAudioFocus(
            audioFocusChangeListener,
            AudioManager.STREAM_ALARM,
            AudioManager.AUDIOFOCUS_GAIN
        )

        // Without focus nothing is played; the service stops itself at once.
        if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("AlarmService", "Failed to gain audio focus, stopping service")
            stopSelf()
            return START_STICKY
        }

        // Force alarm volume to max
        audioManager?.setStreamVolume(
            AudioManager.STREAM_ALARM,
            audioManager?.getStreamMaxVolume(AudioManager.STREAM_ALARM) ?: 7,
            0
        )

        // Start media
        if (mediaPlayer == null) {
            // Looping makes the sound repeat until stop or pause is called.
            mediaPlayer = MediaPlayer.create(this, R.raw.alarm_sound).apply {
                isLooping = true
                setOnPreparedListener { start() }
            }
        } else {
            // Later start commands reach here and resume the existing player, for example after a
            // transient pause.
            mediaPlayer?.start()
        }

        // START_STICKY asks the system to recreate the service if it is killed; the intent is then
        // null, which is never read here.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("AlarmService", "Service destroyed")
        try {
            // Nulling after release makes later listener callbacks no-ops through the safe calls.
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        } catch (e: Exception) {
            Log.e("AlarmService", "Error releasing media player", e)
        }
        // Focus is abandoned with the same listener instance that requested it.
        audioManager?.abandonAudioFocus(audioFocusChangeListener)
        try {
            wakeLock?.release()
        } catch (e: Exception) {
            Log.e("AlarmService", "Error releasing wake lock", e)
        }
    }

    /**
     * Stops playback, then stopSelf leads to onDestroy for releasing resources.
     */
    fun stopAlarm() {
        Log.d("AlarmService", "Alarm stopped")
        mediaPlayer?.stop()
        stopSelf()
    }

    /**
     * Initialized at construction, so it exists before onStartCommand first uses it.
     */
    private val audioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    Log.d("AlarmService", "Audio focus gained, resuming media")
                    // Restores full volume after an earlier duck.
                    mediaPlayer?.setVolume(1.0f, 1.0f)
                    mediaPlayer?.start()
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    Log.d("AlarmService", "Audio focus lost, stopping service")
                    // Permanent loss ends the alarm; onDestroy does the cleanup.
                    stopSelf()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    Log.d("AlarmService", "Audio focus lost transiently, pausing media")
                    mediaPlayer?.pause()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    Log.d("AlarmService", "Audio focus lost transiently, ducking volume")
                    // Lowers playback to 10% while another app briefly holds focus.
                    mediaPlayer?.setVolume(0.1f, 0.1f)
                }
            }
        }
}
