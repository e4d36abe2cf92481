/*
 * Calls hideNotify as the platform does when the canvas is hidden. On the title the game pauses
 * but stays in state 0. During play it pauses into the pause menu, state 4, with map state 7
 * saved. While paused, fire and the left soft key change nothing and animTick stays still. The
 * right soft key unpauses, and fire then resumes the map.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PauseOnHideTest {
   @Test
   void hidingPausesGameStatesLandInThePauseMenuAndOnlyTheRightSoftKeyResumes() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toTitle();
      game.hideNotify();
      // hiding releases the last key; the loop takes that release before the next press
      driver.waitFor("the release", () -> !game.keyReleasePending);
      assertTrue((Boolean) driver.field("paused"));
      assertEquals(0, game.screenState, "the title stays");
      driver.press(GameDriver.SOFT_RIGHT);
      assertFalse((Boolean) driver.field("paused"));
      driver.choose(0);
      // The village is reached when map 2 is current, event flag [3][5] is set and the player is
      // back on the map.
      driver.playUntil("the village", () -> game.currentMap == 2 && game.eventTable[3][5] == 1 && driver.onMap());
      game.hideNotify();
      driver.waitFor("the release", () -> !game.keyReleasePending);
      assertTrue((Boolean) driver.field("paused"));
      assertEquals(4, game.screenState);
      assertEquals(7, game.savedState);
      int tick = game.animTick;
      driver.press(GameDriver.FIRE);
      driver.press(GameDriver.SOFT_LEFT);
      assertTrue((Boolean) driver.field("paused"));
      // An unchanged animTick across two presses shows that no game frame ran.
      assertEquals(tick, game.animTick, "no frame runs while paused");
      driver.press(GameDriver.SOFT_RIGHT);
      assertFalse((Boolean) driver.field("paused"));
      assertEquals(4, game.screenState);
      driver.press(GameDriver.FIRE);
      driver.waitFor("the map", driver::onMap);
   }
}
