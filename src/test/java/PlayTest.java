/*
 * Covers play in the shared headless game: loading a new game, held-key movement against blocked
 * cells, a fire-key hit on a field enemy, and tileAt outside the map. Each test starts with
 * newGame or newGameIn, then moves actors directly and ticks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest extends GameTestBase {
   @Test
   public void newGameLoadsTheSceneWithTheHero() {
      newGame();
      assertEquals(0, Game.currentScene);
      assertNotNull(Actor.hero);
      assertSame(Actor.hero, Game.actors[0]);
      // The new hero starts at full HP.
      assertEquals(Actor.hero.maxHp, Actor.hero.hp);
   }

   @Test
   public void heldDirectionMovesTheHeroAndBlockedCellStopsIt() {
      newGame();
      Actor hero = Actor.hero;
      hero.posX = 250;
      hero.groundY = hero.posY = 240;
      int x = hero.posX;
      // -4 held for five ticks carries the hero more than 15 pixels right, and two ticks after
      // release it has stopped.
      game.keyPressed(-4);
      ticks(5);
      game.keyReleased(-4);
      ticks(2);
      assertTrue(hero.posX > x + 15);
      int stopped = hero.posX;
      ticks(3);
      assertEquals(stopped, hero.posX);
      // the fountain fills cells 18 to 21, rows 14 to 16: walking down into it stops at its edge
      hero.posX = 300;
      hero.groundY = hero.posY = 200;
      game.keyPressed(-2);
      ticks(20);
      game.keyReleased(-2);
      // A -1 cell answer marks the fountain's top row, 14 * 16 = 224, as blocked.
      assertEquals(-1, Game.tileAt(hero.posX, 14 * 16, 4, false, false));
      // The hero's foot ends within 8 pixels above that edge.
      assertTrue(hero.groundY < 14 * 16 && hero.groundY > 14 * 16 - 8);
   }

   @Test
   public void fireHitsAnEnemyInReach() {
      newGameIn(1);
      Actor hero = Actor.hero;
      Actor enemy = Game.actors[1];
      enemy.posX = hero.posX + 30;
      enemy.groundY = enemy.posY = hero.groundY;
      // The home point moves with the enemy, so its spot 30 pixels in front of the hero is where
      // it belongs.
      enemy.homeX = (short)enemy.posX;
      enemy.homeGroundY = (short)enemy.groundY;
      int hp = enemy.hp;
      press(Canvas.KEY_NUM5);
      ticks(6);
      assertTrue(enemy.hp < hp);
      // the hurt state counts its ticks from the hit on
      assertEquals(15, enemy.state);
      assertTrue(enemy.stateTicks > 1);
   }

   @Test
   public void tileAtAnswersOutsideTheMap() {
      newGame();
      // Columns left or right of the map answer -1, but with the last flag set the same spot
      // answers 0.
      assertEquals(-1, Game.tileAt(-1, 200, 4, false, false));
      assertEquals(-1, Game.tileAt(Game.mapWidth, 200, 4, false, false));
      assertEquals(0, Game.tileAt(-1, 200, 4, false, true));
   }
}
