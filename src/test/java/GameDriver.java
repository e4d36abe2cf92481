import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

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
   /** The thread of the game loop, GameScreen.run. */
   Thread loop;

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

   /**
    * Waits for n frames of the game loop and for the loop's sleep after the last (a second at most
    * each, as a paused game counts none).
    */
   void frames(int n) {
      for (int k = 0; k < n; k++) {
         int tick = game.animTick;
         long end = System.currentTimeMillis() + 1000;
         while ((game.animTick == tick || !between()) && System.currentTimeMillis() < end) {
            sleep(2);
         }
      }
   }

   /** Whether the game loop sleeps between two frames, the last one's work and paint done. */
   boolean between() {
      if (loop == null || !loop.isAlive()) {
         for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement call : thread.getValue()) {
               loop = call.getClassName().equals("GameScreen") && call.getMethodName().equals("run") ? thread.getKey() : loop;
            }
         }
      }
      StackTraceElement[] stack = loop == null ? new StackTraceElement[0] : loop.getStackTrace();
      return stack.length > 1 && stack[0].getMethodName().equals("sleep") && stack[1].getClassName().equals("GameScreen");
   }

   /** {animTick, figure}: a figure of the game read between two frames, with the frame it follows. */
   int[] settled(IntSupplier figure) {
      long end = System.currentTimeMillis() + 3000;
      while (System.currentTimeMillis() < end) {
         int tick = game.animTick;
         if (between()) {
            int value = figure.getAsInt();
            if (between() && game.animTick == tick) {
               return new int[]{tick, value};
            }
         }
         sleep(1);
      }
      throw new AssertionError("the game loop never slept between frames");
   }

   /** A private field of the game, such as the flag that stops a held key from repeating. */
   Object field(String name) {
      try {
         Field field = GameScreen.class.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(game);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   boolean keyHandled() {
      return (Boolean) field("keyHandled");
   }

   /** Presses the key so that the game handles it on a frame whose animTick has the given parity. */
   void pressOnParity(int key, int parity) {
      waitFor("the end of a transition", () -> !game.transitionBusy);
      // animTick rises after the key is handled, so a press right after an odd tick is handled on it
      waitFor("a tick of that parity", () -> game.animTick % 2 != parity);
      waitFor("a tick of that parity", () -> game.animTick % 2 == parity);
      game.keyPressed(key);
      waitFor("the key's handling", this::keyHandled, 3000);
      game.keyReleased(key);
      waitFor("the release", () -> !game.keyPending, 3000);
   }

   /** Presses a key and waits until the game has handled it; the key stays down. */
   void keyDown(int key) {
      waitFor("the end of a transition", () -> !game.transitionBusy);
      game.keyPressed(key);
      waitFor("the key's handling", this::keyHandled, 3000);
   }

   void keyUp(int key) {
      game.keyReleased(key);
      waitFor("the release", () -> !game.keyPending, 3000);
   }

   /** Presses a key, keeps it down for the given number of frames after the game handled it, and lets go. */
   void hold(int key, int frames) {
      keyDown(key);
      frames(frames);
      keyUp(key);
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

   /** Moves the title or pause menu cursor to an entry. */
   void select(int entry) {
      while (game.menuCursor != entry) {
         press(RIGHT);
      }
   }

   /** Moves the title or pause menu cursor to an entry and takes it. */
   void choose(int entry) {
      select(entry);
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
      // event 3 fires on the first frame in the village, and its dialog ends the script
      playUntil("the village", () -> game.currentMap == 2 && game.eventTable[3][5] == 1 && onMap());
   }

   int tileX() {
      return game.player.x / 16;
   }

   int tileY() {
      return game.player.y / 16;
   }

   /**
    * Walks one tile a press to the tile, around walls and people, over no door or event tile on
    * the way. Stops early if the map changes or a battle starts.
    */
   void walkTo(int x, int y) {
      int map = game.currentMap;
      long end = System.currentTimeMillis() + 60000;
      while ((tileX() != x || tileY() != y) && game.currentMap == map && game.screenState == 7) {
         if (System.currentTimeMillis() > end) {
            fail("no way from " + tileX() + "," + tileY() + " to " + x + "," + y);
         }
         int key = firstStep(x, y);
         if (key == 0) {
            // a walker beside the player stands still: step aside so that it walks on
            key = firstStep(-1, -1);
         }
         if (key == 0) {
            frames(5);
         } else {
            press(key);
            waitFor("a step from " + where(), () -> !game.player.moving || game.screenState != 7);
         }
      }
   }

   String where() {
      return tileX() + "," + tileY() + " on map " + game.currentMap + " in state " + game.screenState + ", event "
            + game.currentEvent + (game.mapVisible ? "" : ", card") + (game.scriptRunning ? ", script" : "");
   }

   /**
    * The key for the first step of a shortest free way to the tile, or 0 if there is none now; for
    * the tile (-1, -1), the key for any free step.
    */
   int firstStep(int x, int y) {
      byte[][] grid = game.walkGrid;
      int rows = grid.length, cols = grid[0].length;
      boolean[][] closed = new boolean[rows][cols];
      for (byte[] door : game.doors) {
         for (int k = 0; door[0] == game.currentMap && k < door[4]; k++) {
            closed[door[2] + (door[3] == 0 ? k : 0)][door[1] + (door[3] == 1 ? k : 0)] = true;
         }
      }
      for (int[] event : game.eventTable) {
         if (event[0] == game.currentMap && event[1] >= 0 && event[5] == 0) {
            closed[event[2]][event[1]] = true;
         }
      }
      if (x >= 0) {
         closed[y][x] = false;
      }
      int[] dx = {0, 0, -1, 1}, dy = {-1, 1, 0, 0}, keys = {UP, DOWN, LEFT, RIGHT};
      int[][] first = new int[rows][cols];
      java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<>();
      queue.add(new int[]{tileX(), tileY()});
      first[tileY()][tileX()] = -100;
      while (!queue.isEmpty()) {
         int[] at = queue.poll();
         if (at[0] == x && at[1] == y || x < 0 && first[at[1]][at[0]] != -100) {
            return first[at[1]][at[0]];
         }
         for (int d = 0; d < 4; d++) {
            int nx = at[0] + dx[d], ny = at[1] + dy[d];
            if (nx >= 0 && ny >= 0 && nx < cols && ny < rows && first[ny][nx] == 0 && grid[ny][nx] == 0 && !closed[ny][nx]) {
               first[ny][nx] = first[at[1]][at[0]] == -100 ? keys[d] : first[at[1]][at[0]];
               queue.add(new int[]{nx, ny});
            }
         }
      }
      return 0;
   }

   /** Steps onto a door's tile with the key that faces its way, and waits for the next map. */
   void takeDoor(int x, int y, int key, int nextMap) {
      int map = game.currentMap;
      walkTo(x, y);
      frames(1);
      if (game.currentMap == map && game.wipeStep == 0) {
         press(key);
      }
      waitFor("map " + nextMap, () -> game.currentMap == nextMap && onMap());
   }

   /** A new game played to the village, then into the forest. */
   void toForest() {
      toVillage();
      enterForest();
   }

   /** From the village: both quests marked done, then through the door to the forest. */
   void enterForest() {
      game.questState = new int[][]{{0, 1}, {1, 1}};
      walkTo(5, 18);
      takeDoor(5, 19, DOWN, 3);
   }
}
