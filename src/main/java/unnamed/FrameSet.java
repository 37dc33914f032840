package unnamed;

// A character template from property.bin (hero or enemy).
public final class FrameSet {
   public String name;
   public int[] values;      // [0] graphic id, [1] class, [2..20] base stats
   public short[] itemIds;   // first short field: skills / enemy AI script
   public short[] dropTable;  // second short field: drop pairs (item, chance %)
   public short[] extra;     // third short field (unused)

   /**
    * Keeps the arrays passed in as they are; nothing is copied.
    */
   public FrameSet(String name, int[] values, short[] itemIds, short[] dropTable, short[] extra) {
      this.name = name;
      this.values = values;
      this.itemIds = itemIds;
      this.dropTable = dropTable;
      this.extra = extra;
   }
}
