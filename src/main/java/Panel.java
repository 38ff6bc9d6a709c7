// Game.instance().panel: the in-game menu, the current dialog while open; pages 0 bag, 1 skills, 2 quest log
public final class Panel extends Dialog {
   public static final String[] PAGES = new String[]{"物品", "技能", "任务"};
   /**
    * Bits 128 to 2048 of the pressed mask are the five keys an entry can be bound to.
    */
   private static final int HOTKEYS = 128 | 256 | 512 | 1024 | 2048;
   private int panelPage;

   public Panel() {
      this.cancel = true;
   }

   public final void open(int page, Actor owner) {
      this.owner = owner;
      this.panelPage = page;
      // A null options makes fill start the page fresh, with no earlier selection carried over.
      this.options = null;
      this.fill();
      Game.addDialog(this);
   }

   // the page's list, each entry naming its item, skill or quest id, and the hotkey it sits on
   private void fill() {
      // Holds the id under the cursor before the rebuild and hands it to setOptions; it is -1 for
      // a fresh page or an empty list.
      int chosen = this.options != null && this.options.length > 0 ? this.values[this.selected] : -1;
      String[] all;
      String line;
      if (this.panelPage == 0) {
         // Indexed by item id; items the hero holds none of stay null.
         all = new String[Game.items.length];
         for (int i = 0; i < all.length; ++i) {
            if (Game.itemCount(i) > 0) {
               all[i] = Game.items[i].name + " x" + Game.itemCount(i) + Game.hotkeyName(i);
            }
         }

         line = "金钱 " + Game.gold;
      } else if (this.panelPage == 1) {
         all = new String[Game.skills.length];
         for (int i = 0; i < all.length; ++i) {
            // Every skill is listed at any level; hotkeyName gets 100 plus the skill index, where
            // items pass their own index.
            all[i] = Game.skills[i].name + " Lv" + Game.skills[i].level + Game.hotkeyName(100 + i);
         }

         line = "技能点 " + Game.skillPoints;
      } else {
         all = new String[Game.quests.length];
         for (int i = 0; i < all.length; ++i) {
            if (Game.quests[i].visible) {
               all[i] = Game.quests[i].name;
            }
         }

         line = "没有任务";
      }

      this.title = "< " + PAGES[this.panelPage] + " >";
      this.selected = 0;
      this.setOptions(all, chosen);
      // The quest page footer shows the selected quest's text; the placeholder stays only when no
      // quest is listed.
      if (this.panelPage == 2 && this.options.length > 0) {
         line = Game.quests[this.values[this.selected]].text;
      }

      this.lines = Dialog.wrap(line);
   }

   public final void tick(int pressed) {
      int value = this.options.length > 0 ? this.values[this.selected] : -1;
      if ((pressed & 3) != 0) {
         // Bit 1 steps back, since adding 2 mod 3 is minus one, and bit 2 steps forward: from page
         // 0 they give 2 and 1; both together count as back.
         this.panelPage = (this.panelPage + ((pressed & 1) != 0 ? 2 : 1)) % 3;
         this.options = null;
      } else if (value >= 0 && this.panelPage < 2 && (pressed & HOTKEYS) != 0) {
         // x & -x keeps the lowest set bit, so one key is bound per tick: pressed 384 (128|256)
         // binds 128.
         int key = pressed & HOTKEYS & -(pressed & HOTKEYS);
         if (this.panelPage == 0) {
            Game.assignHotkey(key, value);
         } else {
            Game.assignHotkey(key, Game.skills[value]);
         }
      } else if (value >= 0 && this.panelPage == 0 && (pressed & (4096 | 8192)) != 0) {
         // 4096 targets slot 0 and 8192 slot 1; an item enters a slot only when its kind equals
         // the slot number.
         int slot = (pressed & 4096) != 0 ? 0 : 1;
         if (Game.items[value].kind == slot) {
            Game.potionSlots[slot] = value;
         }
      } else {
         super.tick(pressed);
      }

      // Rebuilt after every key, which also fills a page switched to above.
      this.fill();
   }

   // FIRE uses the item, or spends a skill point on the skill
   public final void select() {
      if (this.options.length == 0) {
         return;
      }

      int value = this.values[this.selected];
      if (this.panelPage == 0) {
         Game.useItem(Game.items[value]);
      } else if (this.panelPage == 1) {
         // The sum of all skill levels keeps total spending under Game.skillLevelCap, and each
         // skill also stops at level 6.
         int sum = 0;
         for (int i = 0; i < Game.skills.length; ++i) {
            sum += Game.skills[i].level;
         }

         ItemEffect skill = Game.skills[value];
         if (Game.skillPoints > 0 && skill.level < 6 && sum < Game.skillLevelCap) {
            ++skill.level;
            --Game.skillPoints;
         }
      }
   }
}
