// a hero skill of /game.bin
public final class ItemEffect {
   public String name;
   public int state;
   public int mpCost;
   public int power;
   public int level;

   /**
    * A percentage of the hero's attack: power 50 at level 2 gives 70%.
    */
   public final int damage() {
      return Game.heroAttack * (this.power + 10 * this.level) / 100;
   }
}
