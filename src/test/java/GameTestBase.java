import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// starts the game once in MicroEmulator's headless host, stops its loop, and drives its ticks
public abstract class GameTestBase {
   static Game game;

   @BeforeClass
   public static void startGame() throws Exception {
      // The game is static and outlives each class, so the emulator and MIDlet start only once for
      // all test classes.
      if (game == null) {
         Headless.main(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "GameMIDlet"});
         ((GameMIDlet)MIDletBridge.getCurrentMIDlet()).destroyApp(true);
         game = Game.instance();
         Thread.sleep(200);
      }
   }

   static void ticks(int n) {
      for (int i = 0; i < n; ++i) {
         game.tick();
      }
   }

   static void press(int code) {
      game.keyPressed(code);
      // The key is held for exactly one tick, which is one press as the game sees it.
      game.tick();
      game.keyReleased(code);
   }

   // a new game moved into the scene
   static void newGameIn(int scene) {
      newGame();
      Game.targetScene = scene;
      game.changeScreen(10, 0, null);
      ticks(2);
   }

   // the hero walks into the box of the actor at index
   static void visit(int index) {
      Actor actor = Game.actors[index];
      Actor.hero.posX = actor.posX;
      // 16 below the actor's foot lies inside a NEAR box, which spans 20 up and down.
      Actor.hero.groundY = Actor.hero.posY = actor.groundY + 16;
      ticks(2);
   }

   static void leave() {
      // (300, 200) lies outside every town box and above the fountain's rows.
      Actor.hero.posX = 300;
      Actor.hero.groundY = Actor.hero.posY = 200;
      ticks(2);
   }

   static Dialog dialog() {
      return game.currentDialog();
   }

   // the dialog's text, its lines joined: where a line wraps depends on the font
   static String text() {
      String text = "";
      for (int i = 0; i < dialog().lines.length; ++i) {
         text += dialog().lines[i];
      }

      return text;
   }

   // a new game from the title, loaded into the play screen
   static void newGame() {
      game.changeScreen(0, 0, null);
      ticks(2);
      press(Canvas.KEY_NUM5);
      // 12 ticks carry the loading screen through to play.
      ticks(12);
   }
}
