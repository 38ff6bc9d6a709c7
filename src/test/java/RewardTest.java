/*
 * Checks what a kill pays: experience and a level, kill counts, a picked-up drop paid only once,
 * the hero's death leading to game over, the bag's cap and the combo timer. fieldEnemy and
 * dyingEnemy set up the field scene's first enemy 30 pixels in front of the hero. dyingEnemy also
 * swaps in its own random lookup, which every test using it must put back from lookup.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RewardTest extends GameTestBase {
   /**
    * The random lookup that dyingEnemy replaces, kept so that the test can restore it.
    */
   static byte[] lookup;

   // a new game moved to the field, with its first enemy standing in front of the hero
   static Actor fieldEnemy() {
      newGameIn(1);
      Actor.hero.posX = 200;
      Actor enemy = Game.actors[1];
      // The home point is set too, so the enemy belongs at its new spot.
      enemy.posX = enemy.homeX = (short)(Actor.hero.posX + 30);
      enemy.groundY = enemy.posY = enemy.homeGroundY = (short)Actor.hero.groundY;
      return enemy;
   }

   // the field enemy at one HP, dropping a herb on every roll until the lookup is given back
   static Actor dyingEnemy() {
      lookup = Actor.randomLookup;
      Actor.randomLookup = new byte[100];
      Actor enemy = fieldEnemy();
      // Eight equal entries, for every roll this enemy makes.
      enemy.rateTable = new short[]{1, 1, 1, 1, 1, 1, 1, 1};
      enemy.hp = 1;
      return enemy;
   }

   @Test
   public void killGivesExperienceAndALevel() {
      Actor enemy = fieldEnemy();
      Actor hero = Actor.hero;
      int maxHp = hero.maxHp;
      // From 50, one kill lifts the hero to level 2; the 47 to 53 window checked below allows for
      // a varying reward.
      Game.exp = 50;
      enemy.hp = 1;
      press(Canvas.KEY_NUM5);
      ticks(60);
      // 8 is the field wolf's type, so its kill count reaches 1.
      assertTrue(enemy.hasFlag(64));
      assertEquals(1, Game.killCounts[8]);
      assertEquals(2, hero.level);
      assertTrue(Game.exp >= 47 && Game.exp <= 53);
      assertTrue(hero.maxHp > maxHp);
      // 400 is the experience needed after reaching level 2.
      assertEquals(400, Game.expToNext);
   }

   @Test
   public void killDropsWhatTheHeroPicksUp() {
      dyingEnemy();
      int herbs = Game.itemCount(1);
      press(Canvas.KEY_NUM5);
      ticks(50);
      Actor.randomLookup = lookup;
      Actor drop = null;
      for (int i = 0; i < Game.actorCount; ++i) {
         // The last actor of type 4, the pickup sprite, is the drop.
         drop = Game.actors[i].typeId == 4 ? Game.actors[i] : drop;
      }

      assertEquals(1, drop.hp);
      // The herb count is unchanged until the hero stands on the drop.
      assertEquals(herbs, Game.itemCount(1));
      Actor.hero.posX = drop.posX;
      ticks(2);
      assertEquals(herbs + 1, Game.itemCount(1));
      // The picked-up drop carries the same flag 64 as the killed enemy.
      assertTrue(drop.hasFlag(64));
   }

   @Test
   public void aDyingEnemyStruckAgainPaysOnce() {
      Actor enemy = dyingEnemy();
      Game.exp = 50;
      press(Canvas.KEY_NUM5);
      // Up to 200 ticks, the hero is kept 30 pixels behind the enemy and strikes again each time
      // the enemy is in state 8, until flag 64 is set.
      for (int i = 0; i < 200 && !enemy.hasFlag(64); ++i) {
         Actor.hero.posX = enemy.posX - 30;
         Actor.hero.groundY = Actor.hero.posY = enemy.groundY;
         if (enemy.state == 8) {
            press(Canvas.KEY_NUM5);
         }

         ticks(1);
      }

      Actor.randomLookup = lookup;
      int drops = 0;
      for (int i = 0; i < Game.actorCount; ++i) {
         drops += Game.actors[i].typeId == 4 ? 1 : 0;
      }

      // One drop, one kill and level 2 show that repeated hits on the dying enemy paid once.
      assertEquals(1, drops);
      assertEquals(1, Game.killCounts[8]);
      assertEquals(2, Actor.hero.level);
   }

   @Test
   public void heroDeathReachesGameOverAndAKeyTheTitle() {
      Actor enemy = fieldEnemy();
      Actor.hero.hp = 1;
      // The enemy is held in front of the hero until the hero's HP reaches 0, for at most 600
      // ticks.
      for (int i = 0; i < 600 && Actor.hero.hp > 0; ++i) {
         enemy.posX = Actor.hero.posX + 30;
         enemy.groundY = enemy.posY = Actor.hero.groundY;
         ticks(1);
      }

      for (int i = 0; i < 100 && !Game.gameOver; ++i) {
         ticks(1);
      }

      ticks(12);
      // Screen 21 follows game over, and the fire key returns to the title, screen 0.
      assertEquals(21, game.screen);
      press(Canvas.KEY_NUM5);
      ticks(12);
      assertEquals(0, game.screen);
   }

   @Test
   public void bagHoldsNinetyNineAtMost() {
      newGame();
      assertTrue(Game.addItem(1, 99, false));
      // 99 is the bag's limit, so one herb more is refused and the count stays at 99.
      assertFalse(Game.addItem(1, 1, false));
      assertEquals(99, Game.itemCount(1));
      int gold = Game.gold;
      assertTrue(Game.addItem(44, 3, false));
      // Item 44 has kind 4 and value 10, so three coins add 30 gold instead of filling a slot.
      assertEquals(gold + 3 * Game.items[44].value, Game.gold);
   }

   @Test
   public void comboDropsFortyTicksAfterTheLastHit() {
      newGame();
      Game.comboCount = 5;
      Game.comboTimer = 0;
      // Forty HUD updates keep the combo; the forty-first clears it.
      for (int i = 0; i < 40; ++i) {
         Game.updateHud();
      }

      assertEquals(5, Game.comboCount);
      Game.updateHud();
      assertEquals(0, Game.comboCount);
   }
}
