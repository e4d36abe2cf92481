/*
 * Starts a new game from the title menu's first entry and follows it through the loading bar, the
 * typed story, the first chapter card and into the study. A fire press is needed to skip the story
 * and another to leave the card. The test ends in the study's opening dialog on map 1, with the
 * player at tile (5, 4).
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NewGameTest {
   @Test
   void curtainsLoadingStoryChapterCardThenTheStudy() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toTitle();
      driver.choose(0);
      // Progress past 20 in state 5 shows the bar really advancing, not only that the loading
      // screen was entered.
      driver.waitFor("the loading bar", () -> game.screenState == 5 && game.loadProgress > 20);
      driver.waitFor("the story", () -> game.screenState == 7 && game.storyMode && !game.transitionBusy);
      driver.press(GameDriver.FIRE);
      // A single fire press must bring textCount up to the full intro length, so the story shows
      // whole rather than typing on.
      assertTrue(game.textCount >= game.introText.length(), "fire jumps to the story's end");
      driver.waitFor("the first chapter card", () -> !game.storyMode && !game.mapVisible && !game.transitionBusy);
      assertEquals(7, game.screenState);
      driver.press(GameDriver.FIRE);
      driver.waitFor("the study's first dialog", () -> game.screenState == 8);
      assertEquals(1, game.currentMap);
      assertEquals(5, driver.tileX());
      assertEquals(4, driver.tileY());
      assertTrue(game.mapVisible);
      assertFalse(game.storyMode);
   }
}
