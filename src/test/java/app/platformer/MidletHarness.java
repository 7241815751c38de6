package app.platformer;

import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator with no window, as the phone does, and reads and drives the
 * running game. MicroEmulator is set up once per process, so each test class runs in its own JVM.
 */
class MidletHarness {
  interface Condition {
    boolean holds() throws Exception;
  }

  /** Everything printed since the start; the Nokia stand-ins print what the phone is asked. */
  static final StringBuffer printed = new StringBuffer();
  static GameCanvas canvas;
  static PlatformCanvas game;

  static void start() throws Exception {
    final PrintStream console = System.out;
    // Set before Headless.main so that printed holds everything the MIDlet writes, as well as the
    // console.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        printed.append((char) b);
        console.write(b);
      }
    }, true));
    // With the system class loader the MIDlet and this test share one GameMidlet class and its
    // static fields.
    Headless.main(new String[] {"--usesystemclassloader", "app.platformer.GameMidlet"});
    waitFor(() -> GameMidlet.canvas != null);
    canvas = GameMidlet.canvas;
    game = GameMidlet.game;
  }

  static void waitFor(Condition condition) throws Exception {
    // Fails after 30 seconds.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting");
      }
      Thread.sleep(5);
    }
  }

  static void waitForMenu() throws Exception {
    waitFor(() -> num(canvas, "screenState") == 1 && GameMidlet.display.getCurrent() == canvas);
  }

  /** Waits until the game loop has run one whole pass since the call. */
  static void waitForLoop() throws Exception {
    set(game, "overlayTimer", 1000);
    // A drop from 1000 to 800 or below shows the loop has run since the set.
    waitFor(() -> num(game, "overlayTimer") <= 800);
  }

  /** Stops the game loop from moving anything. */
  static void hold() throws Exception {
    set(game, "gameState", 0);
    waitForLoop();
  }

  static void resume() throws Exception {
    set(game, "overlayTimer", 0);
    set(game, "gameState", 1);
  }

  /** Starts a level as the menu does and waits for play to begin. */
  static void play(int level) throws Exception {
    hold();
    game.startLevel(level);
    GameMidlet.display.setCurrent(game);
    waitFor(() -> num(game, "gameState") == 1);
  }

  /** Loads a level with the game loop held, so that the test alone moves the game. */
  static void still(int level) throws Exception {
    hold();
    // startLevel sets gameState itself, so the hold is set again after it.
    game.startLevel(level);
    set(game, "gameState", 0);
  }

  static void place(int x, int y) throws Exception {
    hold();
    set(game, "playerX", x);
    set(game, "playerY", y);
    resume();
  }

  static Object get(Object target, String name) throws Exception {
    return field(target, name).get(target);
  }

  static int num(Object target, String name) throws Exception {
    return ((Integer) get(target, name)).intValue();
  }

  static void set(Object target, String name, Object value) throws Exception {
    field(target, name).set(target, value);
  }

  static Object call(Object target, String name, Object... args) throws Exception {
    for (Method m : target.getClass().getDeclaredMethods()) {
      // Picks the first method of that name and argument count; Integer arguments unbox to int
      // parameters.
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Field field(Object target, String name) throws Exception {
    // Only fields declared on the runtime class itself are found, not inherited ones.
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
