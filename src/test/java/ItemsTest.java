/*
 * Checks the hero's equipment sums, the potion slots, the star-key potion, skills learned in the
 * panel and run from a hotkey, item hotkeys and a look-changing outfit. Each test starts from a
 * new game in the shared headless game and steers the panel with key presses: -6 opens it, -2
 * steps down, -4 turns the page, 5 learns, a digit assigns and -7 closes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemsTest extends GameTestBase {
   @Test
   public void newHeroWearsItsEquipmentWithPotionsInTheirSlots() {
      newGame();
      // sword, clothes, cap and charm summed
      assertArrayEquals(new int[]{10, 5, 30, 20, 10, 10}, Game.equipBonuses());
      // Attack is the sword's 10 alone, and the hp figure 30 is the clothes' 20 plus the cap's 10.
      assertEquals(Game.baseAttack + 10, Game.heroAttack);
      assertEquals(Game.baseHp + 30, Actor.hero.maxHp);
      // Items 34 and 36 are the kind 0 and kind 1 potions of the item table.
      assertArrayEquals(new int[]{34, 36}, Game.potionSlots);
   }

   @Test
   public void starDrinksTheHpPotionOnlyWhenHurt() {
      newGame();
      // At full HP the drink fails with a caption and the count stays at 10.
      press(Canvas.KEY_STAR);
      assertEquals("使用药水失败", dialog().title);
      assertEquals(10, Game.itemCount(34));
      ticks(25);
      assertNull(dialog());
      Actor.hero.hp = 10;
      press(Canvas.KEY_STAR);
      assertEquals(9, Game.itemCount(34));
      // 10 HP plus the potion's value of 100 gives 110.
      assertEquals(110, Actor.hero.hp);
   }

   @Test
   public void skillLearnedInThePanelRunsFromItsHotkey() {
      RewardTest.fieldEnemy();
      Actor enemy = Game.actors[1];
      press(-6);
      press(-4);
      press(Canvas.KEY_NUM5);
      press(Canvas.KEY_NUM0);
      press(-7);
      assertEquals(1, Game.skills[0].level);
      assertEquals(0, Game.skillPoints);
      int mp = Actor.hero.mp;
      int hp = enemy.hp;
      press(Canvas.KEY_NUM0);
      ticks(1);
      // 17 is the hero state that skill 0 names in the skill table.
      assertEquals(17, Actor.hero.state);
      assertEquals(mp - Game.skills[0].mpCost, Actor.hero.mp);
      ticks(8);
      int damage = Game.skills[0].damage();
      assertTrue(hp > enemy.hp);
      // The skill may hit several times, so the HP lost must be a whole multiple of one hit.
      assertEquals(0, (hp - enemy.hp) % damage);
   }

   @Test
   public void itemOnHotkeyOneIsUsed() {
      newGame();
      press(-6);
      // Six steps down select the item that key 1 then takes on as its hotkey.
      for (int i = 0; i < 6; ++i) {
         press(-2);
      }

      press(Canvas.KEY_NUM1);
      press(-7);
      Actor.hero.mp = 0;
      press(Canvas.KEY_NUM1);
      assertEquals(4, Game.itemCount(36));
      assertEquals(Game.items[36].value, Actor.hero.mp);
   }

   @Test
   public void lookEquipmentChangesTheHeroLook() {
      newGame();
      Game.applyEquipment(Game.equipment[5]);
      assertEquals(37, Game.playerTypeId);
      assertEquals(Game.sprites[37].imageIds[0], Actor.hero.frameIds[0]);
      // The outfit's 60 HP replaces the clothes' 20, so 60 plus the cap's 10 gives 70.
      assertEquals(Game.baseHp + 70, Actor.hero.maxHp);
   }

   @Test
   public void skillsNeedMpAndKeepToTheLevelCap() {
      newGame();
      Game.skillPoints = 3;
      Game.instance().panel.open(1, null);
      press(Canvas.KEY_NUM5);
      // The second press changes nothing: the level stays at 1 and the points at 2.
      press(Canvas.KEY_NUM5);
      assertEquals(1, Game.skills[0].level);
      assertEquals(2, Game.skillPoints);
      press(-7);
      Game.assignHotkey(2048, Game.skills[0]);
      Actor.hero.mp = 5;
      press(Canvas.KEY_NUM0);
      ticks(1);
      // With 5 MP, below the skill's cost, nothing is spent and the hero stays in state 0.
      assertEquals(5, Actor.hero.mp);
      assertEquals(0, Actor.hero.state);
   }
}
