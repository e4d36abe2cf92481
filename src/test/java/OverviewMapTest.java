/*
 * Opens the overview map in the village with the pound key and renders it into a 176 x 208 image
 * to read single pixels. The map is drawn at half scale, 8 pixels a tile from (8, 24). Tile
 * centres are checked for wall, ground and door colours, and the player and a villager are checked
 * by their colours. People with open quests, and the target person in the forest, must flash over
 * frames. Pound closes the map again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class OverviewMapTest {
   /**
    * Opaque ARGB colours as the map paints them; at compares only their low three bytes.
    */
   static final int WALL = 0xff2d2b2b, GROUND = 0xfff5bd28, RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00;

   /** The map as drawn now: a 20 x 20 map at half scale starts at (8, 24). */
   int[] draw(GameScreen game) {
      Image image = Image.createImage(176, 208);
      game.drawGame(image.getGraphics());
      int[] rgb = new int[176 * 208];
      image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
      return rgb;
   }

   /** The colour at (x, y), as the colour named if it is within 2 a channel of it. */
   int at(int[] rgb, int x, int y) {
      // The image is read row by row, 176 pixels a row.
      int pixel = rgb[y * 176 + x];
      for (int named : new int[]{WALL, GROUND, RED, BLUE, GREEN}) {
         boolean near = true;
         // Shifts 0, 8 and 16 cover blue, green and red; the alpha byte is never compared.
         for (int shift = 0; shift < 24; shift += 8) {
            near &= Math.abs((pixel >> shift & 0xff) - (named >> shift & 0xff)) <= 2;
         }
         if (near) {
            return named;
         }
      }
      // An unmatched pixel comes back raw, so a failed assertion shows the colour that was
      // actually drawn.
      return pixel;
   }

   /** Whether a person's flash square is seen both lit and dark over some frames. */
   boolean flashes(GameDriver driver, Monster person) {
      boolean lit = false, dark = false;
      // Twelve frames give the flash time to be seen in both states.
      for (int k = 0; k < 12; k++) {
         // The flash square's corner sits 2 pixels up and left of the person's half-scale point: a
         // person at (100, 60) is read at (8 + 50 - 2, 24 + 30 - 2) = (56, 52).
         int pixel = at(draw(driver.game), 8 + person.x / 2 - 2, 24 + person.y / 2 - 2);
         lit |= pixel == RED;
         dark |= pixel == GROUND;
         driver.frames(1);
      }
      return lit && dark;
   }

   Monster person(GameScreen game, int id) {
      for (int k = 0; k < game.npcCount; k++) {
         if (game.npcs[k].id == id) {
            return game.npcs[k];
         }
      }
      // A missing id fails the test with that id, rather than returning null.
      throw new AssertionError("no person " + id);
   }

   @Test
   void poundTogglesWallsDoorsPeopleAndThePlayerWithQuestPeopleAndTheTargetFlashing() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toVillage();
      driver.press(GameDriver.POUND);
      assertTrue(game.bigMapOpen);
      int[] rgb = draw(game);
      // The centre of tile (9, 3) is at (8 + 72 + 4, 24 + 24 + 4) = (84, 52).
      assertEquals(WALL, at(rgb, 8 + 9 * 8 + 4, 24 + 3 * 8 + 4), "the store's wall at (9, 3)");
      assertEquals(GROUND, at(rgb, 8 + 7 * 8 + 4, 24 + 7 * 8 + 4), "free ground at (7, 7)");
      assertEquals(RED, at(rgb, 8 + 5 * 8 + 4, 24 + 19 * 8 + 4), "the forest door at (5, 19)");
      assertEquals(GREEN, at(rgb, 8 + game.player.x / 2, 24 + game.player.y / 2), "the player");
      Monster villager = person(game, 31);
      assertEquals(BLUE, at(rgb, 8 + villager.x / 2, 24 + villager.y / 2), "a villager");
      assertTrue(flashes(driver, person(game, 16)), "the woodcutter finishes open quest 0");
      assertFalse(flashes(driver, villager));
      driver.press(GameDriver.POUND);
      assertFalse(game.bigMapOpen);
      driver.enterForest();
      driver.press(GameDriver.POUND);
      // On map 3 the flashing person is the one whose id is held in targetNpcId.
      assertTrue(flashes(driver, person(game, game.targetNpcId)), "the lost girl flashes on map 3");
      Monster monster = person(game, 40);
      assertEquals(RED, at(draw(game), 8 + monster.x / 2, 24 + monster.y / 2), "monsters are red");
   }
}
