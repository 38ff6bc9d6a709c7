import javax.microedition.lcdui.Graphics;

// a modal box over the play screen
public class Dialog {
   public Object owner;

   public void tick(int pressed) {
   }

   public void paint(Graphics g, int w, int h) {
   }

   public void close() {
   }
}
