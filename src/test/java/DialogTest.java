/*
 * Plays scripted talks in the shared headless game. It checks that each answer lands in script
 * variable 1, that the script branches on it, and that control returns to play when the talk ends.
 * Each test starts a new game, puts the hero on a scripted actor by its index, then alternates key
 * presses with single ticks, reading the next dialog only after a tick.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DialogTest extends GameTestBase {
   /**
    * The 5 key confirms a dialog here, the same key that attacks in play.
    */
   static final int FIRE = Canvas.KEY_NUM5;

   @Test
   public void talkAndChoiceAnswerIntoTheirVarAndResume() {
      newGame();
      visit(5);
      assertEquals("欢迎来到新手村!", text());
      press(FIRE);
      ticks(1);
      assertEquals(3, dialog().options.length);
      // Two steps down from the first of three options store 2, an answer that neither compare in
      // the villager script matches, so its closing line follows.
      press(-2);
      press(-2);
      press(FIRE);
      assertEquals(2, Game.scriptVars[1]);
      ticks(1);
      assertEquals("有事再来找我.", text());
      press(FIRE);
      ticks(1);
      assertNull(dialog());
      // Closing the villager's talk leaves the tutorial flag off.
      assertFalse(Game.tutorial);
   }

   @Test
   public void portraitThenOptionsSkippingNullsOrCancelled() {
      newGame();
      visit(6);
      assertNotNull(dialog().portrait);
      press(FIRE);
      ticks(1);
      assertArrayEquals(new String[]{"攻击之道", "防御之道"}, dialog().options);
      // One step down reaches the second option shown, yet 2 is stored: the -1 option in the op is
      // hidden but keeps its index.
      press(-2);
      press(FIRE);
      assertEquals(2, Game.scriptVars[1]);
      ticks(1);
      assertEquals("被打倒时,记得喝药.", text());
      press(FIRE);
      leave();
      visit(6);
      press(FIRE);
      ticks(1);
      // -7 cancels the choice and stores -1, an answer no branch expects.
      press(-7);
      assertEquals(-1, Game.scriptVars[1]);
      ticks(1);
      assertEquals("也罢,下次再说.", text());
   }

   @Test
   public void confirmAnswersBothWaysAndCaptionClosesItself() {
      newGame();
      visit(7);
      press(FIRE);
      ticks(1);
      press(FIRE);
      assertEquals(1, Game.scriptVars[1]);
      ticks(1);
      assertEquals("一路小心!", text());
      Dialog caption = dialog();
      // The caption closes by itself within 25 ticks, with no key pressed.
      ticks(25);
      assertNotSame(caption, dialog());
      leave();
      visit(7);
      press(FIRE);
      ticks(1);
      // One step down picks the other button of the confirm, stored as 0, where fire alone stored
      // 1.
      press(-2);
      press(FIRE);
      assertEquals(0, Game.scriptVars[1]);
      ticks(1);
      assertEquals("那就在村里多转转吧.", text());
   }

   @Test
   public void cutscenePausesUnderItsCaptionWalksTheActorAndGivesControlBack() {
      newGame();
      Actor walker = Game.actors[1];
      // x 200 lies inside the tall box of the trigger actor, which starts the cutscene script.
      Actor.hero.posX = 200;
      ticks(2);
      assertTrue(Game.cutscene);
      assertSame(walker, Game.cameraTarget);
      int x = walker.posX;
      ticks(10);
      // The walker stays put while the caption that opens the cutscene is up.
      assertEquals(x, walker.posX);
      ticks(60);
      // 240 is the x that the trigger script's move op gives the walker.
      assertEquals(240, walker.posX);
      assertEquals("你就是新来的冒险者吧?村里的人都等着你呢.", text());
      assertTrue(Actor.hero.frozen);
      press(FIRE);
      ticks(2);
      assertFalse(Game.cutscene);
      assertSame(Actor.hero, Game.cameraTarget);
      // Held down, the hero moves below row 240, so input reaches it again.
      game.keyPressed(-2);
      ticks(3);
      game.keyReleased(-2);
      assertTrue(Actor.hero.groundY > 240);
   }

   @Test
   public void aScriptSetsTheStateOfTheActorItSpawnedLast() {
      newGameIn(1);
      short[][][] scripts = Game.scripts;
      // The scripts array grows by one slot for a test script and is put back once that script has
      // run.
      Game.scripts = new short[scripts.length + 1][][];
      System.arraycopy(scripts, 0, Game.scripts, 0, scripts.length);
      // op 37 spawns a wolf, op 38 keeps its index, op 68 hurts it
      Game.scripts[scripts.length] = new short[][]{{37, -1, 8, 300, 200}, {38}, {68, 0, 15, 1}, {-1}};
      Game.spawnActor(0, 0, true, null).scriptIndex = scripts.length;
      ticks(2);
      Game.scripts = scripts;
      Actor wolf = Game.actors[Game.actorCount - 1];
      assertEquals(Game.actorCount - 1, Game.scriptVars[1]);
      assertEquals(8, wolf.typeId);
      assertEquals(15, wolf.state);
   }

   /**
    * The sage's second option opens the menu; its second entry opens the skills page of the panel,
    * and cancelling that page ends the sage's script.
    */
   @Test
   public void menuOpensThePanelPageThatResumesTheScript() {
      newGame();
      visit(13);
      press(-2);
      press(FIRE);
      ticks(1);
      assertEquals("菜单", dialog().title);
      press(-2);
      press(FIRE);
      assertSame(game.panel, dialog());
      assertEquals("< 技能 >", dialog().title);
      press(-7);
      ticks(1);
      assertNull(dialog());
      assertFalse(Game.actors[13].scriptRunning);
   }
}
