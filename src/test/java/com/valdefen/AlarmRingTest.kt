/*
 * Robolectric tests drive the ringing path: a helper fires AlarmReceiver with the
 * package-qualified ACTION_ALARM intent and takes the service intent it started, then AlarmService
 * is built from that intent and given one start command. The service's private mediaPlayer is read
 * by reflection. Focus changes are sent to the listener of the last focus request that the shadow
 * AudioManager recorded.
 */
package com.valdefen

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowPowerManager

/** The alarm ringing: AlarmReceiver starts AlarmService, which rings until it is stopped. */
@RunWith(RobolectricTestRunner::class)
class AlarmRingTest {

  private val app: Application = RuntimeEnvironment.getApplication()
  private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  @Before
  fun giveTheSoundALength() {
    // Gives every data source a 1000 ms duration and no preparation delay, so the shadow player
    // can prepare and play whatever sound the service sets.
    ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
  }

  /**
   * nextStartedService pops the recorded intent, so each call fires the receiver again and returns
   * the newest start.
   */
  private fun startedByReceiver(): Intent {
    AlarmReceiver().onReceive(app, Intent("${app.packageName}.ACTION_ALARM"))
    return shadowOf(app).nextStartedService
  }

  /**
   * Flags 0 and startId 1; a later startCommand on the same controller models a second delivery.
   */
  private fun ring(started: Intent = startedByReceiver()): ServiceController<AlarmService> =
      Robolectric.buildService(AlarmService::class.java, started).create().startCommand(0, 1)

  /**
   * Null when focus was refused or after the service was destroyed, as the tests below expect.
   */
  private fun player(service: AlarmService) =
      AlarmService::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(service) as MediaPlayer?

  private fun changeFocus(change: Int) =
      shadowOf(audioManager).lastAudioFocusRequest.listener.onAudioFocusChange(change)

  @Test
  fun receiverStartsTheServiceWhichRings() {
    val started = startedByReceiver()
    // The started intent must be explicit, naming both the service class and this app's package.
    assertEquals(AlarmService::class.java.name, started.component!!.className)
    assertEquals(app.packageName, started.`package`)

    val service = ring(started).get()
    // One start must post a foreground notification on alarm_channel, hold a wake lock, set the
    // alarm stream to its maximum, and play a looping sound.
    assertEquals("alarm_channel", shadowOf(service).lastForegroundNotification.channelId)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), audioManager.getStreamVolume(AudioManager.STREAM_ALARM))
    val player = player(service)!!
    assertTrue(player.isPlaying)
    assertTrue(player.isLooping)
  }

  @Test
  fun refusedFocusStopsWithoutRinging() {
    // With focus refused the service must stop itself and never create a player.
    shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    val service = ring().get()
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertNull(player(service))
  }

  @Test
  fun focusChangesPauseDuckResumeAndStop() {
    val service = ring().get()
    val player = player(service)!!
    val shadow = shadowOf(player)

    // Transient loss pauses, ducking drops the volume to 0.1, and a gain restores 1.0 and resumes;
    // none of these stop the service, only a full loss does.
    changeFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    assertFalse(player.isPlaying)
    changeFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
    assertEquals(0.1f, shadow.leftVolume, 0f)
    changeFocus(AudioManager.AUDIOFOCUS_GAIN)
    assertEquals(1.0f, shadow.leftVolume, 0f)
    assertTrue(player.isPlaying)
    assertFalse(shadowOf(service).isStoppedBySelf)

    changeFocus(AudioManager.AUDIOFOCUS_LOSS)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun secondStartResumesTheSamePlayerAndDestroyReleasesAll() {
    val controller = ring()
    val service = controller.get()
    val player = player(service)!!
    player.pause()
    // A second start with startId 2 must keep the same player instance and resume it rather than
    // build another.
    controller.startCommand(0, 2)
    assertTrue(player === player(service))
    assertTrue(player.isPlaying)

    // Captured before destroy so the abandoned listener can be checked against the one that asked
    // for focus.
    val listener = shadowOf(audioManager).lastAudioFocusRequest.listener
    controller.destroy()
    assertNull(player(service))
    // END is the shadow state a released player reaches.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    assertEquals(listener, shadowOf(audioManager).lastAbandonedAudioFocusListener)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }
}
