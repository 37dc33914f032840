package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceCache {

   // Indexed by image id / 1000 - 1.
   private static final String[] SPRITE_DIRS = {
      "/sprite/", "/mappic/", "/face/", "/effect/", "/fighter/", "/other/"
   };

   private static Hashtable imageCache = new Hashtable();
   private static HashKey slotKey = new HashKey();
   private static Vector lruOrder = new Vector();
   private static IdKey lookupKey = new IdKey();
   private static int[] batchIds = new int[Constants.batchSize];
   private static Hashtable scripts = new Hashtable();
   private static Hashtable fonts = new Hashtable();
   private static FrameSet[] frameSets = null;
   private static FlagSlot[] flagSlots = null;
   private static int itemCount = 0;
   public static Item[] items = null;
   private static Hashtable activeItems = new Hashtable();
   public static byte[][][] tileData;
   private static String[] strings;
   private static int constCounter;
   // Indices into the string table, assigned in order; index 4 is skipped.
   public static final int TEXT_0;
   public static final int TEXT_1;
   public static final int TEXT_2;
   public static final int TEXT_3;
   public static final int TEXT_5;
   public static int TEXT_6;
   public static final int TEXT_7;
   public static final int TEXT_8;
   public static final int TEXT_9;
   public static final int TEXT_10;
   public static final int TEXT_11;
   public static final int TEXT_12;
   public static final int TEXT_13;
   public static final int TEXT_14;
   public static final int TEXT_15;
   public static final int TEXT_16;
   public static final int TEXT_17;
   public static final int TEXT_18;
   public static final int TEXT_19;
   public static final int TEXT_20;
   public static final int TEXT_21;
   public static final int TEXT_22;
   public static final int TEXT_23;
   public static final int TEXT_24;
   public static final int TEXT_25;
   public static final int TEXT_26;
   public static final int TEXT_27;
   public static final int TEXT_28;
   // Image ids in the /other/ directory.
   public static int IMG_6000;
   public static int IMG_6001;
   public static int IMG_6002;
   public static int IMG_6011;
   public static int IMG_6012;
   public static int IMG_6013;
   public static int IMG_6015;
   public static int IMG_6016;
   public static int IMG_6017;
   public static int IMG_6018;
   public static int IMG_6027A;
   public static int IMG_6022;
   public static int IMG_6023;
   public static int IMG_6024;
   public static int IMG_6025;
   public static int IMG_6027;
   public static int IMG_6028;
   public static int IMG_6031;
   public static int IMG_6032;
   public static int IMG_6033;
   public static int IMG_6034;
   public static int IMG_6035;
   public static int IMG_6036;
   public static int IMG_6037;
   public static int IMG_6038;
   public static int IMG_6039;
   public static int IMG_6041;
   public static int IMG_6042;
   public static int IMG_6043;
   public static int IMG_6044;
   public static int IMG_6045;
   public static int IMG_6048;
   public static int IMG_6051;
   public static int IMG_6052;
   public static int IMG_6053;
   public static int IMG_6054;
   public static int IMG_6055;
   public static int IMG_6056;
   public static int IMG_6057;
   public static int IMG_6061;
   public static int IMG_6062;
   public static int IMG_6063;
   public static int IMG_6064;
   public static int IMG_6065;
   public static int IMG_6066;
   public static int IMG_6067;
   public static int IMG_6068;
   public static int IMG_6100;
   public static int IMG_6101;
   public static int IMG_6103;
   public static int IMG_6104;
   public static int IMG_6105;

   public static Sprite loadSprite(int id) {
      lookupKey.value = id;
      Sprite sprite;
      if(!isCached(lookupKey)) {
         if((sprite = readSprite(id)) != null) {
            lruOrder.addElement(new IdKey(id));
         }
      } else {
         sprite = (Sprite)imageCache.get(lookupKey);
         touchEntry(lookupKey);
      }

      return sprite;
   }

   // Moves the entry to the most recently used end of the LRU list.
   private static void touchEntry(IdKey key) {
      if(lruOrder.size() <= 1) {
         return;
      } else {
         int index;
         if((index = lruOrder.indexOf(key)) >= lruOrder.size() - 2) {
            return;
         } else {
            if(index >= 0 && index < lruOrder.size()) {
               IdKey entry = (IdKey)lruOrder.elementAt(index);
               lruOrder.removeElementAt(index);
               lruOrder.addElement(entry);
            }

         }
      }
   }

   public static void trimCache(boolean force) {
      if(imageCache.size() > Constants.cacheHigh || force && imageCache.size() > Constants.cacheLow) {
         int excess = imageCache.size() - Constants.cacheLow - 1;

         for(int n = 0; n < excess; ++n) {
            IdKey oldest;
            if((oldest = (IdKey)lruOrder.firstElement()) != null) {
               unloadSprite(oldest.value);
            }
         }

         System.gc();
      }
   }

   public static boolean isLoaded(int id) {
      lookupKey.value = id;
      return isCached(lookupKey);
   }

   private static boolean isCached(IdKey key) {
      return imageCache.containsKey(key);
   }

   private static Sprite readSprite(int id) {
      if(id <= 0) {
         return null;
      } else {
         trimCache(false);
         if(SaveManager.lowMemory()) {
            evictOldest();
         }

         int dirIndex;
         if((dirIndex = id / 1000) > 6000) {
            throw new RuntimeException();
         } else {
            try {
               String dir = SPRITE_DIRS[dirIndex - 1];
               StringBuffer fileName;
               (fileName = new StringBuffer()).append(id - dirIndex * 1000).append(".img");
               SaveManager.openResource(dir, fileName.toString());
               if(SaveManager.reader == null) {
                  return null;
               } else {
                  int width = SaveManager.reader.readInt();
                  int height = SaveManager.reader.readInt();
                  Sprite sprite = new Sprite(SaveManager.reader, -1, width, height);
                  imageCache.put(new IdKey(id), sprite);
                  SaveManager.closeResource();
                  return sprite;
               }
            } catch (IOException e) {
               SaveManager.closeResource();
               throw new RuntimeException();
            }
         }
      }
   }

   // Unloads the oldest images in batches while memory stays low.
   private static void evictOldest() {
      do {
         int last;
         if((last = lruOrder.size() - 1) <= 1) {
            return;
         }

         int batch = last > Constants.batchSize?Constants.batchSize:last;

         int n;
         for(n = 0; n < batch; ++n) {
            batchIds[n] = ((IdKey)lruOrder.elementAt(n)).value;
         }

         for(n = 0; n < batch; ++n) {
            unloadSprite(batchIds[n]);
         }

         System.gc();

         try {
            Thread.sleep(1000L);
         } catch (Exception e) {
            ;
         }
      } while(SaveManager.lowMemory() && imageCache.size() > 1);

   }

   public static void unloadSprite(int id) {
      lookupKey.value = id;
      if(isCached(lookupKey)) {
         imageCache.remove(lookupKey);
         lruOrder.removeElement(lookupKey);
      }

   }

   private static void clearImages() {
      imageCache.clear();
      lruOrder.removeAllElements();
      System.gc();
   }

   public static void clearAll() {
      clearImages();
      scripts.clear();
      fonts.clear();
      clearItems();
      clearFrameSets();
      clearFlagSlots();
      activeItems.clear();
      clearTileData();
   }

   public static SpriteTable getScript(String name) {
      return (SpriteTable)scripts.get(name);
   }

   public static void putScript(String name, SpriteTable table) {
      if(!scripts.containsKey(name)) {
         scripts.put(name, table);
      }

   }

   public static ActorRule getFont(String name) {
      return (ActorRule)fonts.get(name);
   }

   public static void putFont(String name, ActorRule rule) {
      if(!fonts.containsKey(name)) {
         fonts.put(name, rule);
      }

   }

   public static FrameSet getFrameSet(int index) {
      return frameSets[index];
   }

   public static void loadFrameSets(DataInputStream in) {
      clearFrameSets();

      try {
         int count = in.readInt();
         frameSets = new FrameSet[count + count / 10 + 1];

         for(int n = 0; n < count; ++n) {
            int index = in.readInt();
            String name = SaveManager.readString(in);
            int[] intFields = SaveManager.readIntFields(in);
            short[] first = SaveManager.readShortFields(in);
            short[] second = SaveManager.readShortFields(in);
            short[] third = SaveManager.readShortFields(in);
            frameSets[index] = new FrameSet(name, intFields, first, second, third);
         }
      } catch (IOException e) {
         throw new RuntimeException();
      }
   }

   private static void clearFrameSets() {
      if(frameSets == null) {
         return;
      } else {
         for(int n = 0; n < frameSets.length; ++n) {
            frameSets[n] = null;
         }

         frameSets = null;
         System.gc();
      }
   }

   public static void loadFlagSlots(DataInputStream in) {
      clearFlagSlots();

      try {
         int count = in.readInt();
         flagSlots = new FlagSlot[count + count / 10];

         for(int n = 0; n < count; ++n) {
            int index = in.readInt();
            boolean on = in.readBoolean();
            boolean toggleable = in.readBoolean();
            Object[] values = SaveManager.readFields(in);
            flagSlots[index] = new FlagSlot(index, on, toggleable, values);
         }

      } catch (IOException e) {
         throw new RuntimeException();
      }
   }

   private static void clearFlagSlots() {
      if(flagSlots == null) {
         return;
      } else {
         for(int n = 0; n < flagSlots.length; ++n) {
            flagSlots[n] = null;
         }

         flagSlots = null;
         System.gc();
      }
   }

   public static void saveFlagSlots(DataOutputStream out, boolean empty) throws Exception {
      if(empty) {
         out.writeInt(0);
      } else {
         out.writeInt(flagSlots.length);

         for(int n = 0; n < flagSlots.length; ++n) {
            FlagSlot slot;
            if((slot = flagSlots[n]) != null) {
               out.writeBoolean(slot.on);
            }
         }

      }
   }

   public static void restoreFlagSlots(DataInputStream in, boolean lenient) throws Exception {
      System.gc();
      int count = in.readInt();
      if(!lenient && count != flagSlots.length) {
         throw new RuntimeException();
      } else {
         for(int n = 0; n < count; ++n) {
            if(flagSlots[n] != null) {
               flagSlots[n].on = in.readBoolean();
            }
         }

         System.gc();
      }
   }

   // One-shot slots fire once; toggleable slots flip on every call.
   public static Object[] toggleFlag(int index) {
      FlagSlot slot;
      if((slot = flagSlots[index]) != null) {
         if(!slot.toggleable && slot.on) {
            return null;
         }

         if(!slot.toggleable) {
            slot.on = true;
         } else {
            slot.on = !slot.on;
         }

         return slot.values;
      } else {
         throw new RuntimeException();
      }
   }

   public static boolean getFlag(int index) {
      FlagSlot slot;
      if((slot = flagSlots[index]) != null) {
         return slot.on;
      } else {
         throw new RuntimeException();
      }
   }

   private static void clearItems() {
      items = (Item[])null;
   }

   public static void loadItems(DataInputStream in) {
      try {
         clearItems();
         int count = in.readInt();
         itemCount = count + 1;
         items = new Item[itemCount];

         for(int n = 0; n < count; ++n) {
            Item item;
            if((item = readItem(in)) != null) {
               items[item.id] = item;
            }
         }

      } catch (Exception e) {
         throw new RuntimeException();
      }
   }

   public static Item getItem(int id) {
      try {
         return items[id];
      } catch (Exception e) {
         return null;
      }
   }

   private static Item readItem(DataInputStream in) throws Exception {
      int id = in.readInt();
      byte typeId = in.readByte();
      String name = SaveManager.readString(in);
      String description = SaveManager.readString(in);
      short value = in.readShort();
      short[] first = SaveManager.readShortFields(in);
      short[] second = SaveManager.readShortFields(in);
      return new Item(id, typeId, name, description, value, first, second);
   }

   public static void collectItems(short[] ids, Vector result, short[] excludedTypes) {
      for(int n = 0; n < ids.length; ++n) {
         if(ids[n] > 0) {
            Item item = getItem(ids[n]);
            result.addElement(item);

            for(int t = 0; t < excludedTypes.length; ++t) {
               if(item.typeId == excludedTypes[t]) {
                  result.removeElement(item);
               }
            }
         }
      }

   }

   public static void adjustItemStack(int id, int amount) {
      slotKey.key = id;
      Item item = getItem(id);
      if(!activeItems.containsKey(slotKey) && amount > 0) {
         item.count = 0;
         item.useCount = 0;
         activeItems.put(new HashKey(id), getString(TEXT_14));
      }

      item.count += amount;
      if(item.count < 1) {
         item.count = 0;
         activeItems.remove(slotKey);
      }

   }

   public static boolean hasItem(int id, int amount) {
      slotKey.key = id;
      Item item;
      return activeItems.containsKey(slotKey) && (item = getItem(id)).count >= amount;
   }

   public static void listActiveItems(short[] types, Vector result) {
      result.removeAllElements();
      Enumeration keys = activeItems.keys();

      while(keys.hasMoreElements()) {
         HashKey key;
         Item item = getItem((key = (HashKey)keys.nextElement()).key);
         if(types != null) {
            for(int n = 0; n < types.length; ++n) {
               if(item.typeId == types[n]) {
                  result.addElement(item);
                  break;
               }
            }
         } else {
            result.addElement(item);
         }
      }

   }

   public static void saveActiveItems(DataOutputStream out) throws Exception {
      out.writeInt(itemCount);
      out.writeInt(activeItems.size());
      Enumeration keys = activeItems.keys();

      while(keys.hasMoreElements()) {
         Item item = getItem(((HashKey)keys.nextElement()).key);
         out.writeInt(item.id);
         out.writeByte(item.count);
         out.writeByte(item.useCount);
      }

   }

   public static void loadActiveItems(DataInputStream in, boolean lenient) {
      System.gc();

      try {
         int savedCount = in.readInt();
         if(!lenient && savedCount != itemCount) {
            throw new RuntimeException();
         } else {
            int count = in.readInt();
            activeItems.clear();

            for(int n = 0; n < count; ++n) {
               Item item = getItem(in.readInt());
               item.count = in.readByte();
               item.useCount = in.readByte();
               activeItems.put(new HashKey(item.id), getString(TEXT_14));
            }
         }
      } catch (Exception e) {
         throw new RuntimeException();
      }

      System.gc();
   }

   public static void loadTileData(DataInputStream in) {
      clearTileData();

      try {
         in.readShort();
         short skipCount = in.readShort();

         int n;
         for(n = 0; n < skipCount; ++n) {
            in.readByte();
            in.readByte();
         }

         n = in.readShort() + 1;
         tileData = new byte[n][][];

         int tile;
         for(tile = 1; tile < tileData.length; ++tile) {
            int rowCount = in.readShort();
            byte[][] rows = new byte[rowCount][];

            for(int row = 0; row < rows.length; ++row) {
               short length;
               if((length = in.readShort()) > 0) {
                  rows[row] = new byte[length];

                  for(int b = 0; b < rows[row].length; ++b) {
                     rows[row][b] = in.readByte();
                  }
               }
            }

            tileData[tile] = rows;
         }

      } catch (Exception e) {
         throw new RuntimeException();
      }
   }

   public static void clearTileData() {
      tileData = null;
      System.gc();
   }

   public static int getTileWidth(int tile) {
      return tileData[tile][0][0];
   }

   public static int getTileHeight(int tile) {
      return tileData[tile][0][1];
   }

   public static int getTileFrameCount(int tile) {
      return tileData[tile][0].length - 2;
   }

   public static int getTileAttr(int tile, int index) {
      return tileData[tile][0][index + 2];
   }

   // A one-byte row refers to another row of the same tile.
   public static byte[] getTileData(int tile, int index) {
      byte[][] rows;
      byte[] row;
      if((row = (rows = tileData[tile])[index + 1]) == null) {
         return null;
      } else if(row.length == 1) {
         return rows[row[0] + 1];
      } else {
         return row;
      }
   }

   public static Sprite loadEffect(int id) {
      return loadSprite(4000 + id);
   }

   public static void loadStrings() throws Exception {
      SaveManager.openResource("/", "tek.bin");
      int count = SaveManager.reader.readInt();
      strings = new String[count];

      for(int n = 0; n < count; ++n) {
         strings[n] = SaveManager.reader.readUTF();
      }

      SaveManager.closeResource();
   }

   public static String getString(int index) {
      return strings[index];
   }

   static {
      constCounter = 0;
      TEXT_0 = constCounter++;
      TEXT_1 = constCounter++;
      TEXT_2 = constCounter++;
      TEXT_3 = constCounter++;
      ++constCounter;
      TEXT_5 = constCounter++;
      TEXT_6 = constCounter++;
      TEXT_7 = constCounter++;
      TEXT_8 = constCounter++;
      TEXT_9 = constCounter++;
      TEXT_10 = constCounter++;
      TEXT_11 = constCounter++;
      TEXT_12 = constCounter++;
      TEXT_13 = constCounter++;
      TEXT_14 = constCounter++;
      TEXT_15 = constCounter++;
      TEXT_16 = constCounter++;
      TEXT_17 = constCounter++;
      TEXT_18 = constCounter++;
      TEXT_19 = constCounter++;
      TEXT_20 = constCounter++;
      TEXT_21 = constCounter++;
      TEXT_22 = constCounter++;
      TEXT_23 = constCounter++;
      TEXT_24 = constCounter++;
      TEXT_25 = constCounter++;
      TEXT_26 = constCounter++;
      TEXT_27 = constCounter++;
      TEXT_28 = constCounter++;
      IMG_6000 = 6000;
      IMG_6001 = 6001;
      IMG_6002 = 6002;
      IMG_6011 = 6011;
      IMG_6012 = 6012;
      IMG_6013 = 6013;
      IMG_6015 = 6015;
      IMG_6016 = 6016;
      IMG_6017 = 6017;
      IMG_6018 = 6018;
      IMG_6027A = 6027;
      IMG_6022 = 6022;
      IMG_6023 = 6023;
      IMG_6024 = 6024;
      IMG_6025 = 6025;
      IMG_6027 = 6027;
      IMG_6028 = 6028;
      IMG_6031 = 6031;
      IMG_6032 = 6032;
      IMG_6033 = 6033;
      IMG_6034 = 6034;
      IMG_6035 = 6035;
      IMG_6036 = 6036;
      IMG_6037 = 6037;
      IMG_6038 = 6038;
      IMG_6039 = 6039;
      IMG_6041 = 6041;
      IMG_6042 = 6042;
      IMG_6043 = 6043;
      IMG_6044 = 6044;
      IMG_6045 = 6045;
      IMG_6048 = 6048;
      IMG_6051 = 6051;
      IMG_6052 = 6052;
      IMG_6053 = 6053;
      IMG_6054 = 6054;
      IMG_6055 = 6055;
      IMG_6056 = 6056;
      IMG_6057 = 6057;
      IMG_6061 = 6061;
      IMG_6062 = 6062;
      IMG_6063 = 6063;
      IMG_6064 = 6064;
      IMG_6065 = 6065;
      IMG_6066 = 6066;
      IMG_6067 = 6067;
      IMG_6068 = 6068;
      IMG_6100 = 6100;
      IMG_6101 = 6101;
      IMG_6103 = 6103;
      IMG_6104 = 6104;
      IMG_6105 = 6105;
   }
}
