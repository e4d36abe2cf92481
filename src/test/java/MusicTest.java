/*
 * Follows the music through every state of a game: the title, the silent loading screen, the
 * study, the village, the screen opened by the right soft key, the forest, pausing, and the volume
 * entry. No player exists at volume 0, and pausing closes the player until play resumes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** MicroEmulator's MIDI player stands in for the phone's; it is made and started without a sound device too. */
class MusicTest {
   /**
    * A track counts as playing once currentMusic matches and a MIDI player exists.
    */
   void track(GameDriver driver, int music) {
      driver.waitFor("track " + music, () -> driver.game.currentMusic == music && driver.field("midiPlayer") != null);
   }

   @Test
   void aTrackForEachStateAtTheVolumeAndVolumeZeroClosesThePlayer() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toTitle();
      assertNull(driver.field("midiPlayer"), "volume 0 plays nothing");
      driver.choose(2);
      // Holding RIGHT in the volume entry raises the volume until it reaches at least 50, which
      // makes the title track start.
      driver.keyDown(GameDriver.RIGHT);
      driver.waitFor("some volume", () -> (Integer) driver.field("volume") >= 50);
      driver.keyUp(GameDriver.RIGHT);
      track(driver, 0);
      driver.press(GameDriver.FIRE);
      driver.choose(0);
      // State 5 is loading; two frames give any player time to close before the check.
      driver.waitFor("loading", () -> game.screenState == 5);
      driver.frames(2);
      assertNull(driver.field("midiPlayer"), "loading is silent");
      driver.playUntil("the study", () -> game.currentMap == 1 && game.mapVisible && !game.storyMode);
      track(driver, 1);
      driver.playUntil("the village", () -> game.currentMap == 2 && game.eventTable[3][5] == 1 && driver.onMap());
      track(driver, 3);
      driver.press(GameDriver.SOFT_RIGHT);
      track(driver, 4);
      driver.press(GameDriver.SOFT_RIGHT);
      driver.waitFor("the map", driver::onMap);
      driver.enterForest();
      track(driver, 2);
      // The platform calls hideNotify when the screen is hidden; the game then releases held keys
      // and closes the player.
      game.hideNotify();
      driver.waitFor("the release", () -> !game.keyReleasePending);
      driver.waitFor("silence while paused", () -> driver.field("midiPlayer") == null);
      // The right soft key resumes into state 4, and the forest track starts again.
      driver.press(GameDriver.SOFT_RIGHT);
      assertEquals(4, game.screenState);
      track(driver, 2);
      driver.choose(2);
      track(driver, 0);
      // Holding LEFT lowers the volume to 0, which closes the player while currentMusic stays on
      // track 0.
      driver.keyDown(GameDriver.LEFT);
      driver.waitFor("no volume", () -> (Integer) driver.field("volume") == 0);
      driver.keyUp(GameDriver.LEFT);
      driver.frames(2);
      assertNull(driver.field("midiPlayer"), "volume 0 closes the player");
      assertEquals(0, game.currentMusic);
   }
}
