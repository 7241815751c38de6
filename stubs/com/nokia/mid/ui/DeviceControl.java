// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which the phone supplies
// and no registry serves. Only what the game calls; each call prints what the device is asked.
package com.nokia.mid.ui;

/**
 * The phone's backlight and vibrator.
 */
public class DeviceControl {

  public static void setLights(int num, int level) {
    // Only prints; no backlight is set.
    System.out.println("DeviceControl: light " + num + " level " + level);
  }

  public static void startVibra(int freq, long duration) {
    System.out.println("DeviceControl: vibra frequency " + freq + " duration " + duration);
  }
}
