/*
 * Plays the whole story from a new game: the study's events 0 to 2, the village arrival in event
 * 3, and the forest's events 4 to 6. It then checks that the final card returns to the title with
 * story mode off. Screen state 8 is a dialog, and a hidden map with no transition running means a
 * chapter card is showing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class EventsTest {
   @Test
   void studyEventsVillageArrivalThenTheForestEndsTheTrialAtTheTitle() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toTitle();
      driver.choose(0);
      driver.playUntil("event 0's dialog", () -> game.screenState == 8);
      assertEquals(0, game.currentEvent);
      assertEquals(0, game.textOwners[0], "the king speaks first");
      assertEquals(17, game.textOwners[1], "then a courtier (R)");
      driver.playUntil("event 1", () -> game.currentEvent == 1);
      assertEquals(2, game.activeActor.id, "the camera follows Yan Ying");
      driver.waitFor("event 2", () -> game.currentEvent == 2 && game.screenState == 8);
      // Pixel positions: tile 6 times 16, offset by 8 across and 12 down within the tile.
      assertEquals(6 * 16 + 8, game.activeActor.x);
      assertEquals(6 * 16 + 12, game.activeActor.y);
      driver.playUntil("the second chapter card", () -> !game.mapVisible && !game.transitionBusy);
      assertEquals(2, game.currentEvent);
      driver.playUntil("event 3 in the village", () -> game.currentEvent == 3 && game.screenState == 8);
      assertEquals(2, game.currentMap);
      driver.playUntil("the village", driver::onMap);
      driver.enterForest();
      // walkTo opens its target tile even when it is an event tile, so the player can step onto
      // 2,16 and trigger event 4.
      driver.walkTo(2, 16);
      driver.waitFor("event 4", () -> game.currentEvent == 4 && game.screenState == 8);
      driver.playUntil("event 5", () -> game.currentEvent == 5);
      assertEquals(44, game.activeActor.id);
      driver.waitFor("event 6", () -> game.currentEvent == 6 && game.screenState == 8);
      assertEquals(2 * 16 + 8, game.activeActor.x);
      assertEquals(17 * 16 + 12, game.activeActor.y);
      driver.playUntil("the last card", () -> !game.mapVisible && !game.transitionBusy);
      assertEquals(6, game.currentEvent);
      // FIRE on the last card ends the trial and leads back to the title.
      driver.press(GameDriver.FIRE);
      driver.waitFor("the title", () -> game.screenState == 0 && !game.transitionBusy);
      assertFalse(game.storyMode);
   }
}
