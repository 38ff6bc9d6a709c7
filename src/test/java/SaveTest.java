/*
 * Checks scene changes through exits, saving and continuing, the boss's defeat leading to the
 * ending, and the iso projection. The town exit at index 15 leads to the field, and the field's
 * actor 3 leads to the arena, both in area 1. That is why only the first change resets the best
 * combo.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest extends GameTestBase {
   @Test
   public void exitsKeepTheHeroAndResetTheBestComboOnlyOnAnAreaChange() {
      newGame();
      Actor.hero.hp = 100;
      Game.gold = 777;
      Game.maxCombo = 5;
      visit(15);
      // The game is busy while the scene change runs, and 12 ticks complete it.
      assertTrue(game.busy);
      ticks(12);
      assertEquals(1, Game.currentScene);
      assertEquals(1, Game.currentArea);
      assertEquals(100, Actor.hero.hp);
      assertEquals(777, Game.gold);
      assertEquals(0, Game.maxCombo);
      // 100 is the arrival x that the town exit's script gives.
      assertEquals(100, Actor.hero.posX);
      Game.maxCombo = 5;
      visit(3);
      ticks(12);
      assertEquals(2, Game.currentScene);
      // Field to arena stays in area 1, so the best combo is kept.
      assertEquals(5, Game.maxCombo);
      assertEquals(100, Actor.hero.hp);
   }

   @Test
   public void savedGameContinuesWhereAndAsItWas() {
      newGame();
      Game.gold = 321;
      Game.addItem(1, 3, false);
      visit(14);
      int x = Actor.hero.posX;
      int y = Actor.hero.groundY;
      // The fire key at the crystal, actor 14, saves the game.
      press(Canvas.KEY_NUM5);
      Game.gold = 0;
      Game.removeItem(1, 3);
      Game.returnToTitle();
      ticks(10);
      // One step down on the title selects continue, which loads the save into the play screen,
      // 10.
      press(-2);
      press(Canvas.KEY_NUM5);
      ticks(12);
      assertEquals(10, game.screen);
      assertEquals(0, Game.currentScene);
      assertEquals(x, Actor.hero.posX);
      assertEquals(y, Actor.hero.groundY);
      assertEquals(321, Game.gold);
      assertEquals(3, Game.itemCount(1));
      // The sword's 10 attack is applied again after loading.
      assertEquals(Game.baseAttack + 10, Game.heroAttack);
   }

   @Test
   public void bossDefeatLeadsToTheEnding() {
      newGameIn(2);
      assertTrue(Game.isoMode);
      Actor boss = Game.actors[3];
      // The arena's fourth actor, type 35, is its only boss.
      assertSame(boss, Game.bossList.get(0));
      boss.hp = 1;
      boss.posX = boss.homeX = (short)(Actor.hero.posX + 30);
      boss.groundY = boss.posY = boss.homeGroundY = (short)Actor.hero.groundY;
      press(Canvas.KEY_NUM5);
      for (int i = 0; i < 200 && game.screen != 4; ++i) {
         ticks(1);
      }

      // Screen 4 is the ending, reached within 200 ticks of the hit.
      assertEquals(4, game.screen);
   }

   @Test
   public void isoCellsAreDiamonds() {
      newGameIn(2);
      // Results pack one cell index above bit 16 and the other below: x 224 with y 1 is cell 0,0,
      // y 17 is 1,1, and x 240 with y 9 moves only the upper index.
      assertEquals(0, Game.project(224, 1));
      assertEquals(1 << 16 | 1, Game.project(224, 17));
      assertEquals(1 << 16, Game.project(240, 9));
      assertEquals(-1, Game.tileAt(10, 10, 4, true, false));
      // 10,10 lies outside the diamond and answers -1; the arena centre at 224,112 is an open
      // cell.
      assertEquals(0, Game.tileAt(224, 112, 4, true, false));
   }
}
