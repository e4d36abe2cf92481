/*
 * From the village start at (14, 5), a press of down or '8' moves exactly one tile. The view
 * follows the player past half a screen. A wall right of (18, 8) and a villager at (16, 9) each
 * block a step. The area name scrolls over frames.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class WalkTest {
   @Test
   void oneTileAPressWallsAndPeopleBlockTheViewFollows() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toVillage();
      assertEquals(14, driver.tileX());
      assertEquals(5, driver.tileY());
      driver.press(GameDriver.DOWN);
      driver.waitFor("a step", () -> !game.player.moving);
      assertEquals(6, driver.tileY());
      // '8' steps down like the down key, as on a phone keypad.
      driver.press('8');
      driver.waitFor("a step", () -> !game.player.moving);
      assertEquals(7, driver.tileY());
      assertEquals(14, driver.tileX());
      // the view keeps the player mid-screen, once past half a screen from the top edge
      assertEquals(104 - game.player.y, game.mapLayerA.offsetY);
      driver.walkTo(18, 8);
      // '6' steps right.
      driver.press('6');
      driver.waitFor("a step", () -> !game.player.moving);
      assertEquals(18, driver.tileX(), "the wall stops the player");
      driver.walkTo(16, 8);
      driver.press(GameDriver.DOWN);
      driver.waitFor("a step", () -> !game.player.moving);
      assertEquals(8, driver.tileY(), "the villager at (16, 9) stops the player");
      int nameX = game.menuTextX;
      driver.frames(3);
      assertNotEquals(nameX, game.menuTextX, "the area name scrolls");
   }
}
