/*
 * Walks through the town's quest giver, merchant, smith, sage and the two paid services in the
 * shared headless game. The hero is moved onto each actor by its index, 8 to 13, and the test
 * answers with the fire key. fire ticks once after the press so that the script can move on to the
 * next dialog.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest extends GameTestBase {
   static final int FIRE = Canvas.KEY_NUM5;

   static void fire() {
      press(FIRE);
      ticks(1);
   }

   @Test
   public void questAcceptedCountsKillsAndPaysWhenHandedIn() {
      newGame();
      Quest quest = Game.quests[0];
      visit(8);
      fire();
      fire();
      fire();
      // Talk, then yes to the confirm, accepts the quest and makes it the active one.
      assertTrue(quest.visible);
      assertSame(quest, Game.activeQuest());
      leave();
      Game.killCounts[8] += 2;
      // Two of the three wolf kills the quest asks for are not enough, and the giver says so.
      assertNull(Game.findQuest(0));
      visit(8);
      assertEquals("野狼还没消灭完呢.", text());
      fire();
      leave();
      Game.killCounts[8] += 1;
      int gold = Game.gold;
      visit(8);
      fire();
      assertTrue(quest.completed);
      fire();
      assertEquals("太感谢了,这是你的报酬!", text());
      // The third kill completes the quest, and handing it in pays its 100 gold.
      assertEquals(gold + quest.gold, Game.gold);
      assertTrue(quest.rewarded);
      assertFalse(quest.visible);
   }

   @Test
   public void buyingAndSellingMoveGoldAndItems() {
      newGame();
      visit(9);
      fire();
      // The merchant's first option opens a buy list whose first value is an item id.
      assertEquals(Dialog.BUY, dialog().kind);
      int id = dialog().values[0];
      press(FIRE);
      assertEquals(1, Game.itemCount(id));
      // A new game starts with 100 gold, and one purchase costs the item's price.
      assertEquals(100 - Game.items[id].price, Game.gold);
      Game.gold = 5;
      press(FIRE);
      // 5 gold is too little; the message shows and the count stays at 1.
      assertEquals("金钱不足", text());
      assertEquals(1, Game.itemCount(id));
      press(FIRE);
      press(-7);
      leave();
      visit(9);
      // The second option opens the sell list, and selling the single item raises the gold.
      press(-2);
      fire();
      assertEquals(Dialog.SELL, dialog().kind);
      id = dialog().values[0];
      press(FIRE);
      assertEquals(0, Game.itemCount(id));
      assertTrue(Game.gold > 5);
   }

   @Test
   public void smithPutsBoughtEquipmentOn() {
      newGame();
      Game.gold = 500;
      visit(10);
      fire();
      for (int i = 0; i < 4; ++i) {
         // Four steps down reach the fifth row, the iron sword at 200.
         press(-2);
      }

      press(FIRE);
      assertEquals(300, Game.gold);
      // 500 - 200 leaves 300, and the sword's 25 attack replaces the wooden sword's 10.
      assertEquals(Game.baseAttack + 25, Game.heroAttack);
   }

   @Test
   public void statusListsTheHeroFigures() {
      newGame();
      visit(13);
      fire();
      assertEquals("状态", dialog().title);
      // The third status line joins attack with base defense plus the equipment's defense sum.
      assertEquals("攻击 " + Game.heroAttack + "  防御 " + (Game.baseDefense + Game.equipBonuses()[1]), dialog().lines[2]);
   }

   @Test
   public void shopAndGateEndInFailureUnlessPaid() {
      newGame();
      visit(11);
      fire();
      press(FIRE);
      press(FIRE);
      assertEquals("购买失败", text());
      // Unpaid, the shop actor's purchase fails, unlocks nothing and ends its script.
      assertFalse(game.isUnlocked(0));
      assertFalse(Game.actors[11].scriptRunning);
      press(FIRE);
      visit(12);
      fire();
      press(FIRE);
      assertEquals("购买失败", text());
      fire();
      assertNull(dialog());
      assertFalse(Game.actors[12].scriptRunning);
      leave();
      // With the payment answered as paid, the gate opens and unlock 7 is set.
      Billing.paid = true;
      visit(12);
      fire();
      press(FIRE);
      Billing.paid = false;
      ticks(1);
      assertEquals("秘境的大门为你打开了!", text());
      assertTrue(game.isUnlocked(7));
   }
}
