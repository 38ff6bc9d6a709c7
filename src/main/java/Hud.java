/*
 * Draws the heads-up layer and runs its timers: show and flash set countdowns, update lowers each
 * by one per call, and paint reads them together with the hero, combo, boss and tutorial state
 * held in Game.
 */
import javax.microedition.lcdui.Graphics;

// Game.hud: HP and MP bars, level, combo, the chased boss's HP bar, the toast, the key hint
public final class Hud {
   private int[] flashTimes = new int[3];
   private String message;
   private int messageTime;
   private boolean messageTop;

   public final void show(String text, boolean top) {
      this.message = text;
      // Shown for 30 update calls; a new show replaces the text and restarts the count.
      this.messageTime = 30;
      this.messageTop = top;
   }

   // element 0 HP, 1 MP, 2 combo
   public final void flash(int what, boolean on) {
      // Passing false ends a flash at once instead of letting it run out.
      this.flashTimes[what] = on ? 8 : 0;
   }

   public final void update() {
      if (this.messageTime > 0) {
         --this.messageTime;
      }

      for (int i = 0; i < this.flashTimes.length; ++i) {
         if (this.flashTimes[i] > 0) {
            --this.flashTimes[i];
         }
      }
   }

   private boolean lit(int what) {
      // Bit 2 of the countdown makes a flash of 8 blink: counts 7, 6, 3 and 2 are lit, and 8, 5,
      // 4, 1 and 0 are dark.
      return (this.flashTimes[what] & 2) != 0;
   }

   private void bar(Graphics g, int x, int y, int w, int value, int max, int color, boolean lit) {
      g.setColor(0);
      // The black box is 2 wider and higher than the fill, leaving a one-pixel frame.
      g.fillRect(x, y, w + 2, 7);
      g.setColor(lit ? 0xffffff : color);
      // Fill width scales value to w, so hp 30 of 120 over 80 is 20 pixels; max 0 draws no fill.
      g.fillRect(x + 1, y + 1, max > 0 ? w * value / max : 0, 5);
   }

   public final void paint(Graphics g, int w, int h) {
      Actor hero = Actor.hero;
      g.setColor(0xffffff);
      g.drawString("Lv" + hero.level, 4, 2, Graphics.TOP | Graphics.LEFT);
      this.bar(g, 44, 4, 80, hero.hp, hero.maxHp, 0xe02020, this.lit(0));
      this.bar(g, 44, 13, 80, hero.mp, hero.maxMp, 0x2040e0, this.lit(1));
      if (Game.comboCount > 1) {
         g.setColor(this.lit(2) ? 0xffffff : 0xffd000);
         g.drawString(Game.comboCount + "连击", w - 4, 2, Graphics.TOP | Graphics.RIGHT);
      }

      // Every chasing boss without flag 64 paints at the same spot, so the last such boss in the
      // list ends on top.
      for (int i = 0; i < Game.bossList.size; ++i) {
         Actor boss = (Actor)Game.bossList.get(i);
         if (boss.chasing && !boss.hasFlag(64)) {
            this.bar(g, 20, h - 14, w - 42, boss.hp, boss.maxHp, 0xc000c0, false);
         }
      }

      if (Game.tutorial) {
         g.setColor(0xffffa0);
         g.drawString("方向键走动 5键攻击 左软键菜单", w / 2, h - 30, Graphics.TOP | Graphics.HCENTER);
      }

      if (this.messageTime > 0) {
         // The toast sits under the bars when top, otherwise above the key hint row.
         int y = this.messageTop ? 26 : h - 50;
         g.setColor(0x202020);
         g.fillRect(10, y, w - 20, 20);
         g.setColor(0xffffff);
         g.drawString(this.message, w / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
      }
   }
}
