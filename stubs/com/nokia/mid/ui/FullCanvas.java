// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which the phone supplies
// and no registry serves. Only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that fills the whole screen: the game draws its own soft key labels, and the soft keys
 * reach keyPressed as -6 (left) and -7 (right).
 */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
