/*
 * Walks from the village through two doors and checks the spawn tile on each map. It then shows
 * that the forest door on map 2 only opens once both quests are marked done.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DoorTest {
   @Test
   void doorsLoadTheirMapAtTheSpawnTileAndTheForestWaitsForQuestOne() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toVillage();
      // The village door at 11,5 leads to map 5, where the player appears at 7,12.
      driver.takeDoor(11, 5, GameDriver.UP, 5);
      assertEquals(7, driver.tileX());
      assertEquals(12, driver.tileY());
      // the room is wider than high: its far right column is reachable
      driver.walkTo(14, 12);
      driver.takeDoor(8, 13, GameDriver.DOWN, 2);
      assertEquals(10, driver.tileX());
      assertEquals(5, driver.tileY());
      // 5,19 is the forest door; pressing DOWN there before the quests are done starts no wipe and
      // leaves the map unchanged.
      driver.walkTo(5, 19);
      driver.press(GameDriver.DOWN);
      driver.frames(10);
      assertEquals(2, game.currentMap, "the forest door stays shut before quest 1");
      assertEquals(0, game.wipeStep);
      // Both quests are marked done directly, just as GameDriver.enterForest does.
      game.questState = new int[][]{{0, 1}, {1, 1}};
      driver.press(GameDriver.DOWN);
      driver.waitFor("the forest", () -> game.currentMap == 3 && driver.onMap());
      assertEquals(4, driver.tileX());
      assertEquals(1, driver.tileY());
   }
}
