/*
 * Walks beside the aunt, id 32, and talks to her. Fire opens state 8 with one of her two dialog
 * sets. Each press shows the next two lines of a speech, then the next speech. After the last
 * speech the map state returns, and the 5 key opens the dialog again with the same person still
 * targeted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TalkTest {
   @Test
   void besideAPersonFireOpensTheDialogTwoLinesAPressOneSpeechAfterAnother() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toVillage();
      // the aunt (dialog 15) stands at (14, 11)
      driver.walkTo(14, 10);
      driver.waitFor("the aunt beside the player", () -> game.player.target != null && game.player.target.nearPlayer);
      Monster aunt = game.player.target;
      assertEquals(32, aunt.id);
      driver.press(GameDriver.FIRE);
      assertEquals(8, game.screenState);
      String[][] speeches = game.textLines;
      assertTrue(speeches.length > 1, "more than one speech");
      // The == checks that textLines is one of the aunt's own arrays, not a copy of it.
      assertTrue(speeches == aunt.dialogLines[0] || speeches == aunt.dialogLines[1]);
      for (int speech = 0; speech < speeches.length; speech++) {
         // Lines go two a press, so dialogLineOffset runs 0, 2, 4 within each speech, and
         // dialogPage names the speech.
         for (int line = 0; line < speeches[speech].length; line += 2) {
            assertEquals(speech, game.dialogPage);
            assertEquals(line, game.dialogLineOffset);
            driver.press(GameDriver.FIRE);
         }
      }
      assertEquals(7, game.screenState);
      driver.press(GameDriver.KEY_5);
      assertEquals(8, game.screenState, "'5' talks too");
      assertSame(aunt, game.player.target);
   }
}
