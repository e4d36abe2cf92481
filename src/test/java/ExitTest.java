/*
 * Raises the volume to full, takes the exit entry, and waits for MicroEmulator to drop the MIDlet.
 * It then starts the MIDlet again in the same emulator, whose in-memory record store survives the
 * restart, and checks that the new game screen reads the stored volume back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

class ExitTest {
   @Test
   void exitStoresTheVolumeEndsTheLoopAndTheNextStartReadsItBack() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toTitle();
      driver.choose(2);
      // Holding RIGHT in the volume entry raises the volume frame by frame until it reaches 100.
      driver.keyDown(GameDriver.RIGHT);
      driver.waitFor("full volume", () -> (Integer) driver.field("volume") == 100);
      driver.keyUp(GameDriver.RIGHT);
      driver.press(GameDriver.FIRE);
      driver.select(5);
      // the loop ends on this press and takes no release
      driver.keyDown(GameDriver.FIRE);
      // Screen state 12 is the exit, reached on the key press itself.
      assertEquals(12, game.screenState);
      driver.waitFor("the MIDlet's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet), 10000);
      assertFalse((Boolean) driver.field("running"));
      // start it again from MicroEmulator's launcher, in the same emulator and record stores
      ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      driver.game = GameDriver.current();
      assertNotSame(game, driver.game);
      driver.toTitle();
      assertEquals(100, driver.field("volume"));
   }
}
