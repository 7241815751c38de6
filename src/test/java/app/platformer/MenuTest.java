/*
 * Drives GameCanvas through keyPressed and checks its screen states, menu rows, settings,
 * scrolling text pages and the score record. Tests call showMenu first, so each starts on the main
 * menu wherever the previous one stopped. Key codes are the MIDP number keys (50 moves up, 56
 * down, 53 selects) and the soft keys -6 and -7.
 */
package app.platformer;

import static app.platformer.MidletHarness.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 9: the splash, menus and text pages of GameCanvas, and the records they keep. */
public class MenuTest {
  static final List<Object> splashes = new ArrayList<Object>();

  @BeforeClass
  public static void startMidlet() throws Exception {
    start();
    while (num(canvas, "screenState") == 0) {
      // A splash is recorded only when the image object changes, so one splash seen over many
      // polls counts once.
      Object img = get(canvas, "img");
      if (splashes.isEmpty() || splashes.get(splashes.size() - 1) != img) {
        splashes.add(img);
      }
      Thread.sleep(5);
    }
    waitForMenu();
  }

  static void keys(int... codes) {
    for (int code : codes) {
      canvas.keyPressed(code);
    }
  }

  static int state() throws Exception {
    return num(canvas, "screenState");
  }

  static Vector lines() throws Exception {
    return (Vector) get(canvas, "wrappedLines");
  }

  @Test
  public void startShowsThreeSplashesThenTheMenu() throws Exception {
    assertNotNull(GameMidlet.game);
    assertEquals(3, splashes.size());
    assertFalse(splashes.contains(null));
  }

  @Test
  public void mainMenuMovesAndOpensTheRow() throws Exception {
    canvas.showMenu();
    keys(50, 56, 56, 56, 50);
    assertEquals(2, num(canvas, "selectedIndex"));
    keys(53);
    assertEquals(3, state());
    canvas.showMenu();
    keys(56, -7);
    assertEquals(2, state());
  }

  @Test
  public void settingsToggleTheirLabelsAndTheBacklight() throws Exception {
    canvas.showMenu();
    // Sounds and Vibration start on, so the first toggle of each turns it off.
    keys(56, -7, -7, 56, -7);
    assertFalse(canvas.settings[0] || canvas.settings[1]);
    String[] rows = ((String[][]) get(canvas, "menuItems"))[1];
    assertEquals("Sounds Off", rows[0]);
    assertEquals("Vibration Off", rows[1]);
    int mark = printed.length();
    // Illumination toggles twice, off and then on. The printed DeviceControl lines show the
    // backlight set to 0 and then to 100.
    keys(56, -7);
    assertEquals("Illumination Off", rows[2]);
    keys(-7);
    assertTrue(canvas.settings[2]);
    assertTrue(printed.substring(mark).contains("light 0 level 0"));
    assertTrue(printed.substring(mark).contains("light 0 level 100"));
    keys(50, -7, 50, -7);
    assertTrue(canvas.settings[0] && canvas.settings[1]);
    keys(56, 56, 56, -7);
    assertEquals(1, state());
    keys(56, -7, -6);
    assertEquals(1, state());
  }

  @Test
  public void instructionsScrollWhileTextIsLeft() throws Exception {
    canvas.showMenu();
    keys(56, 56, -7);
    assertEquals(3, state());
    int step = ((Font) get(canvas, "font")).getHeight() + 2;
    int height = num(canvas, "contentHeight");
    // One down press scrolls by 10. Many presses stop at the first step of 10 that brings the last
    // line inside contentHeight, and key 2 scrolls back by 10.
    keys(56);
    assertEquals(-10, num(canvas, "textScroll"));
    for (int i = 0; i < 100; i++) {
      keys(56);
    }
    int end = num(canvas, "textScroll");
    assertTrue(end + lines().size() * step <= height);
    assertTrue(end + 10 + lines().size() * step > height);
    keys(50);
    assertEquals(end + 10, num(canvas, "textScroll"));
    keys(-6);
    assertEquals(1, state());
  }

  @Test
  public void highscoreShowsTheBestScoreKept() throws Exception {
    canvas.highScore = 0;
    // Clearing highScore first lets saveScore keep 4321 as the best. The Highscore page shows it
    // as its first wrapped line.
    canvas.saveScore(4321, 0);
    canvas.showMenu();
    keys(56, 56, 56, -7);
    assertEquals(4, state());
    assertEquals("Highscore: 4321", lines().elementAt(0));
    keys(-7);
    assertEquals(1, state());
  }

  @Test
  public void startGameOpensLevelOneOrLevelSelect() throws Exception {
    // With maxLevel 0 the start row opens level 1 at once. With maxLevel 1 it opens the level
    // select, state 5.
    canvas.maxLevel = 0;
    canvas.showMenu();
    keys(-7);
    waitFor(() -> GameMidlet.display.getCurrent() == game);
    assertEquals(0, num(game, "levelIndex"));
    canvas.maxLevel = 1;
    canvas.showMenu();
    keys(-7);
    assertEquals(5, state());
  }

  @Test
  public void levelSelectListsTheLevelsReached() throws Exception {
    canvas.maxLevel = 2;
    canvas.showMenu();
    keys(-7);
    String[] rows = ((String[][]) get(canvas, "menuItems"))[2];
    // maxLevel 2 lists three levels, then Back.
    assertEquals(Arrays.asList("Level 1", "Level 2", "Level 3", "Back"), Arrays.asList(rows));
    keys(56, 56, 56, -7);
    assertEquals(1, state());
    keys(-7, 56, 56, 53);
    waitFor(() -> GameMidlet.display.getCurrent() == game);
    assertEquals(2, num(game, "levelIndex"));
  }

  @Test
  public void recordsAreReadBackAtTheNextStart() throws Exception {
    canvas.highScore = canvas.maxLevel = 0;
    canvas.saveScore(300, 2);
    // The values appear on a new GameCanvas without a call to loadRecord, so constructing one
    // reads the store.
    GameCanvas restarted = new GameCanvas(canvas.midlet);
    assertEquals(300, restarted.highScore);
    assertEquals(2, restarted.maxLevel);
  }

  @Test
  public void scoreRecordIsTwoBytesAndEachFieldKeepsItsBest() throws Exception {
    canvas.highScore = canvas.maxLevel = 0;
    canvas.saveScore(300, 3);
    canvas.saveScore(200, 5);
    canvas.saveScore(100, 1);
    RecordStore store = RecordStore.openRecordStore("euromandb", false);
    assertEquals(1, store.getNumRecords());
    byte[] record = store.enumerateRecords(null, null, false).nextRecord();
    store.closeRecordStore();
    // The store holds one record: the best score 300 as two bytes, high byte first (1 × 256 + 44),
    // then the best level 5. Lower values saved later change neither field.
    assertArrayEquals(new byte[] {1, 44, 5}, record);
    canvas.highScore = 0;
    // 40000 needs both bytes, and reading it back as 40000 shows the high byte is read unsigned.
    canvas.saveScore(40000, 0);
    canvas.highScore = canvas.maxLevel = 0;
    canvas.loadRecord();
    assertEquals(40000, canvas.highScore);
    assertEquals(5, canvas.maxLevel);
  }

  @Test
  public void wrapTextFitsThePanelAndKeepsSeparatorsAndNewlines() throws Exception {
    Font font = (Font) get(canvas, "font");
    int width = num(canvas, "contentWidth");
    String text = "";
    for (int i = 0; i < 12; i++) {
      text += "word, ";
    }
    // Twelve "word, " pieces overflow the panel. Each line must fit the width, the first keeps its
    // trailing space, and the newline ends a line and is dropped, so the joined lines lose nothing
    // else.
    call(canvas, "wrapText", text + "end\nnext");
    Vector lines = lines();
    String joined = "";
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      assertTrue(font.stringWidth(line) <= width);
      joined += line;
    }
    assertTrue(lines.size() > 2);
    assertTrue(((String) lines.elementAt(0)).endsWith(" "));
    assertEquals("next", lines.lastElement());
    assertEquals(text + "endnext", joined);
    String wide = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
    // A word wider than the panel is not split but ends up as a line of its own.
    call(canvas, "wrapText", "a " + wide);
    assertEquals(wide, lines().lastElement());
  }
}
