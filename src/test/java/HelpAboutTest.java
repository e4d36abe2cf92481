/*
 * Opens the help text from the title and measures how far it scrolls per frame when idle, with
 * DOWN held and with UP held. It then lets the text wrap and checks that FIRE, KEY_5 and the right
 * soft key all return to the title.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class HelpAboutTest {
   /** How far the text moves a frame, read between frames over one frame or more. */
   int step(GameDriver driver) {
      int[] before = driver.settled(() -> driver.game.menuScroll);
      driver.frames(1);
      int[] after = driver.settled(() -> driver.game.menuScroll);
      return (after[1] - before[1]) / (after[0] - before[0]);
   }

   @Test
   void textScrollsDownSpeedsItUpReversesItAndFireFiveOrTheRightSoftKeyReturn() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toTitle();
      driver.choose(4);
      assertEquals(1, game.screenState);
      assertSame(game.helpLines, game.scrollLines);
      // Idle, the text moves up 3 pixels a frame; DOWN doubles that to 6, and UP reverses it to 3
      // pixels downward.
      assertEquals(-3, step(driver));
      driver.keyDown(GameDriver.DOWN);
      assertEquals(-6, step(driver));
      driver.keyUp(GameDriver.DOWN);
      driver.keyDown(GameDriver.UP);
      assertEquals(3, step(driver));
      driver.keyUp(GameDriver.UP);
      assertEquals(-3, step(driver));
      // past its own height less 90 the text starts again at 155
      int bottom = -(game.helpLines.length * 15 - 90);
      driver.keyDown(GameDriver.DOWN);
      driver.waitFor("the end of the text", () -> game.menuScroll < bottom + 6);
      driver.waitFor("the wrap", () -> game.menuScroll > 140);
      driver.keyUp(GameDriver.DOWN);
      driver.press(GameDriver.FIRE);
      assertEquals(0, game.screenState);
      // Entry 3 opens the contact text in state 3, sharing the scroll view with help.
      driver.choose(3);
      assertEquals(3, game.screenState);
      assertSame(game.contactLines, game.scrollLines);
      driver.press(GameDriver.KEY_5);
      assertEquals(0, game.screenState);
      driver.choose(3);
      driver.press(GameDriver.SOFT_RIGHT);
      assertEquals(0, game.screenState);
   }
}
