package app.platformer;

import static app.platformer.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8, in a JVM of its own since it ends the MIDlet. */
public class ExitTest {
  @Test
  public void exitEndsTheMidlet() throws Exception {
    start();
    waitForMenu();
    // Four downs (KEY_NUM8) from the top row land on the last main menu row, which -7 opens.
    for (int i = 0; i < 4; i++) {
      canvas.keyPressed(56);
    }
    assertSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
    canvas.keyPressed(-7);
    assertNotSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
