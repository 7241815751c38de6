package app.platformer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  public static Display display;
  public static PlatformCanvas game;
  public static GameCanvas canvas;
  public static MIDlet midlet;

  public GameMidlet() {
    midlet = this;
    display = Display.getDisplay(this);
    // The game is built before the canvas because the canvas's splash thread calls GameMidlet.game
    // as soon as it starts.
    game = new PlatformCanvas();
    canvas = new GameCanvas(this);
    display.setCurrent(canvas);
  }

  public void startApp() {
  }

  public void pauseApp() {
  }

  public void quit() {
    destroyApp(false);
    notifyDestroyed();
  }

  protected void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
  }

}
