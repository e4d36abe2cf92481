/*
 * Adds items 19 and 8 and sets life to 2, then opens the status screen, state 10, with the right
 * soft key. Its three panels wrap both ways. On panel 1, fire opens an item menu whose second
 * entry cancels. Using items equips weapon 27 and armour 33, then swaps in weapon 19. Item 8
 * heals. Panel 2 shows the quest hints.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StatusPanelTest {
   @Test
   void panelsUseEquipSwapHealAndHints() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toVillage();
      game.addItem(19, false);
      game.addItem(8, false);
      game.player.life = 2;
      driver.press(GameDriver.SOFT_RIGHT);
      assertEquals(10, game.screenState);
      assertEquals(0, game.panelIndex);
      driver.press(GameDriver.LEFT);
      assertEquals(2, game.panelIndex, "the panels wrap");
      // Two rights from panel 2 go 2 to 0 to 1.
      driver.press(GameDriver.RIGHT, 2);
      assertEquals(1, game.panelIndex);
      assertArrayEquals(new int[]{27, 33, 19, 8}, game.bagItems);
      driver.press(GameDriver.FIRE);
      assertTrue(game.itemMenuOpen);
      driver.press(GameDriver.DOWN);
      driver.press(GameDriver.FIRE);
      assertArrayEquals(new int[]{27, 33, 19, 8}, game.bagItems, "cancel uses nothing");
      // Fire twice opens the menu and takes its first entry, which equips the bag's first item,
      // 27.
      driver.press(GameDriver.FIRE, 2);
      assertEquals(27, game.weaponId);
      driver.press(GameDriver.FIRE, 2);
      assertEquals(33, game.armorId);
      assertArrayEquals(new int[]{19, 8}, game.bagItems);
      driver.press(GameDriver.FIRE, 2);
      assertEquals(19, game.weaponId, "a second weapon swaps with the first");
      // Weapon 27 returns to the front of the bag where 19 was.
      assertArrayEquals(new int[]{27, 8}, game.bagItems);
      // Down moves to item 8, now at index 1.
      driver.press(GameDriver.DOWN);
      driver.press(GameDriver.FIRE, 2);
      // Life goes from 2 up to 10 and no higher, which is the cap for a level 1 player.
      assertEquals(10, game.player.life, "healing stops at level x 10");
      assertEquals(15, game.player.mp);
      assertArrayEquals(new int[]{27}, game.bagItems);
      driver.press(GameDriver.RIGHT);
      assertEquals(2, game.panelIndex);
      assertEquals(0, game.questState[1][0], "the hints show open quest 0");
      driver.press(GameDriver.SOFT_RIGHT);
      driver.waitFor("the map", driver::onMap);
   }
}
