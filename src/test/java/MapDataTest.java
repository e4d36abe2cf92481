/*
 * Checks the map data that the game's walking and fighting rely on. Each door tile and spawn tile
 * must be free, and each map's edge must be blocked except at doors and next to spawns. People
 * must stand on free, separate tiles with a loaded sprite set, talkers need two dialog pages, and
 * walker waypoints and monster patrol lines must lie on free ground.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules the maps and people must keep for GameScreen and Monster to run on them. */
class MapDataTest {
   /**
    * Set once the game is started; free() reads its blocking tile list.
    */
   GameScreen game;

   /**
    * A tile is free when it lies inside the map and neither the ground layer nor the overlay layer
    * holds a blocking tile.
    */
   boolean free(int map, int x, int y) {
      byte[][] ground = MapData.groundLayer(map), overlay = MapData.overlayLayer(map);
      if (y < 0 || x < 0 || y >= ground.length || x >= ground[0].length) {
         return false;
      }
      for (int tile : game.blockingTiles) {
         if (ground[y][x] == tile || overlay[y][x] == tile) {
            return false;
         }
      }
      return true;
   }

   @Test
   void mapsAreWalledRoundAndPeopleDoorsSpawnsAndPathsStandOnFreeGround() {
      GameDriver driver = GameDriver.start();
      game = driver.game;
      driver.toTitle();
      driver.choose(0);
      driver.waitFor("the first load", () -> game.mapLayerA != null && !game.levelLoading);
      // Indexed [map][y][x], so it covers map numbers below 10 and maps no larger than 20 tiles on
      // a side.
      boolean[][][] opening = new boolean[10][20][20];
      for (byte[] door : game.doors) {
         for (int k = 0; k < door[4]; k++) {
            // door[1] and door[2] give the first tile, and door[4] the length; door[3] = 1 runs
            // across and 0 runs down.
            int x = door[1] + (door[3] == 1 ? k : 0), y = door[2] + (door[3] == 0 ? k : 0);
            assertTrue(free(door[0], x, y), "door tile " + x + "," + y + " on map " + door[0]);
            opening[door[0]][y][x] = true;
         }
         assertTrue(free(door[5], door[7], door[8]), "spawn " + door[7] + "," + door[8] + " on map " + door[5]);
         // Marks the 3 by 3 block around the spawn; k / 3 picks the row and k % 3 the column, so k
         // = 0 is the upper left and k = 8 the lower right, with coordinates clamped at 0.
         for (int k = 0; k < 9; k++) {
            opening[door[5]][Math.max(0, door[8] + k / 3 - 1)][Math.max(0, door[7] + k % 3 - 1)] = true;
         }
      }
      for (int map = 1; map <= 9; map++) {
         byte[][] ground = MapData.groundLayer(map);
         int rows = ground.length, cols = ground[0].length;
         for (int y = 0; y < rows; y++) {
            assertEquals(cols, ground[y].length);
            for (int x = 0; x < cols; x++) {
               boolean edge = x == 0 || y == 0 || x == cols - 1 || y == rows - 1;
               // An edge tile must block, unless it is a door or lies beside a spawn.
               assertTrue(!edge || !free(map, x, y) || opening[map][y][x], "open edge " + x + "," + y + " on map " + map);
            }
         }
         // Rows are fields, indexed from map 1 at entry 0, and columns are people: row 0 is the
         // id, 1 the kind, 2 the sprite set, 4 and 5 the tile, 6 the facing, and 7 the text index.
         byte[][] people = MapData.npcValues[map - 1];
         assertEquals(8, people.length);
         assertEquals(MapData.npcNames[map - 1].length, people[0].length);
         boolean[][] taken = new boolean[rows][cols];
         for (int k = 0; k < people[0].length; k++) {
            int id = people[0][k], kind = people[1][k], set = people[2][k], x = people[4][k], y = people[5][k];
            String who = "person " + id + " on map " + map;
            assertTrue(free(map, x, y), who);
            assertFalse(taken[y][x], who + " shares a tile");
            taken[y][x] = true;
            assertNotNull(game.charImages[game.spriteSheets[set][0]], who + ": sprite set " + set);
            if (kind >= 2 && kind <= 4) {
               // Kinds 2 to 4 talk, and their text split at 12 must give at least two pages.
               assertTrue(game.parseDialog(game.storyTexts[people[7][k]], 12).length >= 2, who + " needs two pages");
            }
            // Kind 2 people walk a path, and every waypoint listed for their id must be free.
            for (int i = 0; kind == 2 && i < game.monsterIds.length; i++) {
               for (int p = 0; game.monsterIds[i] == id && p < game.pathXs[i].length; p++) {
                  assertTrue(free(map, game.pathXs[i][p], game.pathYs[i][p]), who + ": waypoint " + p);
               }
            }
            // A kind 1 monster patrols 4 tiles either way, across when row 6 is 3 or more and down
            // otherwise, and fights with sprite set 2.
            for (int step = -4; kind == 1 && step <= 4; step++) {
               boolean across = people[6][k] >= 3;
               assertTrue(free(map, x + (across ? step : 0), y + (across ? 0 : step)), who + ": patrol " + step);
               assertEquals(2, set, who + " fights with set 2");
            }
         }
      }
   }
}
