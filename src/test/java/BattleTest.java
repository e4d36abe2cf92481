/*
 * Plays one continuous game in the forest, one fight per test, so the test order matters: each
 * test starts from the map where the one before left it, and the last ends on the title screen.
 * fight() walks the player to the nearest living monster and waits for the battle turn. Each test
 * then steers the battle menu with key presses and checks life, experience, level and loot.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One game in the forest: each test fights the next monster. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleTest {
   /**
    * Shared by every test, because the tests play one game in sequence.
    */
   static GameDriver driver;
   static GameScreen game;

   @BeforeAll
   static void toTheForest() {
      driver = GameDriver.start();
      game = driver.game;
      driver.toForest();
   }

   /** Walks up to the nearest living monster until a battle starts, and waits for the player's turn. */
   static Monster fight() {
      // State 7 is the walkable map, so the loop runs until contact with a monster switches to the
      // battle state.
      while (game.screenState == 7) {
         Monster nearest = null;
         for (int k = 0; k < game.npcCount; k++) {
            Monster m = game.npcs[k];
            // Only kind 1 people count as monsters, and the closest by tile distance is chosen
            // afresh on each pass, since monsters keep moving.
            if (m.kind == 1 && !m.dead && (nearest == null || distance(m) < distance(nearest))) {
               nearest = m;
            }
         }
         int key = 0;
         // Tries the tiles above, below, left and right of the monster and keeps the first step of
         // the first one found with a free way; once the player is adjacent (distance 1), no step
         // is sought.
         for (int[] side : new int[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}}) {
            int x = nearest.x / 16 + side[0], y = nearest.y / 16 + side[1];
            if (key == 0 && distance(nearest) > 1 && game.walkGrid[y][x] == 0) {
               key = driver.firstStep(x, y);
            }
         }
         // With no step to take, two frames pass so the monster can move or start the battle
         // itself.
         if (key == 0) {
            driver.frames(2);
         } else {
            driver.press(key);
            // The step may be cut short when the battle starts, so leaving state 7 also ends the
            // wait.
            driver.waitFor("a step", () -> !game.player.moving || game.screenState != 7);
         }
      }
      // State 6 is the battle, and canAct marks the player's turn.
      driver.waitFor("the player's turn", () -> game.screenState == 6 && !game.transitionBusy && game.canAct);
      // Resetting life to 10 gives every fight the same start, so a monster's hit always shows as
      // life 7.
      game.player.life = 10;
      return game.player.opponent;
   }

   /**
    * Manhattan distance in tiles; pixel positions are divided by the 16-pixel tile size.
    */
   static int distance(Monster m) {
      return Math.abs(m.x / 16 - driver.tileX()) + Math.abs(m.y / 16 - driver.tileY());
   }

   /**
    * The win or level message is fully shown at curtainStep 100, and FIRE closes it back to the
    * map.
    */
   static void closeMessage() {
      driver.waitFor("the message box", () -> game.curtainStep == 100);
      driver.press(GameDriver.FIRE);
      driver.waitFor("the map", driver::onMap);
   }

   @Test
   @Order(1)
   void skillsItemsAttackAndAWinWithExperienceAndLoot() {
      Monster monster = fight();
      assertTrue(monster.inBattle);
      assertEquals(0, game.battleCommand);
      int coins = game.coins;
      // From command 0, RIGHT then FIRE opens the skill panel, which is empty at this point in the
      // game.
      driver.press(GameDriver.RIGHT);
      driver.press(GameDriver.FIRE);
      assertTrue(game.bagPanelOpen);
      assertEquals(0, game.battleSkills.length, "no skills");
      driver.press(GameDriver.FIRE);
      assertFalse(game.bagPanelOpen);
      driver.press(GameDriver.LEFT);
      assertEquals(3, game.battleCommand);
      // The second FIRE takes the bag entry, and equipping the weapon uses up the player's turn.
      driver.press(GameDriver.FIRE, 2);
      assertEquals(27, game.weaponId, "the sword from the bag is equipped");
      // Life drops from 10 to 7, the monster's 3-point hit.
      driver.waitFor("the monster's turn", () -> game.player.life == 7 && game.canAct);
      driver.press(GameDriver.UP);
      assertEquals(0, game.battleCommand);
      driver.press(GameDriver.FIRE);
      driver.waitFor("the win", () -> monster.dead);
      assertEquals(50, game.player.experience, "5 x (1 - 1 + 10)");
      assertTrue(game.currentMessage.contains("\u5f97\u5230"), game.currentMessage);
      // The loot is random: either coins or item 2 is added.
      assertTrue(game.coins > coins || game.indexOfItem(2) >= 0, "coins or a cocoon");
      closeMessage();
      assertFalse(game.player.inBattle);
   }

   @Test
   @Order(2)
   void fleeFailsOnOddFramesAndWorksOnEvenOnes() {
      Monster monster = fight();
      int experience = game.player.experience;
      driver.press(GameDriver.DOWN);
      assertEquals(2, game.battleCommand);
      // Fleeing on an odd tick fails and gives the monster its turn.
      driver.pressOnParity(GameDriver.FIRE, 1);
      assertTrue(game.fleeFailed);
      driver.waitFor("the monster's turn", () -> game.player.life == 7 && game.canAct);
      assertFalse(game.fleeFailed);
      // On an even tick the flight ends the battle and marks the monster dead, with no experience
      // gained.
      driver.pressOnParity(GameDriver.FIRE, 0);
      assertTrue(monster.dead);
      driver.waitFor("the map", driver::onMap);
      assertEquals(experience, game.player.experience);
      // The grid cell the fled monster was headed for is released, so other walkers can use it.
      assertEquals(0, game.walkGrid[monster.targetY][monster.targetX], "its tile is free again");
   }

   @Test
   @Order(3)
   void enoughExperienceGivesALevelAndFullBars() {
      // Experience is set just short of the threshold, so a single win raises the level.
      game.player.experience = 99;
      Monster monster = fight();
      // Attacks every turn until the monster falls; the two frames let the press take effect
      // before the loop checks again.
      while (!monster.dead) {
         driver.waitFor("the player's turn", () -> game.canAct || monster.dead);
         if (!monster.dead) {
            driver.press(GameDriver.FIRE);
            driver.frames(2);
         }
      }
      // Level 2 gives 10 life and 15 inner power per level, and no experience carries over.
      assertEquals(2, game.player.level);
      assertEquals(20, game.player.life);
      assertEquals(30, game.player.mp);
      assertEquals(0, game.player.experience);
      assertTrue(game.currentMessage.startsWith("\u4ece1\u7ea7\u5347\u81f32\u7ea7"), game.currentMessage);
      closeMessage();
   }

   @Test
   @Order(4)
   void losingAllLifeShowsTheMessageAndReturnsToTheTitle() {
      fight();
      // One point of life, so the monster's next hit ends the game.
      game.player.life = 1;
      driver.press(GameDriver.DOWN);
      // A failed flight on an odd tick hands the monster the turn that kills the player.
      driver.pressOnParity(GameDriver.FIRE, 1);
      driver.waitFor("the loss", () -> game.gameOver);
      assertEquals("\u5929\u5992\u82f1\u624d\u554a\uff01", game.currentMessage);
      driver.press(GameDriver.FIRE);
      driver.waitFor("the title", () -> game.screenState == 0 && !game.transitionBusy);
   }
}
