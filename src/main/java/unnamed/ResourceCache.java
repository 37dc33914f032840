/*
 * Holds the game's shared runtime data in static tables. These are images decoded from .img
 * resources with a least-recently-used list, named sprite tables and actor rules, frame sets, flag
 * slots, the item catalogue with the player's held items, tile bytes and the string table.
 * loadSprite is the entry for images; on a miss it goes through readSprite, which trims the cache
 * and, when SaveManager reports low memory, evicts in batches before opening the file. imageCache
 * and lruOrder must stay in step, so removals go through unloadSprite or clearImages. The
 * save/restore pairs handle only mutable state (flag states, held counts) and need the matching
 * load method, plus loadStrings for items, to have run first.
 */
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

   /**
    * Maps IdKey to decoded Sprite; readSprite adds entries here and loadSprite then records the
    * same id in lruOrder.
    */
   private static Hashtable imageCache = new Hashtable();
   /**
    * Reusable key for activeItems lookups; anything stored in a table gets its own new IdKey,
    * because this one is overwritten on every call.
    */
   private static IdKey slotKey = new IdKey();
   /**
    * Image ids from least to most recently used; index 0 is the first to be evicted.
    */
   private static Vector lruOrder = new Vector();
   /**
    * Scratch key for imageCache lookups, overwritten by each loadSprite, isLoaded and unloadSprite
    * call.
    */
   private static IdKey lookupKey = new IdKey();
   /**
    * Ids are copied here before unloading because unloadSprite removes entries from lruOrder,
    * which would shift the indices being read.
    */
   private static int[] batchIds = new int[Constants.batchSize];
   private static Hashtable spriteTables = new Hashtable();
   private static Hashtable controls = new Hashtable();
   /**
    * Indexed by the index stored with each entry, not by read order, so unlisted slots stay null.
    */
   private static FrameSet[] frameSets = null;
   private static FlagSlot[] flagSlots = null;
   /**
    * Length of items, the stored count plus one; saveActiveItems writes it so a later load can
    * detect a different catalogue.
    */
   private static int itemCount = 0;
   public static Item[] items = null;
   /**
    * Keys are the ids of items the player holds; the values are only the TEXT_NONE string and are
    * never read here.
    */
   private static Hashtable activeItems = new Hashtable();
   public static byte[][][] tileData;
   private static String[] strings;
   private static int constCounter;
   // Indices into the string table, assigned in order; index 4 is skipped.
   public static final int PAUSE_LINE_1;
   public static final int PAUSE_LINE_2;
   public static final int CONST_C;
   public static final int CONST_D;
   public static final int CONST_E;
   public static int CONST_F;
   public static final int CONST_G;
   public static final int CONST_H;
   public static final int CONST_I;
   public static final int CONST_J;
   public static final int CONST_K;
   public static final int CONST_L;
   public static final int CONST_M;
   public static final int TEXT_NONE;
   public static final int TEXT_UNEQUIP;
   public static final int TEXT_MISSION_STATE;
   public static final int TEXT_STAT_TOO_LOW;
   public static final int VICTORY_TEXT;
   public static final int DEFEAT_TEXT;
   public static final int CONST_T;
   public static final int STR_BUY_PRICE;
   public static final int STR_SELL_PRICE;
   public static final int STR_MONEY;
   public static final int STR_STACK_FULL;
   public static final int STR_CHOICE_HINT;
   public static final int STR_CHOICE_HINT_EN;
   public static final int HEADER_TEXT;
   public static final int CONST_AD;
   // Image ids in the /other/ directory.
   public static int SPRITE_FONT;
   public static int SPRITE_BOTTOM_ICONS;
   public static int SPRITE_FRAME_CORNERS;
   public static int SPRITE_PILL_CORNERS;
   public static int SPRITE_PANEL_TOP;
   public static int SPRITE_PANEL_LEFT;
   public static int SPRITE_PANEL_RIGHT;
   public static int SPRITE_PANEL_BOTTOM;
   public static int SPRITE_PANEL_ICONS;
   public static int SPRITE_BANNER_CAPS;
   public static int SPRITE_TAB_CURSOR;
   public static int SPRITE_BAR_LABELS;
   public static int SPRITE_SMALL_DIGITS;
   public static int SPRITE_LEVEL_HP_LABELS;
   public static int SPRITE_TITLE_BAR;
   public static int SPRITE_TITLE_CAPS;
   public static int SPRITE_TABS;
   public static int SPRITE_ARROWS;
   public static int SPRITE_MONEY_DIGITS;
   public static int SPRITE_STAT_ICONS;
   public static int SPRITE_STAT_NAMES;
   public static int SPRITE_COMPARE_ARROWS;
   public static int SPRITE_MENU_ICONS;
   public static int SPRITE_ITEM_ICONS;
   public static int SPRITE_UNEQUIP;
   public static int SPRITE_PORTRAIT_FRAME;
   public static int SPRITE_MONEY_PANEL;
   public static int NEXT_ARROW;
   public static int MONEY_ICON;
   public static int SPOTLIGHT_CORNERS;
   public static int STATUS_FRAME_SPRITE;
   public static int TITLE_BACKGROUND;
   public static int TITLE_LOGO;
   public static int TITLE_SUBTITLE;
   public static int TITLE_PRESS_HINT;
   public static int TITLE_MENU_LABELS;
   public static int TITLE_ANIMATION_LEFT;
   public static int TITLE_ANIMATION_RIGHT;
   public static int TURN_MARKER_SPRITE;
   public static int GAIN_DIGITS;
   public static int LOSS_DIGITS;
   public static int AUX_GAIN_DIGITS;
   public static int AUX_LOSS_DIGITS;
   public static int POPUP_ICON;
   public static int EFFECT_ICON_LEFT;
   public static int EFFECT_ICON_RIGHT;
   public static int INTRO_IMAGE_1;
   public static int INTRO_IMAGE_2;
   public static int INTRO_IMAGE_3;
   public static int TARGET_POINTER_LEFT;
   public static int TARGET_POINTER_RIGHT;

   /**
    * A hit returns the cached sprite and moves its id to the LRU tail; a miss reads it and appends
    * the id. A null result (non-positive id or missing resource) records nothing.
    */
   public static Sprite loadSprite(int id) {
      lookupKey.value = id;
      Sprite sprite;
      if(!isCached(lookupKey)) {
         if((sprite = readSprite(id)) != null) {
            // A new key is stored because lookupKey is overwritten on every call.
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
      // Zero or one entries leave nothing to reorder.
      if(lruOrder.size() <= 1) {
         return;
      } else {
         int index;
         // An entry already at the tail stays where it is; a missing key gives -1 and fails the
         // range check below, so nothing moves.
         if((index = lruOrder.indexOf(key)) >= lruOrder.size() - 1) {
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

   /**
    * Runs when the cache is above cacheHigh, or above cacheLow when forced, and unloads from the
    * LRU head down to cacheLow plus one images. Example: cacheLow 20 and 31 images give excess 31
    * - 20 - 1 = 10, leaving 21.
    */
   public static void trimCache(boolean force) {
      if(imageCache.size() > Constants.cacheHigh || force && imageCache.size() > Constants.cacheLow) {
         int excess = imageCache.size() - Constants.cacheLow - 1;

         for(int n = 0; n < excess; ++n) {
            IdKey oldest;
            // Each unloadSprite removes the head, so the next pass sees the next oldest id.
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

   /**
    * Decodes an image and puts it in imageCache but not in lruOrder, which loadSprite handles.
    * Non-positive ids and unopenable resources give null; an IOException closes the resource and
    * is rethrown as RuntimeException.
    */
   private static Sprite readSprite(int id) {
      if(id <= 0) {
         return null;
      } else {
         // Room is made before the new sprite is added, so it can never be chosen for eviction
         // here.
         trimCache(false);
         if(SaveManager.lowMemory()) {
            evictOldest();
         }

         int dirIndex;
         // Ids whose thousands part exceeds 6000 are rejected with a RuntimeException.
         if((dirIndex = id / 1000) > 6000) {
            throw new RuntimeException();
         } else {
            try {
               // Example: id 6012 gives dirIndex 6, directory SPRITE_DIRS[5] "/other/" and file
               // "12.img"; loadEffect(3) asks for 4003, which reads "/effect/3.img".
               String dir = SPRITE_DIRS[dirIndex - 1];
               StringBuffer fileName;
               (fileName = new StringBuffer()).append(id - dirIndex * 1000).append(".img");
               SaveManager.openResource(dir, fileName.toString());
               if(SaveManager.reader == null) {
                  return null;
               } else {
                  // The stream starts with width and height ints; the Sprite constructor reads the
                  // rest from the same open reader, so closeResource must wait until it returns.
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
         // Stops once the list has two or fewer entries. Since batch is at most last, the tail
         // entry always survives a pass. Example: 5 entries and batchSize 8 give last 4 and batch
         // 4, unloading the four oldest.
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

         // The collector runs and the thread sleeps a second before lowMemory is checked again, so
         // freed images can be reclaimed first.
         System.gc();

         try {
            Thread.sleep(1000L);
         } catch (Exception e) {
            ;
         }
      } while(SaveManager.lowMemory() && imageCache.size() > 1);

   }

   /**
    * Removes the id from both the cache and the LRU list; ids that are not cached are ignored.
    */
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

   /**
    * Drops every table except the strings; the load methods must run again before any getter that
    * reads frame sets, flag slots, items or tiles.
    */
   public static void clearAll() {
      clearImages();
      spriteTables.clear();
      controls.clear();
      clearItems();
      clearFrameSets();
      clearFlagSlots();
      activeItems.clear();
      clearTileData();
   }

   public static SpriteTable getSpriteTable(String name) {
      return (SpriteTable)spriteTables.get(name);
   }

   /**
    * The first registration under a name wins; later puts with that name are ignored.
    */
   public static void putSpriteTable(String name, SpriteTable table) {
      if(!spriteTables.containsKey(name)) {
         spriteTables.put(name, table);
      }

   }

   public static ActorRule getControl(String name) {
      return (ActorRule)controls.get(name);
   }

   /**
    * As with sprite tables, the first rule stored under a name is kept and later ones are dropped.
    */
   public static void putControl(String name, ActorRule rule) {
      if(!controls.containsKey(name)) {
         controls.put(name, rule);
      }

   }

   public static FrameSet getFrameSet(int index) {
      return frameSets[index];
   }

   /**
    * The array holds count + count/10 + 1 slots so stored indices may run past count; for example,
    * count 50 gives 56 slots, 0 to 55. Any IOException becomes a RuntimeException.
    */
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

   /**
    * Slots are sized count + count/10, so count 40 gives 44; each entry goes to its stored index,
    * and others stay null.
    */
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

   /**
    * Writes the array length, then one boolean per non-null slot in index order; with empty set,
    * only a zero count is written. restoreFlagSlots skips the same null slots, so both sides must
    * share one null pattern.
    */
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

   /**
    * In strict mode a count that differs from the loaded slot array throws; lenient mode accepts
    * it, and a saved count of 0 restores nothing.
    */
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
         // Returns the slot's values on each change of state; a one-shot slot already on returns
         // null, so a caller sees null as already fired. A null slot throws.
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

   /**
    * A null slot throws RuntimeException; an index beyond the array throws from the array access.
    */
   public static boolean getFlag(int index) {
      FlagSlot slot;
      if((slot = flagSlots[index]) != null) {
         return slot.on;
      } else {
         throw new RuntimeException();
      }
   }

   private static void clearItems() {
      items = null;
   }

   /**
    * Items are placed at their own id in an array of count + 1, so ids up to count fit; a larger
    * id fails and is rethrown as RuntimeException.
    */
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

   /**
    * An id out of range, or a call before loadItems, returns null instead of throwing.
    */
   public static Item getItem(int id) {
      try {
         return items[id];
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Stream order: id, type byte, name, description, price short, then two short-field lists.
    */
   private static Item readItem(DataInputStream in) throws Exception {
      int id = in.readInt();
      byte typeId = in.readByte();
      String name = SaveManager.readString(in);
      String description = SaveManager.readString(in);
      short price = in.readShort();
      short[] first = SaveManager.readShortFields(in);
      short[] second = SaveManager.readShortFields(in);
      return new Item(id, typeId, name, description, price, first, second);
   }

   /**
    * Ids of zero or less are skipped. Each other item is appended and then removed again if its
    * type matches any entry in excludedTypes, so the result keeps the order of ids.
    */
   public static void collectItems(short[] ids, Vector result, short[] excludedTypes) {
      for(int n = 0; n < ids.length; ++n) {
         if(ids[n] > 0) {
            Item item = getItem(ids[n]);
            result.addElement(item);

            for(int t = 0; t < excludedTypes.length; ++t) {
               if(item.type == excludedTypes[t]) {
                  result.removeElement(item);
               }
            }
         }
      }

   }

   /**
    * The first positive gain for an unheld item zeroes count and useCount before adding. A total
    * below 1 is clamped to 0 and the id is dropped from activeItems. Example: holding 2 with
    * amount -3 gives -1, stored as 0, and the item is no longer held.
    */
   public static void adjustItemStack(int id, int amount) {
      slotKey.value = id;
      Item item = getItem(id);
      if(!activeItems.containsKey(slotKey) && amount > 0) {
         item.count = 0;
         item.useCount = 0;
         // A new IdKey is stored because slotKey is overwritten by later calls.
         activeItems.put(new IdKey(id), getString(TEXT_NONE));
      }

      item.count += amount;
      if(item.count < 1) {
         item.count = 0;
         activeItems.remove(slotKey);
      }

   }

   public static boolean hasItem(int id, int amount) {
      slotKey.value = id;
      // The containsKey check comes first, so getItem is reached only for held ids.
      return activeItems.containsKey(slotKey) && getItem(id).count >= amount;
   }

   /**
    * Clears result first; null types lists every held item. The order follows Hashtable
    * enumeration, not ids.
    */
   public static void listActiveItems(short[] types, Vector result) {
      result.removeAllElements();
      Enumeration keys = activeItems.keys();

      while(keys.hasMoreElements()) {
         Item item = getItem(((IdKey)keys.nextElement()).value);
         if(types != null) {
            for(int n = 0; n < types.length; ++n) {
               if(item.type == types[n]) {
                  result.addElement(item);
                  break;
               }
            }
         } else {
            result.addElement(item);
         }
      }

   }

   /**
    * Format: itemCount, the number of held items, then for each one its id int and its count and
    * useCount as single bytes, in enumeration order.
    */
   public static void saveActiveItems(DataOutputStream out) throws Exception {
      out.writeInt(itemCount);
      out.writeInt(activeItems.size());
      Enumeration keys = activeItems.keys();

      while(keys.hasMoreElements()) {
         Item item = getItem(((IdKey)keys.nextElement()).value);
         out.writeInt(item.id);
         out.writeByte(item.count);
         out.writeByte(item.useCount);
      }

   }

   /**
    * Strict mode throws when the saved catalogue size differs. Every count is zeroed and
    * activeItems cleared before reading, so items missing from the save end up unheld. Any failure
    * is rethrown as RuntimeException.
    */
   public static void loadActiveItems(DataInputStream in, boolean lenient) {
      System.gc();

      try {
         int savedCount = in.readInt();
         if(!lenient && savedCount != itemCount) {
            throw new RuntimeException();
         } else {
            int count = in.readInt();
            for(int n = 0; n < items.length; ++n) {
               if(items[n] != null) {
                  items[n].count = items[n].useCount = 0;
               }
            }
            activeItems.clear();

            for(int n = 0; n < count; ++n) {
               Item item = getItem(in.readInt());
               item.count = in.readByte();
               item.useCount = in.readByte();
               activeItems.put(new IdKey(item.id), getString(TEXT_NONE));
            }
         }
      } catch (Exception e) {
         throw new RuntimeException();
      }

      System.gc();
   }

   /**
    * Format: one ignored short, a short count of byte pairs that are skipped, then the tile count.
    * The array gets that count plus one entries with slot 0 left null, so tiles are numbered from
    * 1. Each tile has a row count and then rows of short length plus bytes; a length of zero or
    * less leaves the row null.
    */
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

   /**
    * Row 0 of a tile is [width, height, attributes...]; for example a row 0 of length 5 gives 3
    * frames, and getTileAttr(t, 2) reads its byte 4.
    */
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

   /**
    * Effect ids are offset by 4000, so loadSprite maps them to the fourth directory.
    */
   public static Sprite loadEffect(int id) {
      return loadSprite(4000 + id);
   }

   /**
    * Reads a count and then that many UTF strings from the root resource; it must run before
    * getString, which the item methods use for TEXT_NONE.
    */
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
      // Assigns indices 0 to 3, skips 4, then runs from CONST_E at 5 to CONST_AD at 28, so the
      // string table needs at least 29 entries.
      constCounter = 0;
      PAUSE_LINE_1 = constCounter++;
      PAUSE_LINE_2 = constCounter++;
      CONST_C = constCounter++;
      CONST_D = constCounter++;
      ++constCounter;
      CONST_E = constCounter++;
      CONST_F = constCounter++;
      CONST_G = constCounter++;
      CONST_H = constCounter++;
      CONST_I = constCounter++;
      CONST_J = constCounter++;
      CONST_K = constCounter++;
      CONST_L = constCounter++;
      CONST_M = constCounter++;
      TEXT_NONE = constCounter++;
      TEXT_UNEQUIP = constCounter++;
      TEXT_MISSION_STATE = constCounter++;
      TEXT_STAT_TOO_LOW = constCounter++;
      VICTORY_TEXT = constCounter++;
      DEFEAT_TEXT = constCounter++;
      CONST_T = constCounter++;
      STR_BUY_PRICE = constCounter++;
      STR_SELL_PRICE = constCounter++;
      STR_MONEY = constCounter++;
      STR_STACK_FULL = constCounter++;
      STR_CHOICE_HINT = constCounter++;
      STR_CHOICE_HINT_EN = constCounter++;
      HEADER_TEXT = constCounter++;
      CONST_AD = constCounter++;
      // All these ids lie in the 6000 range, so they load from "/other/"; for example,
      // SPRITE_PANEL_TOP 6012 reads "/other/12.img".
      SPRITE_FONT = 6000;
      SPRITE_BOTTOM_ICONS = 6001;
      SPRITE_FRAME_CORNERS = 6002;
      SPRITE_PILL_CORNERS = 6011;
      SPRITE_PANEL_TOP = 6012;
      SPRITE_PANEL_LEFT = 6013;
      SPRITE_PANEL_RIGHT = 6015;
      SPRITE_PANEL_BOTTOM = 6016;
      SPRITE_PANEL_ICONS = 6017;
      SPRITE_BANNER_CAPS = 6018;
      SPRITE_TAB_CURSOR = 6022;
      SPRITE_BAR_LABELS = 6023;
      SPRITE_SMALL_DIGITS = 6024;
      SPRITE_LEVEL_HP_LABELS = 6025;
      SPRITE_TITLE_BAR = 6027;
      SPRITE_TITLE_CAPS = 6028;
      SPRITE_TABS = 6031;
      SPRITE_ARROWS = 6032;
      SPRITE_MONEY_DIGITS = 6033;
      SPRITE_STAT_ICONS = 6034;
      SPRITE_STAT_NAMES = 6035;
      SPRITE_COMPARE_ARROWS = 6036;
      SPRITE_MENU_ICONS = 6037;
      SPRITE_ITEM_ICONS = 6038;
      SPRITE_UNEQUIP = 6039;
      SPRITE_PORTRAIT_FRAME = 6041;
      SPRITE_MONEY_PANEL = 6042;
      NEXT_ARROW = 6043;
      MONEY_ICON = 6044;
      SPOTLIGHT_CORNERS = 6045;
      STATUS_FRAME_SPRITE = 6048;
      TITLE_BACKGROUND = 6051;
      TITLE_LOGO = 6052;
      TITLE_SUBTITLE = 6053;
      TITLE_PRESS_HINT = 6054;
      TITLE_MENU_LABELS = 6055;
      TITLE_ANIMATION_LEFT = 6056;
      TITLE_ANIMATION_RIGHT = 6057;
      TURN_MARKER_SPRITE = 6061;
      GAIN_DIGITS = 6062;
      LOSS_DIGITS = 6063;
      AUX_GAIN_DIGITS = 6064;
      AUX_LOSS_DIGITS = 6065;
      POPUP_ICON = 6066;
      EFFECT_ICON_LEFT = 6067;
      EFFECT_ICON_RIGHT = 6068;
      INTRO_IMAGE_1 = 6100;
      INTRO_IMAGE_2 = 6101;
      INTRO_IMAGE_3 = 6103;
      TARGET_POINTER_LEFT = 6104;
      TARGET_POINTER_RIGHT = 6105;
   }
}
