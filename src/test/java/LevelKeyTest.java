/*
 * Presses KEY_1 once for each entry of cheatLevels and checks that life and inner power become 10
 * and 15 times the new level. Press k lands on entry k mod the length, so the last press wraps
 * back to entry 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LevelKeyTest {
   @Test
   void keyOneStepsThroughTheLevelsGivingTheirLifeAndInnerPower() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toVillage();
      for (int k = 1; k <= game.cheatLevels.length; k++) {
         driver.press(GameDriver.KEY_1);
         int level = game.cheatLevels[k % game.cheatLevels.length];
         assertEquals(10 * level, game.player.life, "life at level " + level);
         assertEquals(15 * level, game.player.mp, "inner power at level " + level);
      }
   }
}
