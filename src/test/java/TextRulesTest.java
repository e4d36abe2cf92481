/*
 * Calls the two text helpers directly on a single GameScreen that both tests share. It is started
 * once before all the tests because no frames are needed. wrapText breaks at '/' and cuts any
 * longer part at the width. parseDialog splits pages at '@' and speeches at '$', then wraps each
 * speech.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The text rules that dialogs, help and item descriptions rest on. */
class TextRulesTest {
   static GameScreen game;

   @BeforeAll
   static void start() {
      game = GameDriver.start().game;
   }

   @Test
   void wrapTextBreaksAtSlashesAndCutsLongPartsAtTheWidth() {
      assertArrayEquals(new String[]{"ab", "cd"}, game.wrapText("/ab/cd/", 12), "one leading and one trailing '/' dropped");
      // Eleven letters at width 5 give 5, 5 and 1.
      assertArrayEquals(new String[]{"abcde", "fghij", "k"}, game.wrapText("abcdefghijk", 5));
      assertArrayEquals(new String[]{"abcde", "fghij"}, game.wrapText("abcdefghij", 5), "no empty last line");
      // An inner "//" keeps its empty line, unlike a leading or trailing slash.
      assertArrayEquals(new String[]{"ab", "", "cd"}, game.wrapText("ab//cd", 5));
   }

   @Test
   void parseDialogSplitsPagesAndSpeechesWithoutEmptyOnes() {
      String[][][] pages = game.parseDialog("Aone$Btwo@Cthree", 12);
      assertEquals(2, pages.length);
      assertArrayEquals(new String[][]{{"Aone"}, {"Btwo"}}, pages[0]);
      assertArrayEquals(new String[][]{{"Cthree"}}, pages[1]);
      pages = game.parseDialog("@$Fgo@$Fwin", 12);
      assertEquals(2, pages.length, "a leading '@' makes no empty page");
      assertArrayEquals(new String[][]{{"Fgo"}}, pages[0], "a page's leading '$' makes no empty speech");
      assertArrayEquals(new String[][]{{"Fwin"}}, pages[1]);
      // "Aabcd" is five characters with the A, so only "efg" goes to the second line.
      assertArrayEquals(new String[][]{{"Aabcd", "efg"}}, game.parseDialog("Aabcdefg", 5)[0], "the speaker letter counts in the width");
   }
}
