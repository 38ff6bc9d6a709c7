/*
 * Shows one box from the stack that Game keeps. The text is wrapped into lines the width of the
 * screen. tick turns pressed-key bits into moving the selection, FIRE or cancel, and select acts
 * by kind: it pages a message, records an answer, opens a panel page, asks for a purchase or runs
 * a trade. close writes the answer into a script variable when var is set, removes the box from
 * Game's stack, and resumes the owner's script if that script is waiting. paint draws at most five
 * text rows of the current page and a window of up to six options around the selection.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a modal box over the play screen: title, lines, an optional option list, images or a portrait, a timer
public class Dialog {
   // what FIRE does
   public static final int MESSAGE = 0;
   public static final int ANSWER = 1;
   public static final int MENU = 2;
   public static final int BUY = 3;
   public static final int SELL = 4;
   public static final int SMITH = 5;
   public static final int SHOP = 6;
   public static final int UNLOCK = 7;
   /**
    * Text rows shown at once; each FIRE on a MESSAGE advances page by this many.
    */
   private static final int ROWS = 5;
   public Object owner;
   public String tag;
   public int kind;
   public String title;
   public String[] lines = new String[0];
   // values: what each option answers or names
   public String[] options;
   public int[] values;
   /**
    * An index into options, not into the list passed to setOptions; values maps it back to the
    * original slot.
    */
   public int selected;
   /**
    * Index into Game.scriptVars that close writes answer into; -1 writes nothing.
    */
   public int var = -1;
   /**
    * Set only by an ANSWER pick or by cancel, which stores -1; other kinds leave it at -1.
    */
   public int answer = -1;
   // a timed dialog closes itself after time ticks
   public int time;
   public boolean locked;
   public boolean cancel;
   public boolean top;
   /**
    * A value of zero or more makes paint draw only lines[0] as a centred caption band in this
    * colour.
    */
   public int color = -1;
   // the trade's rate, the purchase point
   public int number;
   public short[] goods;
   public Image[] images;
   public Actor portrait;
   public int portraitAnim;
   public boolean right;
   /**
    * Index of the first line of lines shown.
    */
   private int page;

   public Dialog() {
   }

   public Dialog(int kind, Object owner, String tag, String title, String text) {
      this.kind = kind;
      this.owner = owner;
      this.tag = tag;
      this.title = title;
      // With null text, lines stays empty, so only the title and the options show.
      if (text != null) {
         this.lines = wrap(text);
      }
   }

   // the text in lines that fit the screen
   public static String[] wrap(String text) {
      Font font = Font.getDefaultFont();
      // Keeps the text inside the box, which is inset 4 px per side, with the text starting at x =
      // 10.
      int width = Game.screenWidth() - 28;
      ObjectList lines = new ObjectList();
      int start = 0;
      // Breaks on any character, not on words: at i, it measures chars start..i, and if they are
      // too wide it cuts before i. For example, if ten characters fit, the check at i = 10 fails
      // and characters 0 to 9 form a line. The i == length test runs first, so the measure never
      // reaches past the end. Empty text gives an empty array.
      for (int i = 1; i <= text.length(); ++i) {
         if (i == text.length() || font.substringWidth(text, start, i + 1 - start) > width) {
            lines.add(text.substring(start, i));
            start = i;
         }
      }

      String[] result = new String[lines.size];
      lines.copyInto(result);
      return result;
   }

   public void tick(int pressed) {
      // time counts down once per tick, and reaching zero closes the box even when it is locked; a
      // time of 0 means the box has no timer.
      if (this.time > 0 && --this.time == 0) {
         this.close();
      } else if (this.locked) {
         return;
      } else if ((pressed & 4) != 0) {
         this.move(-1);
      } else if ((pressed & 8) != 0) {
         this.move(1);
      } else if ((pressed & 16) != 0) {
         this.select();
      } else if ((pressed & 64) != 0 && this.cancel) {
         this.answer = -1;
         this.close();
      }
   }

   private void move(int step) {
      int count = this.options == null ? 0 : this.options.length;
      if (count > 0) {
         // Wraps both ways; adding count keeps the sum positive, e.g. selected 0, step -1, count 3
         // gives (0 - 1 + 3) % 3 = 2.
         this.selected = (this.selected + step + count) % count;
      }
   }

   // the options that are not null, each answering its slot
   public final void setOptions(String[] all, int selected) {
      // Only the first kept.size entries of values are used. If the selected slot is null,
      // this.selected keeps its old value. For example, {"a", null, "c"} with selected 2 gives
      // options {"a", "c"}, values starting {0, 2}, and selected 1.
      ObjectList kept = new ObjectList();
      this.values = new int[all.length];
      for (int i = 0; i < all.length; ++i) {
         if (all[i] != null) {
            this.values[kept.size] = i;
            if (i == selected) {
               this.selected = kept.size;
            }

            kept.add(all[i]);
         }
      }

      this.options = new String[kept.size];
      kept.copyInto(this.options);
   }

   public void select() {
      // -1 when there are no options, as in a plain message.
      int value = this.options == null || this.options.length == 0 ? -1 : this.values[this.selected];
      switch (this.kind) {
      case MESSAGE:
         // Pages by ROWS and closes once the page passes the last line; a box with no lines closes
         // on the first FIRE.
         this.page += ROWS;
         if (this.page >= this.lines.length) {
            this.close();
         }
         break;
      case ANSWER:
         this.answer = value;
         this.close();
         break;
      case MENU:
         Actor menuOwner = (Actor)this.owner;
         // Clearing owner keeps close from resuming the actor's script; the actor goes to the
         // panel instead.
         this.owner = null;
         this.close();
         Game.instance().panel.open(value, menuOwner);
         break;
      case SHOP:
         // unlock later resumes or stops this actor through pendingActor, so close must not resume
         // it now.
         Game.pendingActor = (Actor)this.owner;
         this.owner = null;
         this.close();
         Game.instance().requestUnlock(value);
         break;
      case UNLOCK:
         this.close();
         // 1 is the "yes" value that requestUnlock gives its options.
         Game.instance().unlock(this.number, value == 1);
         break;
      // BUY, SELL and SMITH stay open; Game.trade rebuilds the list after each pick.
      default:
         if (value >= 0) {
            Game.trade(this, value);
         }
      }
   }

   public void close() {
      // Also writes a cancel, storing -1 into the variable.
      if (this.var >= 0) {
         Game.scriptVars[this.var] = (short)this.answer;
      }

      Game.removeDialog(this);
      if (this.owner instanceof Actor) {
         Actor actor = (Actor)this.owner;
         // Resumes only a running script that is waiting, so closing a box that its script did not
         // wait on leaves the script alone.
         if (actor.scriptRunning && actor.scriptWaiting) {
            actor.nextScriptStep();
         }
      }
   }

   public void paint(Graphics g, int w, int h) {
      Font font = g.getFont();
      int line = font.getHeight() + 2;
      // Caption mode: a black band across the middle with one line, and nothing else is drawn.
      if (this.color >= 0) {
         g.setColor(0);
         g.fillRect(0, h / 2 - line, w, line * 2);
         g.setColor(this.color);
         g.drawString(this.lines[0], w / 2, h / 2 - line / 2, Graphics.TOP | Graphics.HCENTER);
         return;
      }

      // Remaining lines from page, capped at ROWS.
      int rows = this.lines.length - this.page;
      rows = rows > ROWS ? ROWS : rows;
      // Scrolls only once selected reaches ROWS, keeping it near the bottom: selected 7 gives
      // first 3, and up to six options (3..8) are listed.
      int first = this.options == null ? 0 : this.selected < ROWS ? 0 : this.selected - ROWS + 1;
      int listed = this.options == null ? 0 : this.options.length - first;
      listed = listed > ROWS + 1 ? ROWS + 1 : listed;
      // 8 px of padding, plus one line for the title when there is one, plus one line per text row
      // and option.
      int height = 8 + (this.title != null ? line : 0) + (rows + listed) * line;
      // top pins the box 4 px below the screen's top; otherwise it sits 4 px above the bottom.
      int y = this.top ? 4 : h - height - 4;
      if (this.portrait != null) {
         // The portrait gets a 56×60 panel just above the box, centred 40 px in from the chosen
         // edge.
         int x = this.right ? w - 40 : 40;
         g.setColor(0x102040);
         g.fillRect(x - 28, y - 60, 56, 60);
         this.portrait.paintFrameAt(g, x, y - 6, this.portraitAnim, 0, this.right, false);
      }

      g.setColor(0x102040);
      g.fillRect(4, y, w - 8, height);
      g.setColor(0xc0c0ff);
      g.drawRect(4, y, w - 9, height - 1);
      // Text starts right of any images, each image adding its width plus 4 px.
      int x = 10;
      if (this.images != null) {
         for (int i = 0; i < this.images.length; ++i) {
            g.drawImage(this.images[i], x, y + 6, Graphics.TOP | Graphics.LEFT);
            x += this.images[i].getWidth() + 4;
         }
      }

      y += 4;
      if (this.title != null) {
         g.setColor(0xffd060);
         g.drawString(this.title, x, y, Graphics.TOP | Graphics.LEFT);
         y += line;
      }

      g.setColor(0xffffff);
      for (int i = 0; i < rows; ++i) {
         g.drawString(this.lines[this.page + i], x, y, Graphics.TOP | Graphics.LEFT);
         y += line;
      }

      for (int i = first; i < first + listed; ++i) {
         // The selected option is yellow with a "> " mark, and the rest are grey.
         g.setColor(i == this.selected ? 0xffff00 : 0xa0a0a0);
         g.drawString((i == this.selected ? "> " : "  ") + this.options[i], x, y, Graphics.TOP | Graphics.LEFT);
         y += line;
      }
   }
}
