public final class Quest {
   public int id;
   public String name;
   public String text;
   public int targetType;
   public int targetCount;
   public int gold;
   public boolean visible;
   /**
    * Kept apart from rewarded, so a completed quest can still be waiting for its gold.
    */
   public boolean completed;
   public boolean rewarded;
   // the kill count of targetType when accepted
   public int baseKills;
}
