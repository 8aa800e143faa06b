/*
 * Shared constants: timer state codes, preference key strings for four timers and each timer's
 * ringtone URI, a vibration preference key and a vibration time.
 */
package im.doit.qtimer.utils;

public class Constants {
  //timer
  public static final int TIMER_READY = 0X01;
  /**
   * The three states are 1, 2 and 3, written in hex, so each code is distinct.
   */
  public static final int TIMER_RUNNING = 0X02;
  public static final int TIMER_COMPLETE = 0X03;

  public static final String PREFS_TIMER1 = "prefs_timer1";
  public static final String PREFS_TIMER2 = "prefs_timer2";
  public static final String PREFS_TIMER3 = "prefs_timer3";
  public static final String PREFS_TIMER4 = "prefs_timer4";

  /**
   * Each timer's ringtone key shares its number with the timer key above.
   */
  public static final String PREFS_TIMER1_RINGTONE_URI = "prefs_timer1_ringtone_uri";
  public static final String PREFS_TIMER2_RINGTONE_URI = "prefs_timer2_ringtone_uri";
  public static final String PREFS_TIMER3_RINGTONE_URI = "prefs_timer3_ringtone_uri";
  public static final String PREFS_TIMER4_RINGTONE_URI = "prefs_timer4_ringtone_uri";

  //ringtone && vibrator
  public static final String PREFS_IS_VIBRATION = "prefs_is_vibration";
  public static final int VIBRATE_TIME = 500;
}
