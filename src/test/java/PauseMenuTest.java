/*
 * Pauses the village with the left soft key and works through the pause menu. Entries 0 and 1,
 * resume and restore, each lead back to the map. Entries 2, 3 and 4 open pages in states 2, 3 and
 * 1, and fire leaves each of them. Entry 5 goes to the title.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PauseMenuTest {
   void pause(GameDriver driver) {
      driver.press(GameDriver.SOFT_LEFT);
      driver.waitFor("the pause menu", () -> driver.game.screenState == 4 && !driver.game.transitionBusy);
      // savedState keeps the state the pause came from, which is 7 on the map.
      assertEquals(7, driver.game.savedState);
   }

   /** Takes an entry that opens a menu page, then returns from it to the pause menu. */
   void visit(GameDriver driver, int entry, int state) {
      driver.choose(entry);
      assertEquals(state, driver.game.screenState);
      driver.press(GameDriver.FIRE);
      assertEquals(4, driver.game.screenState);
   }

   @Test
   void resumeRestoreOptionsAboutHelpAndBackToTheTitle() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toVillage();
      pause(driver);
      driver.choose(0);
      driver.waitFor("the map", driver::onMap);
      pause(driver);
      driver.choose(1);
      driver.waitFor("the map", driver::onMap);
      pause(driver);
      visit(driver, 2, 2);
      visit(driver, 3, 3);
      visit(driver, 4, 1);
      driver.choose(5);
      assertEquals(0, game.screenState);
   }
}
