package chat.aster.app

import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

// The device's charging / idle / power state, read from platform state only
// (ACTION_BATTERY_CHANGED sticky intent, PowerManager, AudioManager).
data class PowerState(
  val charging: Boolean,
  val level: Int,       // 0..100, -1 = unknown
  val screenOn: Boolean,
  val doze: Boolean,
  val saver: Boolean,
  val thermal: Int,     // PowerManager.THERMAL_STATUS_* (API 29+), -1 = unknown
  val inCall: Boolean,  // audio mode is a call mode
  val metered: Boolean,
) {
  // Idle: screen off or device in doze.
  val idle: Boolean get() = !screenOn || doze

  /**
   * Only booleans and ints are written, so nothing needs escaping.
   */
  fun toJson(): String =
    """{"charging":$charging,"level":$level,"idle":$idle,"screenOn":$screenOn,""" +
    """"doze":$doze,"saver":$saver,"thermal":$thermal,"inCall":$inCall,""" +
    """"metered":$metered}"""

  /**
   * In level, integer division truncates: raw 50 with scale 200 gives 25, and raw 150 with scale
   * 100 is capped at 100.
   */
  companion object {
    // Battery percentage from the raw level and scale, -1 when unknown.
    fun level(raw: Int, scale: Int): Int =
      if (raw < 0 || scale <= 0) -1
      else (raw * 100 / scale).coerceIn(0, 100)

    fun read(ctx: Context): PowerState {
      val app = ctx.applicationContext
      val batt = try {
        // A null receiver returns the current sticky battery intent without registering anything.
        // A null result leaves every battery field at its unknown default.
        app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      } catch (_: Throwable) { null }
      // Plugged counts as charging even when the status reports something else.
      val plugged = (batt?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
      val status = batt?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
      val chg = plugged ||
                status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
      val pm = app.getSystemService(PowerManager::class.java)
      val am = app.getSystemService(AudioManager::class.java)
      return PowerState(
        charging = chg,
        level = level(
          batt?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1,
          batt?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1),
        screenOn = pm?.isInteractive ?: true,
        doze = pm?.isDeviceIdleMode ?: false,
        saver = pm?.isPowerSaveMode ?: false,
        thermal =
          if (Build.VERSION.SDK_INT >= 29) pm?.currentThermalStatus ?: -1 else -1,
        inCall = callMode(am?.mode ?: AudioManager.MODE_NORMAL),
        metered = NetEngine.facts.metered,
      )
    }

    /**
     * This is true for the five mode values starting at MODE_IN_CALL.
     */
    fun callMode(mode: Int): Boolean =
      mode >= AudioManager.MODE_IN_CALL &&
      mode < (AudioManager.MODE_IN_CALL + 5)
  }
}
