/*
 * Opens the options page, entry 2 of the title menu, and drives the volume with held keys rather
 * than single presses. It climbs 10 a frame, stays at 100 and at 0, and stops as soon as the key
 * lifts. Down then moves to the lower row, where left sets full screen and right clears it. Up
 * leaves that row and fire returns to the title.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OptionsTest {
   @Test
   void heldKeysStepTheVolumeByTenWithinZeroToHundredAndTheLowerRowTogglesFullScreen() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toTitle();
      driver.choose(2);
      assertEquals(2, game.screenState);
      assertEquals(0, driver.field("volume"), "no record yet: volume 0");
      driver.keyDown(GameDriver.RIGHT);
      // Index 0 of each pair counts frames and index 1 holds the volume, as the step check below
      // reads them.
      int[] before = driver.settled(() -> (Integer) driver.field("volume"));
      driver.frames(1);
      int[] after = driver.settled(() -> (Integer) driver.field("volume"));
      // Say the volume was 30 and two frames passed between the readings: the expected value is
      // min(100, 30 + 20) = 50. The min keeps the check right when the climb reaches the top.
      assertEquals(Math.min(100, before[1] + 10 * (after[0] - before[0])), after[1], "10 a frame");
      driver.waitFor("full volume", () -> (Integer) driver.field("volume") == 100);
      driver.frames(2);
      assertEquals(100, driver.field("volume"));
      driver.keyUp(GameDriver.RIGHT);
      // Two held frames from 100 leave a lower multiple of 10, so the key moves the volume only
      // while it is down.
      driver.hold(GameDriver.LEFT, 2);
      int held = (Integer) driver.field("volume");
      assertTrue(held < 100 && held % 10 == 0, "volume " + held);
      driver.frames(2);
      assertEquals(held, driver.field("volume"), "the volume stops with the key");
      driver.keyDown(GameDriver.LEFT);
      driver.waitFor("no volume", () -> (Integer) driver.field("volume") == 0);
      driver.frames(2);
      assertEquals(0, driver.field("volume"));
      driver.keyUp(GameDriver.LEFT);
      driver.press(GameDriver.DOWN);
      assertTrue(game.optionsCursorOn);
      driver.press(GameDriver.LEFT);
      assertTrue(game.fullScreenOption);
      driver.press(GameDriver.RIGHT);
      assertFalse(game.fullScreenOption);
      driver.press(GameDriver.UP);
      assertFalse(game.optionsCursorOn);
      driver.press(GameDriver.FIRE);
      assertEquals(0, game.screenState);
   }
}
