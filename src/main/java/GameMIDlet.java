/*
 * Ties the MIDlet lifecycle to one Game canvas, created on first start; each start shows and
 * starts it, pause only pauses music, destroy stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
   private Game game;

   protected final void startApp() {
      if (this.game == null) {
         this.game = new Game();
      }

      Display.getDisplay(this).setCurrent(this.game);
      this.game.start();
   }

   protected final void pauseApp() {
      Game.pauseMusic();
   }

   protected final void destroyApp(boolean unconditional) {
      this.game.stop();
   }
}
