import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode and plays it with key presses on the real
 * GameScreen, as a player would. The game thread runs a frame every 100 ms, so every wait is for a
 * state, with a time-out.
 */
class GameDriver {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static final int KEY_1 = 49, KEY_5 = 53, POUND = 35;
   GameScreen game;

   static GameDriver start() {
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MainMIDlet"});
      GameDriver driver = new GameDriver();
      driver.game = current();
      return driver;
   }

   /** The GameScreen that the running MIDlet shows. */
   static GameScreen current() {
      waitFor("the game screen", () -> {
         MIDlet midlet = MIDletBridge.getCurrentMIDlet();
         return midlet instanceof MainMIDlet && Display.getDisplay(midlet).getCurrent() instanceof GameScreen;
      }, 10000);
      return (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }

   static void waitFor(String what, BooleanSupplier condition, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         sleep(5);
      }
   }

   void waitFor(String what, BooleanSupplier condition) {
      waitFor(what, condition, 30000);
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits for n frames of the game loop (a second at most each, as a paused game counts none). */
   void frames(int n) {
      for (int k = 0; k < n; k++) {
         int tick = game.animTick;
         long end = System.currentTimeMillis() + 1000;
         while (game.animTick == tick && System.currentTimeMillis() < end) {
            sleep(2);
         }
      }
   }

   /** Whether the game loop has handled the pending key (the private flag that stops repeats). */
   boolean keyHandled() {
      try {
         Field field = GameScreen.class.getDeclaredField("keyHandled");
         field.setAccessible(true);
         return field.getBoolean(game);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Presses a key, keeps it down for the given number of frames after the game handled it, and lets go. */
   void hold(int key, int frames) {
      waitFor("the end of a transition", () -> !game.transitionBusy);
      game.keyPressed(key);
      waitFor("the key's handling", this::keyHandled, 3000);
      frames(frames);
      game.keyReleased(key);
      waitFor("the release", () -> !game.keyPending, 3000);
   }

   void press(int key) {
      hold(key, 0);
   }

   void press(int key, int times) {
      for (int k = 0; k < times; k++) {
         press(key);
      }
   }

   /** From the start to the title menu, with the cursor on entry 0. */
   void toTitle() {
      waitFor("the intro's end", () -> game.introPhase4 && game.introTicks > 13);
      press(KEY_5);
      waitFor("the title menu", () -> game.menuReady);
   }

   /** Moves the title or pause menu cursor to an entry and takes it. */
   void choose(int entry) {
      while (game.menuCursor != entry) {
         press(RIGHT);
      }
      press(FIRE);
   }

   boolean onMap() {
      return game.screenState == 7 && game.mapVisible && !game.storyMode && !game.scriptRunning && !game.transitionBusy;
   }

   /** Confirms story text, chapter cards and dialogs, and waits out scripts, until the condition holds. */
   void playUntil(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 120000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out playing until " + what);
         }
         boolean reading = game.screenState == 8 || game.screenState == 7 && (game.storyMode || !game.mapVisible);
         if (reading && !game.transitionBusy && game.wipeStep == 0) {
            press(FIRE);
         } else {
            frames(1);
         }
      }
   }

   /** A new game from the title, played through the study's events to the village. */
   void toVillage() {
      toTitle();
      choose(0);
      playUntil("the village", () -> game.currentMap == 2 && onMap());
   }

   int tileX() {
      return game.player.x / 16;
   }

   int tileY() {
      return game.player.y / 16;
   }

   /** Walks one tile a press: along x first, then y, to the tile. */
   void walkTo(int x, int y) {
      while (tileX() != x) {
         int before = tileX();
         press(tileX() < x ? RIGHT : LEFT);
         waitFor("a step", () -> !game.player.moving);
         if (tileX() == before) {
            fail("blocked at " + tileX() + "," + tileY() + " on the way to " + x + "," + y);
         }
      }
      while (tileY() != y) {
         int before = tileY();
         press(tileY() < y ? DOWN : UP);
         waitFor("a step", () -> !game.player.moving);
         if (tileY() == before) {
            fail("blocked at " + tileX() + "," + tileY() + " on the way to " + x + "," + y);
         }
      }
   }
}
