/*
 * Plays PlatformCanvas through its running game loop: keys are pressed and released, and waitFor
 * polls fields until the loop reaches the expected state. play resets a level and waits for
 * gameState 1, place moves the player while the loop is briefly held, and hold freezes the loop
 * for exact checks. Sound and vibration are read from what the Nokia classes print after a mark
 * taken in printed.
 */
package app.platformer;

import static app.platformer.MidletHarness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 to 21: a level of PlatformCanvas started from the main menu and played by its keys. */
public class PlayTest {
  @BeforeClass
  public static void startMidlet() throws Exception {
    start();
    waitForMenu();
  }

  static int state() throws Exception {
    return num(game, "gameState");
  }

  @Test
  public void levelIntroShowsThenPlayBegins() throws Exception {
    hold();
    canvas.maxLevel = 0;
    canvas.showMenu();
    canvas.keyPressed(-7);
    // Starting a game shows the level intro, gameState 7, before the loop moves it to play, 1.
    assertEquals(7, state());
    assertEquals(0, num(game, "levelIndex"));
    waitFor(() -> state() == 1);
  }

  @Test
  public void walkingSpeedsUpToALimitAndTheViewFollows() throws Exception {
    play(0);
    // Key 6 walks right. Speed caps at 6, returns to 0 after release, and the view keeps the
    // player at mid-screen.
    game.keyPressed(54);
    waitFor(() -> num(game, "playerX") > 250);
    assertEquals(6, num(game, "velocityX"));
    game.keyReleased(54);
    waitFor(() -> num(game, "velocityX") == 0);
    hold();
    assertEquals(num(game, "playerX") - game.screenWidth / 2, num(game, "cameraX"));
  }

  @Test
  public void jumpsRiseAndLandBackOnTheGround() throws Exception {
    play(0);
    // Key 2 jumps straight up, key 3 jumps right and key 1 jumps left. Each next jump waits for a
    // landing on the ground at 40.
    game.keyPressed(50);
    waitFor(() -> num(game, "playerY") > 40);
    waitFor(() -> num(game, "playerY") == 40 && !(Boolean) get(game, "airborne"));
    game.keyReleased(50);
    game.keyPressed(51);
    waitFor(() -> num(game, "playerY") > 40 && num(game, "velocityX") > 0);
    game.keyReleased(51);
    waitFor(() -> num(game, "playerY") == 40 && !(Boolean) get(game, "airborne"));
    game.keyPressed(49);
    waitFor(() -> num(game, "playerY") > 40 && num(game, "velocityX") < 0);
    game.keyReleased(49);
  }

  @Test
  public void fallingCostsALifeAndReturnsToTheLastLanding() throws Exception {
    canvas.settings[0] = canvas.settings[1] = true;
    play(0);
    // x 390 is just before the gap at 400, so walking right falls in. One life is lost (gameState
    // 2, message 0), and play resumes on the ground between 390 and 400.
    place(390, 40);
    int mark = printed.length();
    game.keyPressed(54);
    waitFor(() -> state() == 2);
    game.keyReleased(54);
    assertEquals(0, num(game, "messageIndex"));
    waitFor(() -> state() == 1);
    assertEquals(3, num(game, "lives"));
    assertEquals(40, num(game, "playerY"));
    int x = num(game, "playerX");
    assertTrue(x >= 390 && x < 400);
    assertTrue(printed.substring(mark).contains("Sound: play"));
    assertTrue(printed.substring(mark).contains("vibra"));
    // With both settings off, a fall at 420 still costs a life but prints neither sound nor
    // vibration.
    canvas.settings[0] = canvas.settings[1] = false;
    mark = printed.length();
    place(420, 40);
    waitFor(() -> num(game, "lives") == 2);
    assertEquals(-1, printed.substring(mark).indexOf("Sound:"));
    assertEquals(-1, printed.substring(mark).indexOf("vibra"));
    canvas.settings[0] = canvas.settings[1] = true;
  }

  @Test
  public void touchingAnEnemyKnocksThePlayerOff() throws Exception {
    play(0);
    // The contact costs a life. The player returns to x 10 because the checkpoint does not move
    // inside enemy ranges.
    place(830, 40);
    waitFor(() -> num(game, "hitAnimStep") >= 0);
    waitFor(() -> num(game, "lives") == 3 && state() == 1);
    assertEquals(10, num(game, "playerX"));
  }

  @Test
  public void oneFireballAtATimeKillsAnEnemy() throws Exception {
    play(0);
    place(770, 40);
    int mark = printed.length();
    // Two presses of key 5 give one sound, so only one fireball flies at a time. The kill scores
    // 10.
    game.keyPressed(53);
    game.keyPressed(53);
    waitFor(() -> ((int[][]) get(game, "enemies"))[0][5] != 0);
    assertEquals(10, num(game, "score"));
    String sounds = printed.substring(mark);
    assertEquals(sounds.indexOf("Sound: play"), sounds.lastIndexOf("Sound: play"));
    assertTrue(sounds.contains("Sound: play"));
  }

  @Test
  public void bonusBlockHitFromBelowGivesItsItemFromAbove() throws Exception {
    play(0);
    // A jump from below raises block 0 to step 16. Standing on it gives 11 points, and the type 1
    // touch block at 628 gives 11 more.
    place(168, 40);
    int mark = printed.length();
    game.keyPressed(50);
    game.keyReleased(50);
    int[] block = ((int[][]) get(game, "bonusBlocks"))[0];
    waitFor(() -> block[2] == 16);
    place(168, 78);
    waitFor(() -> num(game, "score") == 11 && printed.indexOf("Sound: play", mark) >= 0);
    place(628, 40);
    waitFor(() -> num(game, "score") == 22);
  }

  @Test
  public void statusBarDrawsLivesAndScore() throws Exception {
    play(0);
    hold();
    set(game, "score", 123);
    Image frame = Image.createImage(game.screenWidth, game.screenHeight);
    game.paint(frame.getGraphics());
    int[] row = new int[80];
    // Samples row y 5 of the status bar. White pixels at x 25, 58 and 75 and none at 57 and 76
    // mark where the lives and score figures must and must not reach.
    frame.getRGB(row, 0, 80, 0, 5, 80, 1);
    int digit = 0xFFFFFFFF;
    assertEquals(digit, row[25]);
    assertEquals(digit, row[58]);
    assertEquals(digit, row[75]);
    assertNotEquals(digit, row[76]);
    assertNotEquals(digit, row[57]);
  }

  @Test
  public void levelEndStartsTheNextAndTheTenthEndsTheGame() throws Exception {
    play(0);
    // x 2350 ends level 1 (gameState 4, message 2) and leads to level 2's intro. Ending level 10
    // gives gameState 8 and message 5, then the menu with maxLevel 9 saved.
    place(2350, 40);
    waitFor(() -> state() == 4);
    assertEquals(2, num(game, "messageIndex"));
    waitFor(() -> num(game, "levelIndex") == 1 && state() == 7);
    canvas.maxLevel = 0;
    play(9);
    place(5050, 40);
    waitFor(() -> state() == 8);
    assertEquals(5, num(game, "messageIndex"));
    waitForMenu();
    assertEquals(9, canvas.maxLevel);
  }

  @Test
  public void gameOverSavesTheScoreAndReturnsToTheMenu() throws Exception {
    canvas.highScore = 0;
    play(0);
    hold();
    set(game, "lives", 1);
    set(game, "score", 77);
    // With one life left, the fall ends the game (gameState 3, message 1), and the score 77
    // becomes the high score.
    place(430, 40);
    waitFor(() -> state() == 3);
    assertEquals(1, num(game, "messageIndex"));
    waitForMenu();
    assertEquals(77, canvas.highScore);
  }

  @Test
  public void leftSoftKeyPausesAndResumes() throws Exception {
    play(0);
    game.keyPressed(54);
    waitFor(() -> num(game, "velocityX") > 0);
    // The left soft key pauses (gameState 6): x stays put over two loop passes although key 6 is
    // held. A second press resumes play.
    game.keyPressed(-6);
    assertEquals(6, state());
    waitForLoop();
    int x = num(game, "playerX");
    waitForLoop();
    assertEquals(x, num(game, "playerX"));
    game.keyPressed(-6);
    assertEquals(1, state());
    waitFor(() -> num(game, "playerX") > x);
    game.keyReleased(54);
  }

  @Test
  public void rightSoftKeyAsksBeforeQuitting() throws Exception {
    canvas.highScore = 0;
    play(0);
    // The first right soft key asks (gameState 5), and a second one returns to play. The left soft
    // key confirms: gameState 0, the score is saved and the menu returns.
    game.keyPressed(-7);
    assertEquals(5, state());
    game.keyPressed(-7);
    assertEquals(1, state());
    set(game, "score", 55);
    game.keyPressed(-7);
    game.keyPressed(-6);
    assertEquals(0, state());
    waitForMenu();
    assertEquals(55, canvas.highScore);
  }
}
