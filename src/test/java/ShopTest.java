/*
 * Enters the store, map 5, and opens the storekeeper's shop from across the counter. Each purchase
 * or sale goes through the menu helper. A type 1 item is refused, and item 13 costs twice its
 * price. Item 33 is refused when coins fall short, then sold at its price. Cancel leaves coins and
 * bag alone and closes the menu.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ShopTest {
   /**
    * Fire opens the action menu on the selected item, down moves the cursor action times (0 buy, 1
    * sell, 2 cancel) and fire picks. The cursor is expected to start on buy each time.
    */
   void menu(GameDriver driver, int action) {
      driver.press(GameDriver.FIRE);
      driver.press(GameDriver.DOWN, action);
      driver.press(GameDriver.FIRE);
   }

   @Test
   void buyAtTwiceThePriceSellAtThePriceRefusalsCancelAndClose() {
      GameDriver driver = GameDriver.start();
      GameScreen game = driver.game;
      driver.toVillage();
      driver.takeDoor(11, 5, GameDriver.UP, 5);
      // the storekeeper (id 21) is talked to from two rows below, across the counter
      driver.walkTo(7, 5);
      driver.press(GameDriver.FIRE);
      driver.waitFor("the open shop", () -> game.screenState == 11 && game.panelY == 188);
      assertArrayEquals(new int[]{2, 13, 14, 15, 29, 33, 21}, game.shopItems);
      menu(driver, 0);
      assertEquals(100, game.coins, "a type 1 item is not sold");
      assertArrayEquals(new int[]{27, 33}, game.bagItems);
      driver.press(GameDriver.DOWN);
      menu(driver, 0);
      // 2 x 13 = 26, so 100 coins become 74.
      assertEquals(100 - 26, game.coins, "item 13 costs twice its price of 13");
      assertArrayEquals(new int[]{27, 33, 13}, game.bagItems);
      // Four downs from index 1 reach index 5 of the shop list, which holds item 33.
      driver.press(GameDriver.DOWN, 4);
      assertEquals(33, game.shopItems[game.shopSelected]);
      menu(driver, 0);
      // At twice its selling price of 500, item 33 would cost 1000 coins against 74.
      assertEquals(74, game.coins, "1000 coins are not there");
      menu(driver, 1);
      assertEquals(74 + 500, game.coins, "selling pays the price");
      // The sale removes item 33 from the bag, and the remaining items keep their order.
      assertArrayEquals(new int[]{27, 13}, game.bagItems);
      menu(driver, 2);
      assertEquals(574, game.coins);
      assertArrayEquals(new int[]{27, 13}, game.bagItems);
      assertFalse(game.shopMenuOpen);
      driver.press(GameDriver.SOFT_RIGHT);
      driver.waitFor("the map", driver::onMap);
   }
}
