/*
 * Checks level rules one step at a time: each test reloads the level with still(0), sets player
 * fields by reflection and calls single PlatformCanvas steps (applyGravity, updatePlayer,
 * updateEnemies, updateBlocks) itself. Because still(0) runs first, each test starts from fresh
 * positions, blocks and score, and no loop pass runs between its calls.
 */
package app.platformer;

import static app.platformer.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, run one step at a time on level 1 with the game loop held. The
 * level has ground at y 40 with a gap from x 400 to 460, a platform at (140, 70) 160 wide with
 * type 0 blocks at x 160, 208 and 256 (items 1, 2, 3), a stair at x 520 of height 32, touch blocks
 * of types 1, 2 and 3 at x 620, 680 and 740, and an enemy walking from x 800 over 60 at speed 3.
 */
public class GameRulesTest {
  @BeforeClass
  public static void startMidlet() throws Exception {
    start();
  }

  static void at(int x, int y) throws Exception {
    set(game, "playerX", x);
    set(game, "playerY", y);
  }

  static int y() throws Exception {
    return num(game, "playerY");
  }

  /** Lets the player fall from (x, y) and returns where it lands. */
  static int landing(int x, int y) throws Exception {
    at(x, y);
    set(game, "fallFrames", 0);
    // At most 40 gravity steps are tried. A y below 0 means the player went through a gap, and
    // both that and running out of steps return -1.
    for (int i = 0; i < 40 && y() >= 0; i++) {
      call(game, "applyGravity");
      if (!(Boolean) get(game, "airborne")) {
        return y();
      }
    }
    return -1;
  }

  @Test
  public void playerLandsOnGroundPlatformAndStairTopsAndTheHeadStopsUnderAPlatform() throws Exception {
    still(0);
    assertEquals(40, landing(100, 60));
    assertEquals(78, landing(200, 90));
    // The stair top is the ground at 40 plus the stair height 32, which gives 72.
    assertEquals(72, landing(528, 90));
    assertEquals(-1, landing(430, 40));
    at(200, 40);
    // Under the platform the head stops the rise at 47, and jumpStep is left at 9. In the open at
    // x 100, the same call rises the full 10.
    call(game, "moveUp", 10);
    assertEquals(47, y());
    assertEquals(9, num(game, "jumpStep"));
    at(100, 40);
    call(game, "moveUp", 10);
    assertEquals(50, y());
  }

  @Test
  public void stairStopsWalkingFromEitherSideButNotOnTop() throws Exception {
    still(0);
    set(game, "rightHeld", true);
    at(508, 40);
    set(game, "velocityX", 5);
    call(game, "updatePlayer");
    assertEquals(512, num(game, "playerX"));
    set(game, "rightHeld", false);
    set(game, "leftHeld", true);
    at(548, 40);
    set(game, "velocityX", -5);
    call(game, "updatePlayer");
    assertEquals(543, num(game, "playerX"));
    // At y 72 the player stands on the stair top, so no side stop cuts the move short.
    at(530, 72);
    call(game, "updatePlayer");
    assertEquals(524, num(game, "playerX"));
    set(game, "leftHeld", false);
  }

  @Test
  public void checkpointMovesOnlyOutsideEnemyRanges() throws Exception {
    still(0);
    // x 830 is within the enemy's walk from 800 to 860, so the checkpoint stays at its start x 10.
    // x 700 is outside every range, so the checkpoint moves there.
    at(830, 40);
    call(game, "updateEnemies");
    call(game, "applyGravity");
    assertEquals(10, num(game, "checkpointX"));
    at(700, 40);
    call(game, "updateEnemies");
    call(game, "applyGravity");
    assertEquals(700, num(game, "checkpointX"));
  }

  @Test
  public void enemyWalksItsRangeThereAndBack() throws Exception {
    still(0);
    int[] enemy = ((int[][]) get(game, "enemies"))[0];
    // The ticks jump, so x must follow from the tick alone: one step of 3 every two ticks. Tick 20
    // gives 800 + 10 × 3 = 830, the far end 860 is reached at tick 40, and tick 42 is one step
    // back at 857.
    int[] ticks = {0, 20, 40, 42, 80, 81};
    int[] xs = {800, 830, 860, 857, 800, 800};
    for (int i = 0; i < ticks.length; i++) {
      set(game, "tick", ticks[i]);
      call(game, "updateEnemies");
      assertEquals(xs[i], enemy[0]);
    }
  }

  @Test
  public void typeZeroBlockRisesOnAHeadHitThenGivesItsItemFromAbove() throws Exception {
    still(0);
    int[][] blocks = (int[][]) get(game, "bonusBlocks");
    // y 47 is the head-stop height under the platform, so this counts as a hit from below and
    // starts the rise at step 1. Further calls count it up and hold it at 16.
    at(168, 47);
    call(game, "updateBlocks");
    assertEquals(1, blocks[0][2]);
    at(168, 40);
    for (int i = 0; i < 20; i++) {
      call(game, "updateBlocks");
    }
    assertEquals(16, blocks[0][2]);
    // Standing on the risen block at 78 gives item 1 for 11 points. Three more steps end the block
    // at -1.
    at(168, 78);
    call(game, "updateBlocks");
    assertEquals(11, num(game, "score"));
    assertEquals(17, blocks[0][2]);
    call(game, "updateBlocks");
    call(game, "updateBlocks");
    call(game, "updateBlocks");
    assertEquals(-1, blocks[0][2]);
    // Blocks 1 and 2 are forced to the risen step. Item 2 starts the hit animation and scores
    // nothing, while item 3 adds 25.
    blocks[1][2] = blocks[2][2] = 16;
    at(216, 78);
    call(game, "updateBlocks");
    assertEquals(0, num(game, "hitAnimStep"));
    assertEquals(11, num(game, "score"));
    at(264, 78);
    call(game, "updateBlocks");
    assertEquals(36, num(game, "score"));
  }

  @Test
  public void touchBlocksScoreOrHurtThenPlayOutAndGo() throws Exception {
    still(0);
    int[][] blocks = (int[][]) get(game, "bonusBlocks");
    // The touch blocks are indices 3 to 5. Type 1 scores 11, type 2 starts the hit animation and
    // type 3 scores 25, and each then counts five steps before it is gone.
    at(628, 40);
    call(game, "updateBlocks");
    assertEquals(11, num(game, "score"));
    at(688, 40);
    call(game, "updateBlocks");
    assertEquals(0, num(game, "hitAnimStep"));
    at(748, 40);
    call(game, "updateBlocks");
    assertEquals(36, num(game, "score"));
    for (int i = 0; i < 5; i++) {
      assertEquals(1 + i, blocks[5][2]);
      call(game, "updateBlocks");
    }
    assertEquals(-1, blocks[5][2]);
    assertEquals(-1, blocks[3][2]);
  }
}
