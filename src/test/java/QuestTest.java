/*
 * Talks to the woodcutter, id 16, to close quest 0, which opens quest 1. The test then buys water
 * at the inn and talks to him again; that closes quest 1 and swaps the drink for item 13. The
 * forest door at (5, 19) then leads to map 3.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QuestTest {
   @Test
   void woodcutterFinishesQuestZeroThenADrinkFinishesQuestOneAndTheForestOpens() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toVillage();
      // Row 0 lists the quest ids in the order they opened, and row 1 holds each one's done flag:
      // 0 open, 1 done.
      assertArrayEquals(new int[][]{{0}, {0}}, game.questState, "quest 0 is open at a new game");
      // the woodcutter stands at (16, 13)
      driver.walkTo(16, 12);
      driver.waitFor("the woodcutter beside the player", () -> game.player.target != null && game.player.target.id == 16
            && game.player.target.nearPlayer);
      driver.press(GameDriver.FIRE);
      // Row 0 grows to ids 0 and 1, and row 1 reads done for quest 0 and open for quest 1.
      assertArrayEquals(new int[][]{{0, 1}, {1, 0}}, game.questState, "quest 0 done, quest 1 open");
      driver.playUntil("the end of the talk", driver::onMap);
      // buy water (item 8) at the inn
      driver.takeDoor(12, 17, GameDriver.UP, 7);
      driver.walkTo(7, 5);
      driver.press(GameDriver.FIRE);
      driver.waitFor("the open shop", () -> game.screenState == 11 && game.panelY == 188);
      // Down selects the inn's second item, fire opens its action menu and fire buys it, as the
      // bag check below shows.
      driver.press(GameDriver.DOWN);
      driver.press(GameDriver.FIRE);
      driver.press(GameDriver.FIRE);
      assertArrayEquals(new int[]{27, 33, 8}, game.bagItems);
      driver.press(GameDriver.SOFT_RIGHT);
      driver.waitFor("the map", driver::onMap);
      driver.takeDoor(7, 13, GameDriver.DOWN, 2);
      driver.walkTo(16, 12);
      driver.waitFor("the woodcutter beside the player", () -> game.player.target != null && game.player.target.id == 16
            && game.player.target.nearPlayer);
      driver.press(GameDriver.FIRE);
      assertArrayEquals(new int[][]{{0, 1}, {1, 1}}, game.questState, "quest 1 done");
      assertArrayEquals(new int[]{27, 33, 13}, game.bagItems, "the drink left the bag, item 13 came in");
      driver.playUntil("the end of the talk", driver::onMap);
      // The last argument is the map the door should reach; 3 is the forest, checked just after.
      driver.takeDoor(5, 19, GameDriver.DOWN, 3);
      assertEquals(3, game.currentMap);
   }
}
