/*
 * Shows the intro, then reaches the title. All six panels must be in place there, and the menu
 * cursor must wrap from 0 to 5 with left and back to 0 with right.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest {
   @Test
   void introThenTitleMenuWithWrappingCursor() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toTitle();
      assertEquals(0, game.screenState);
      for (int k = 0; k < 6; k++) {
         // For each panel, row 0 must match row 1 once the title has settled.
         assertEquals(game.panelPositions[1][k], game.panelPositions[0][k], "panel " + k + " in place");
      }
      assertEquals(0, game.menuCursor);
      driver.press(GameDriver.LEFT);
      assertEquals(5, game.menuCursor);
      driver.press(GameDriver.RIGHT);
      assertEquals(0, game.menuCursor);
      driver.press(GameDriver.RIGHT);
      assertEquals(1, game.menuCursor);
   }
}
