package unnamed;

// An event slot from event.bin.
public final class FlagSlot {
   public int index;
   public boolean on;
   public boolean toggleable;
   public Object[] values;   // script lines (a String[] each) or null

   public FlagSlot(int index, boolean on, boolean toggleable, Object[] values) {
      this.index = index;
      this.on = on;
      this.toggleable = toggleable;
      this.values = values;
   }
}
