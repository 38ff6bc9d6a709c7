// an item or an equipment record of /game.bin
public final class SpawnEntry {
   /**
    * Of the items, only kinds 0 and 1 are accepted into the two potion slots.
    */
   public int id;
   public String name;
   public int iconFrame;
   // items: 0 HP potion, 1 MP potion, 2 equipment, 3 key item, 4 gold, 5 crit elixir, 6 dodge elixir, 7 power pill; equipment: slot
   public int kind;
   // items: the amount or the equipment index; equipment: the look (hero sprite type, -1 none)
   public int value;
   public int price;
   // equipment: attack, defense, hp, mp, crit, dodge
   public int[] bonus;
}
