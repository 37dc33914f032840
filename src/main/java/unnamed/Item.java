package unnamed;

// An item, piece of equipment or skill from item.bin.
public final class Item {
   public int id;
   public int type;
   public String name;
   public String description;
   public short price;
   public short[] params;
   public short[] effects;
   public int count;      // owned (0..99)
   public int useCount;   // equipped copies

   public Item(int id, byte type, String name, String description, short price, short[] params, short[] effects) {
      this.id = id;
      this.type = type;
      this.name = name;
      this.description = description;
      this.price = price;
      this.params = params;
      this.effects = effects;
   }
}
