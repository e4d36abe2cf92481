/*
 * Checks the bag rules directly through useItem and addItem on one village game, with the bag and
 * bars reset before each test. In useItem, action 0 uses the item, action 1 sells it, and action 2
 * hands it over. In addItem, the flag tells a purchase from loot.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The bag, coin and equipment rules under shops, the status panel, quests and loot. */
class ItemRulesTest {
   /**
    * Shared by every test; newBag puts back the same bag, coins, equipment and bars before each
    * one.
    */
   static GameScreen game;

   @BeforeAll
   static void toTheVillage() {
      GameDriver driver = GameDriver.start();
      driver.toVillage();
      game = driver.game;
   }

   @BeforeEach
   void newBag() {
      game.bagItems = new int[]{0, 2, 8, 18};
      game.coins = 100;
      game.weaponId = -1;
      game.armorId = -1;
      game.player.life = 3;
      game.player.mp = 4;
   }

   @Test
   void itemsOfTypeZeroAndOneAreNotUsedAndTypeZeroIsNotSold() {
      // Items 0 and 2 (at indices 0 and 1) cannot be used, and item 0 cannot be sold.
      game.useItem(0, 0);
      game.useItem(1, 0);
      game.useItem(0, 1);
      assertArrayEquals(new int[]{0, 2, 8, 18}, game.bagItems);
      assertEquals(100, game.coins);
      game.useItem(1, 1);
      assertEquals(113, game.coins, "the cocoon sells for its price, 13");
      assertArrayEquals(new int[]{0, 8, 18}, game.bagItems);
   }

   @Test
   void healingIsCappedAtTheLevelsLifeAndInnerPower() {
      // Item 18 fills both bars, capped at the level 1 maxima of 10 and 15, and leaves the bag.
      game.useItem(3, 0);
      assertEquals(10, game.player.life);
      assertEquals(15, game.player.mp);
      game.player.life = 3;
      // Item 8 heals life only, again capped at 10.
      game.useItem(2, 0);
      assertEquals(10, game.player.life);
      assertArrayEquals(new int[]{0, 2}, game.bagItems);
   }

   @Test
   void indicesOutsideTheBagDoNothingAndTheLastItemLeavesNoBag() {
      // Indices -1 and 4 fall outside the four-item bag and change nothing.
      game.useItem(-1, 1);
      game.useItem(4, 1);
      assertArrayEquals(new int[]{0, 2, 8, 18}, game.bagItems);
      assertEquals(-1, game.indexOfItem(27));
      game.bagItems = new int[]{8};
      game.useItem(game.indexOfItem(8), 2);
      assertNull(game.bagItems, "an empty bag is null");
      assertEquals(100, game.coins, "handing an item over pays nothing");
      assertEquals(-1, game.indexOfItem(8));
      // Using an item from the null bag must not throw.
      game.useItem(0, 0);
   }

   @Test
   void equippingArmourOverArmourSwapsItIntoTheSameSlot() {
      // The armour being worn goes back into the bag at the index of the piece that replaces it.
      game.bagItems = new int[]{29, 8, 30};
      game.useItem(0, 0);
      assertEquals(29, game.armorId);
      assertArrayEquals(new int[]{8, 30}, game.bagItems);
      game.useItem(1, 0);
      assertEquals(30, game.armorId);
      assertArrayEquals(new int[]{8, 29}, game.bagItems);
   }

   @Test
   void buyingCostsTwiceThePriceAndNeedsTheCoinsAndABuyableType() {
      // Item 2 is of a type that cannot be bought, so both coins and bag stay the same.
      game.addItem(2, true);
      assertEquals(100, game.coins);
      assertArrayEquals(new int[]{0, 2, 8, 18}, game.bagItems);
      game.addItem(10, true);
      assertEquals(0, game.coins, "exactly twice 50");
      // With 0 coins the purchase is refused, so the bag does not change.
      game.addItem(8, true);
      assertEquals(0, game.coins);
      assertArrayEquals(new int[]{0, 2, 8, 18, 10}, game.bagItems);
      game.bagItems = null;
      game.addItem(2, false);
      assertArrayEquals(new int[]{2}, game.bagItems, "loot of any type starts a new bag");
   }
}
