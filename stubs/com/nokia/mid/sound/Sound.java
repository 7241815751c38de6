// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which the phone supplies and
// no registry serves. Only what the game calls; play prints what the tone player is asked.
package com.nokia.mid.sound;

/**
 * The phone's tone player.
 */
public class Sound {
  public static final int FORMAT_TONE = 1;

  private final byte[] data;

  public Sound(byte[] data, int type) {
    this.data = data;
  }

  public void play(int loop) {
    // Prints instead of sounding the tone.
    System.out.println("Sound: play " + data.length + " bytes, " + loop + " loop(s)");
  }
}
