/*
 * Static helpers for bundled resources and persistent data: opening resources into a shared
 * reader, parsing text tables from length-prefixed strings, reading and writing arrays, record
 * store access, and saving and loading game slots. A slot's state goes to the record "record" plus
 * the slot number, its flags to "funcr" plus the slot, and the play times of all slots to one
 * "time" record. loadSlot and saveSlot need setGame first and must read and write fields in the
 * same order, so a change to one must be mirrored in the other. Static scratch state such as the
 * reader, the byte buffer and the split stacks is shared between calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveManager {


    /**
     * Stream of the resource last opened by openResource; null after a failed open or a successful
     * closeResource.
     */
    public static DataInputStream reader;

    /**
     * Reused for each resource path, so each open first clears it.
     */
    private static StringBuffer pathBuffer = new StringBuffer();

    // index 0 holds the last saved slot, the others the play time of each slot
    private static long[] timestamps = new long[4];


    /**
     * Scratch bytes for readString; a string longer than 51200 bytes makes readFully throw, and
     * readString then returns null.
     */
    public static byte[] buffer = new byte[51200];


    /**
     * Seeded with the start time, so sequences differ between runs.
     */
    private static Random rng = new Random(System.currentTimeMillis());

    /**
     * Separator positions filled by findSeparators: outerSplits for the lines of a table,
     * innerSplits for the fields of the line in progress.
     */
    private static IntStack outerSplits = new IntStack(256);
    private static IntStack innerSplits = new IntStack(256);

    /**
     * Opens dir + file as a class resource and sets reader; a missing resource returns false and
     * leaves reader null. When free memory is under 10 KB it first runs the garbage collector and
     * waits 3 seconds.
     */
    public static boolean openResource(String dir, String file) {
        if (SaveManager.lowMemory()) {
            gcAndSleep(3000);
        }
        if (pathBuffer.length() > 0) {
            pathBuffer.delete(0, pathBuffer.length());
        }
        if (dir != null) {
            pathBuffer.append(dir);
        }
        pathBuffer.append(file);
        InputStream in;
        if ((in = SaveManager.class.getResourceAsStream(pathBuffer.toString())) != null) {
            reader = new DataInputStream(in);
            return true;
        } else {
            reader = null;
            return false;
        }
    }


    
  
    /**
     * If close throws, reader keeps its old value.
     */
    public static void closeResource() {
        if (reader != null) {
            try {
                reader.close();
                reader = null;
            } catch (IOException ex) {
            }
        }
    }

   
    /**
     * The remainder lies in -(bound-1)..bound-1 and Math.abs folds it to 0..bound-1 for a positive
     * bound; a bound of 0 throws ArithmeticException.
     */
    public static int randomInt(int bound) {
        return Math.abs(rng.nextInt() % bound);
    }

    /**
     * Splits raw into lines at leadingSymbol and each line into fields at
     * groupSymbol; a field may be wrapped in double quotes, and when splitting
     * at spaces the spaces inside quotes are kept.
     *
     * @throws NullPointerException
     * @return String[lineNum][fieldNum]
     */
    public static Object[] splitTable(String raw, char leadingSymbol, char groupSymbol) {
        // findSeparators returns the number of pieces, and the last piece is dropped, so each line
        // must end with the separator: "a b;c;" gives the two lines "a b" and "c", while text
        // after the last ';' is lost.
        Object[] result = new Object[findSeparators(raw, leadingSymbol, 0, raw.length(), outerSplits) - 1];
        for (int i = 0; i < result.length; i++) {
            // Line i lies between outer separators i and i+1, and the +1 skips the separator
            // itself; here every piece is kept, so two adjacent spaces give an empty field.
            String[] arr = new String[findSeparators(raw, groupSymbol, outerSplits.itemAt(i) + 1, outerSplits.itemAt(i + 1), innerSplits)];
            for (int j = 0; j < arr.length; j++) {
                int s = innerSplits.itemAt(j) + 1;
                // Drops one leading and one trailing quote, so a quoted field a b yields the text
                // a b without the quotes.
                if (raw.charAt(s) == '"') {
                    s++;
                }
                int e = innerSplits.itemAt(j + 1);
                if (raw.charAt(e - 1) == '"') {
                    e--;
                }
                arr[j] = raw.substring(s, e);
            }
            result[i] = arr;
        }
        return result;
    }

    /**
     * Pushes start-1, then each separator position outside quotes in [start, end), then end, so
     * consecutive entries bound each piece; returns the piece count. Quotes toggle only when
     * splitting at spaces. Example: "1 2" from 0 to 3 stores -1, 1, 3 and returns 2.
     */
    private static int findSeparators(String raw, char leadingSymbol, int start, int end, IntStack saveTo) {
        boolean outsideQuotes = true;

        saveTo.clear();
        saveTo.push(start - 1);
        for (int i = start; i < end; i++) {
            char c = raw.charAt(i);
            if (leadingSymbol == ' ' && c == '"') {
                outsideQuotes = !outsideQuotes;
            }
            if (outsideQuotes && c == leadingSymbol) {
                saveTo.push(i);
            }
        }
        saveTo.push(end);
        return saveTo.count - 1;
    }

    /**
     * A zero length byte gives null; 255 means a 2-byte length follows, otherwise the byte is the
     * length. The bytes are decoded as UTF-8 through the shared buffer, and any read or decode
     * failure returns null.
     */
    public static String readString(DataInputStream in) {
        try {
            int len = in.readUnsignedByte();
            if (len <= 0) {
                return null;
            }
            if (len == 255) {
                len = in.readUnsignedShort();
                // The stored length is low byte first, while readUnsignedShort reads high byte
                // first, so the bytes are swapped: stored 0x34 0x12 is read as 0x3412 and becomes
                // 0x1234, 4660.
                len = (len << 8) & 0xFF00 | (len >> 8) & 0xFF;
            }
            in.readFully(buffer, 0, len);


            if (len < buffer.length) {
                buffer[len] = 0;
            }
            return new String(buffer, 0, len, "UTF-8");
        } catch (Exception ex) {
        }
        return null;
    }

        /**
         * Parses one string into lines at ';' and fields at spaces; null or empty text returns
         * null.
         */
        public static Object[] readFields(DataInputStream in) {
        String text;
        if ((text = SaveManager.readString(in)) != null && text.length() > 0) {
                return SaveManager.splitTable(text, ';', ' ');
        }
        return null;
    }
        
        /**
         * Same parse as readFields, but the table is handed to a new RingBuffer.
         */
        public static RingBuffer readConfigLine(DataInputStream in) {
        String text;
        if ((text = SaveManager.readString(in)) != null && text.length() > 0) {
                return new RingBuffer(SaveManager.splitTable(text, ';', ' '));
        }
        return null;
    }

    /**
     * Uses only the first line; each field is parsed as a decimal int and cut to 16 bits, so 70000
     * becomes 4464. A non-numeric field throws NumberFormatException to the caller.
     */
    public static short[] readShortFields(DataInputStream in) {
        Object[] lines;
        if ((lines = readFields(in)) != null) {
            String[] line;
            short[] arr = new short[(line = (String[]) lines[0]).length];
            for (int i = 0; i < line.length; i++) {
                arr[i] = (short) Integer.parseInt(line[i]);
            }
            return arr;
        } else {
            return null;
        }
    }

    /**
     * Same as readShortFields without the cut to 16 bits.
     */
    public static int[] readIntFields(DataInputStream in) {
        Object[] lines;
        if ((lines = readFields(in)) != null) {
            String[] line;
            int[] arr = new int[(line = (String[]) lines[0]).length];
            for (int i = 0; i < line.length; i++) {
                arr[i] = Integer.parseInt(line[i]);
            }
            return arr;
        } else {
            return null;
        }
    }
    
         /**
          * Parses the characters from startIdx up to endIdx, exclusive, with an optional leading
          * minus, walking back from the last digit with a growing power of ten; every character
          * must be a digit. Example: "-42" with 0 and 3 sets the multiplier to -1, then 2*1 + 4*10
          * = 42, giving -42.
          */
         public static int parseIntRange(String raw, int startIdx, int endIdx) {
        int multiplier = 1;
        if (raw.charAt(startIdx) == '-') {
            multiplier = -1;
            startIdx++;
        }
        int out = 0;
        for (int scale = 1; --endIdx > startIdx - 1; scale *= 10) {
            out += (raw.charAt(endIdx) - 48) * scale;
        }
        return out * multiplier;
    }

    /**
     * values and target may be null, giving empty values and -1 targets; otherwise they must be at
     * least as long as names.
     */
    public static void fillMenuItems(Vector items, String[] names, String[] values, int[] target) {
        int i;

        items.removeAllElements();
        for (i = 0; i < names.length; i++) {
            items.addElement(new ItemEntry(names[i], values == null ? "" : values[i], target == null ? -1 : target[i]));
        }
    }

    /**
     * Adds an entry for each item in source that has a name, a positive count and a count
     * different from useCount, and whose type is in types. Keys 0, 1 and 2 get the item icon
     * sprite id, params[0] and the unused count; types 10..14 also get key 4 from
     * gradientColors[params[2]]. index is the item's position in source, and the break keeps one
     * entry per item.
     */
    public static void collectUnitEntries(short[] types, Vector source, Vector target, int index) {
        int i, j;
        Item o;
        target.removeAllElements();
        for (i = 0; i < source.size(); i++) {
            if ((o = (Item) source.elementAt(i)) != null && o.name != null && (o.count > 0) && o.count != o.useCount) {
                for (j = 0; j < types.length; j++) {
                    if (o.type == types[j]) {
                        ItemEntry entry = new ItemEntry(o.name, o.description, index);
                        entry.index = i;
                        entry.setValue((byte) 0, ResourceCache.SPRITE_ITEM_ICONS);
                        entry.setValue((byte) 1, o.params[0]);
                        entry.setValue((byte) 2, o.count - o.useCount);
                        if (o.type >= 10 && o.type <= 14) {
                            entry.setValue((byte) 4, ScreenRenderer.gradientColors[o.params[2]]);
                        }
                        target.addElement(entry);
                        break;
                    }
                }
            }
        }
    }

    /**
     * For each positive id, in order, adds an entry for the first matching item; ids with no match
     * are skipped and a repeated id adds a second entry. Keys 0, 1 and 2 get the icon sprite id,
     * params[0] and params[2].
     */
    public static void collectItemEntries(short[] itemIds, Vector items, Vector target, int slot) {
        int i, j;
        short o;
        Item it;

        target.removeAllElements();
        for (i = 0; i < itemIds.length; i++) {
            if ((o = itemIds[i]) > 0) {
                for (j = 0; j < items.size(); j++) {
                    if ((it = (Item) items.elementAt(j)) != null && it.id == o) {
                        ItemEntry entry = new ItemEntry(it.name, it.description, slot);
                        entry.setValue((byte) 0, ResourceCache.SPRITE_ITEM_ICONS);
                        entry.setValue((byte) 1, it.params[0]);
                        entry.setValue((byte) 2, it.params[2]);
                        entry.index = j;
                        target.addElement(entry);
                        break;
                    }
                }
            }
        }
    }
    
   

    public static int signum(int value) {
        if (value > 0) {
            return 1;
        } else if (value < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Limits value to 0..max: clamp(9, 7) is 7 and clamp(-2, 7) is 0.
     */
    public static int clamp(int value, int max) {
        if (value < 0) {
            return 0;
        } else if (value > max) {
            return max;
        } else {
            return value;
        }
    }

    /**
     * Writes a length int, then the elements; null is written as length -1 so the reader can
     * return null.
     */
    public static void writeShortArray(DataOutputStream out, short[] array) throws Exception {
        if (array == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(array.length);
            for (int i = 0; i < array.length; i++) {
                out.writeShort(array[i]);
            }
        }
    }

    /**
     * Any negative length gives null; otherwise that many shorts must follow.
     */
    public static short[] readShortArray(DataInputStream in) throws Exception {
        int len;
        if ((len = in.readInt()) < 0) {
            return null;
        }
        short[] array = new short[len];
        for (int i = 0; i < array.length; i++) {
            array[i] = in.readShort();
        }
        return array;
    }

    /**
     * Same layout as writeShortArray with 4-byte elements, read back by readIntArray.
     */
    public static void writeIntArray(DataOutputStream out, int[] array) throws Exception {
        if (array == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(array.length);
            for (int i = 0; i < array.length; i++) {
                out.writeInt(array[i]);
            }
        }
    }

    public static int[] readIntArray(DataInputStream in) throws Exception {
        int len;
        if ((len = in.readInt()) < 0) {
            return null;
        }
        int[] array = new int[len];
        for (int i = 0; i < array.length; i++) {
            array[i] = in.readInt();
        }
        return array;
    }

    /**
     * Cells outside the actor's mapX by mapY grid are blocked; inside, the row-major tile y * mapX
     * + x is walkable when its value is below 7.
     */
    public static boolean isWalkable(Actor obj, int x, int y) {
        if (x < 0 || x > obj.mapX - 1) {
            return false;
        }
        if (y < 0 || y > obj.mapY - 1) {
            return false;
        }
        int index;
        if (((index = y * obj.mapX + x) >= 0 || index < obj.tileData.length) && obj.tileData[index] < 7) {
            return true;
        }
        return false;
    }

    /**
     * Less than 10 * 1024 = 10240 bytes of free heap counts as low.
     */
    public static boolean lowMemory() {
        if (Runtime.getRuntime().freeMemory() < 10 * 1024) {
            return true;
        }
        return false;
    }

    /**
     * An interrupt or other failure only ends the wait early.
     */
    private static void gcAndSleep(int ms) {
        try {
            System.gc();
            Thread.sleep(ms);
        } catch (Exception ex) {
        }
    }

  

    /**
     * Fills the whole array, so the stream must hold at least that many shorts; the parameter
     * hides the static buffer field.
     */
    public static void readShortsInto(DataInputStream in, short[] buffer) throws Exception {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = in.readShort();
        }
    }

    /**
     * Opens the store only if it already exists and decodes record 1 with readUTF; a missing
     * store, record or string returns null.
     */
    public static String readStoreString(String id) {
        RecordStore store = null;
        try {
            byte[] data = (store = RecordStore.openRecordStore(id, false)).getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            return in.readUTF();
        } catch (Exception ex) {
            closeStore(store);
            return null;
        }
    }

    /**
     * Returns 9999 when the store is missing or its data holds fewer than 4 bytes.
     */
    public static int readStoreInt(String id) {
        try {
            byte[] data;
            if ((data = readStoreBytes(id)) == null) {
                return 9999;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            return in.readInt();
        } catch (Exception ex) {
            return 9999;
        }
    }

    /**
     * Data lives in record 1; any failure, including a missing store, returns null after closing a
     * store that was opened.
     */
    public static byte[] readStoreBytes(String id) {
        RecordStore store = null;
        try {
            byte[] data = (store = RecordStore.openRecordStore(id, false)).getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            closeStore(store);
            return null;
        }
    }

    /**
     * With delete set, the old store is removed so it is recreated empty. An empty store gets the
     * data added, otherwise record 1 is overwritten. Returns false on any failure.
     */
    public static boolean writeStore(byte[] data, String id, boolean delete) {
        if (delete == true) {
            deleteStore(id);
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(id, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            closeStore(store);
            return false;
        }
    }

    // Closes a store that a failed read or write left open.
    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Failures, such as a missing store, are ignored.
     */
    private static void deleteStore(String id) {
        try {
            RecordStore.deleteRecordStore(id);
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the value as a 4-byte big-endian int, the form readStoreInt reads back.
     */
    public static boolean writeIntStore(int value, String id, boolean delete) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        DataOutputStream outs = new DataOutputStream(out);

        try {
            outs.writeInt(value);
        } catch (Exception ex) {
        }

        return writeStore(out.toByteArray(), id, delete);
    }

    /**
     * Returns true as soon as one of the listed classes exists.
     */
    public static boolean verifyHooks() {
        // A class that is found but cannot be instantiated or whose constructor cannot be accessed
        // also returns true; only when no listed name resolves is the result false.
        try {
            Class cl;
            Object o = null;
            for (int i = 0; i < ClassNames.names.length; i++) {
                try {
                    cl = Class.forName(ClassNames.names[i]);
                } catch (ClassNotFoundException ex) {
                    continue;
                }
                o = cl.newInstance();
                return true;
            }
        } catch (InstantiationException ex) {
            return true;
        } catch (IllegalAccessException ex) {
            return true;
        }
        return false;
    }

    /**
     * Game screen whose teams, money, missions and scene loadSlot and saveSlot read and rebuild.
     */
    private static GameScreen game = null;

    /**
     * set reference to the game screen so we can read and restore its state
     *
     */
    public static void setGame(GameScreen game) {
        SaveManager.game = game;
    }

    /**
     * Slot 0 holds the number of the last saved slot, not a time.
     */
    public static long getTimestamp(int slot) {
        return timestamps[slot];
    }

    /**
     * Text from formatTime; null until the time record is loaded or that slot is saved.
     */
    public static String getTimeLabel(int slot) {
        return timeLabels[slot];
    }
    private static long startMillis;   // System.currentTimeMillis() when the elapsed base was set
    private static long elapsedBase;   // time already accumulated before that moment
    private static String[] timeLabels = new String[4];
    /**
     * Slot of the last successful loadSlot or saveSlot; starts at 1.
     */
    private static int currentSlot = 1;

    public static int getCurrentSlot() {
        return currentSlot;
    }

    /**
     * Afterwards elapsedMillis returns millis plus the time passed since this call.
     */
    public static void setElapsedBase(long millis) {
        elapsedBase = millis;
        startMillis = System.currentTimeMillis();
    }

    private static long elapsedMillis() {
        return System.currentTimeMillis() - startMillis + elapsedBase;
    }

    /**
     * Without a time record nothing changes. A failed read sets the base to 0, and for slot > 0
     * the base is then set to that slot's stored time, so play time continues from it.
     */
    public static void loadTimes(int slot) {
        byte[] data;

        if ((data = readStoreBytes("time")) != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                for (int i = 0; i < timestamps.length; i++) {
                    timestamps[i] = in.readLong();
                    timeLabels[i] = SaveManager.formatTime(timestamps[i]);
                }
            } catch (Exception ex) {
                setElapsedBase(0);
            }

            if (slot > 0) {
                setElapsedBase(timestamps[slot]);
            }
        }
    }

    /**
     * Stores the slot's play time and the slot number in entry 0, then rewrites the whole record;
     * Math.abs keeps every stored value non-negative.
     */
    private static void saveTimes(int slot) {
        timestamps[slot] = elapsedMillis();
        timestamps[0] = slot;
        timeLabels[slot] = SaveManager.formatTime(timestamps[slot]);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            for (int i = 0; i < timestamps.length; i++) {
                timestamps[i] = Math.abs(timestamps[i]);
                out.writeLong(timestamps[i]);
            }
        } catch (Exception ex) {
        }

        writeStore(baos.toByteArray(), "time", true);
    }

    /**
     * Restores game state from fileIn when given, else from the slot's record. Returns null on
     * success, else a message string: one for a missing or empty record, another for any read
     * failure.
     */
    public static String loadSlot(int idx, DataInputStream fileIn) {
        String errorMsg = null;
        try {
            // Setting imageId to -1 makes the > 0 check treat it as unloaded on a later call.
            if (game.imageId > 0) {
                ResourceCache.unloadSprite(game.imageId);
                game.imageId = 0xFFFFFFFF;
            }

            DataInputStream in;
            if (fileIn != null) {
                in = fileIn;
            } else {
                byte[] data = SaveManager.readStoreBytes("record" + idx);
                if (data == null || data.length < 1) {
                    return "\u65e0\u6548\u5b58\u6863";
                }
                in = new DataInputStream(new ByteArrayInputStream(data));
            }

            // choose the arrays we want to read team members from
            Vector[] chosenTeams = new Vector[]{game.players, game.benchedPlayers};
            // Each team is a count, then per hero a template index and the hero's own fields;
            // current members are removed first.
            for (int t = 0; t < chosenTeams.length; t++) {
                int num = in.readInt();
                chosenTeams[t].removeAllElements();
                for (int i = 0; i < num; i++) {
                    Hero u = new Hero(in.readInt(), false);
                    u.load(in);
                    chosenTeams[t].addElement(u);
                }
            }

            // Slot -1 holds only active items and money after the teams; other slots hold the full
            // state.
            if (idx != -1) {
                // The second argument tells the loaders the data comes from a given stream, not a
                // record.
                ResourceCache.restoreFlagSlots(in, fileIn != null);
                ResourceCache.loadActiveItems(in, fileIn != null);
                game.restorePlayer = false;
                game.money = in.readInt();
                game.animName = in.readUTF();
                game.leaderId = in.readInt();
                game.speedLevel = in.readByte();

                game.missions = new Vector();
                int flagCount = in.readInt();
                for (int i = 0; i < flagCount; i++) {
                    SaveRecord f = new SaveRecord(0, null);
                    f.read(in);
                    game.missions.addElement(f);
                }

                game.savedSceneId = in.readInt();
                game.savedColumn = in.readInt();
                game.savedRow = in.readInt();
                game.savedFacing = in.readInt();
                game.savedMode = in.readInt();
                // Only a record load rebuilds the scene at the saved place, switches to view 4 and
                // restores the mode and play time; a stream load just fills the saved fields.
                if (fileIn == null) {
                    game.loadScene(game.savedSceneId, game.savedColumn, game.savedRow, game.savedFacing);
                    game.switchView(4, 0);
                    game.scene.savedMode = game.savedMode;
                    loadTimes(idx);
                }
            } else {
                ResourceCache.loadActiveItems(in, fileIn != null);
                game.money = in.readInt();
            }

            // When fileIn was given, this closes it too.
            in.close();

            byte[] data;
            // With no funcr record, flag enables are set by FlagStore.setEnabled with 4, 0 and
            // false.
            if ((data = SaveManager.readStoreBytes("funcr" + idx)) != null) {
                in = new DataInputStream(new ByteArrayInputStream(data));
                FlagStore.loadEnabled(in);
                in.close();
            } else {
                FlagStore.setEnabled((byte) 4, 0, false);


            }


        } catch (Exception ex) {
            return "\u8bfb\u6863\u5931\u8d25";
        }

        // Changes only when the whole load succeeds.
        currentSlot = idx;
        return errorMsg;
    }

    /**
     * Writes state in the order loadSlot reads it, to fileOut or to a buffer stored as the slot's
     * record. Record saves are refused with a message when the scene disallows saving or the hero
     * is on a blocked cell; stream saves skip both checks. Returns null on success.
     */
    public static String saveSlot(int slot, DataOutputStream fileOut) {
        String errorMsg = null;
        ByteArrayOutputStream bo = null;

        DataOutputStream out;
        Actor hero = game.scene.getActor(0);
        if (fileOut != null) {
            out = fileOut;
        } else {
            if (game.scene.saveAllowed == false) {
                return "\u6b64\u573a\u666f\u4e0d\u80fd";
            }
            // blockedCells holds column,row pairs, so pair i sits at indices 2i and 2i+1.
            for (int i = 0; i < game.scene.blockedCells.length / 2; i++) {
                if (hero.tileColumn == game.scene.blockedCells[i * 2] && hero.tileRow == game.scene.blockedCells[i * 2 + 1]) {
                    return "\u6b64\u4f4d\u7f6e\u4e0d\u80fd";
                }
            }
            bo = new ByteArrayOutputStream(10 * 1024);
            out = new DataOutputStream(bo);
        }

        try {
            Vector[] chosenTeams = new Vector[]{game.players, game.benchedPlayers};
            for (int t = 0; t < chosenTeams.length; t++) {
                out.writeInt(chosenTeams[t].size());
                for (int i = 0; i < chosenTeams[t].size(); i++) {
                    Hero u = (Hero) chosenTeams[t].elementAt(i);
                    out.writeInt(u.templateIndex);
                    u.save(out);
                }
            }

            if (slot != -1) {
                ResourceCache.saveFlagSlots(out, fileOut != null);
                ResourceCache.saveActiveItems(out);
                out.writeInt(game.money);
                out.writeUTF(game.animName);
                out.writeInt(game.leaderId);
                out.writeByte(game.speedLevel);

                out.writeInt(game.missions.size());
                for (int i = 0; i < game.missions.size(); i++) {
                    SaveRecord f = (SaveRecord) game.missions.elementAt(i);
                    f.write(out);
                }

                // The hero's tile and baseState become the saved column, row and facing that
                // loadSlot passes to loadScene.
                out.writeInt(game.scene.sceneId);
                out.writeInt(hero.tileColumn);
                out.writeInt(hero.tileRow);
                out.writeInt(hero.baseState);
                out.writeInt(game.scene.savedMode);

                if (fileOut == null) {
                    byte[] data = bo.toByteArray();
                    // The slot record is replaced whole before play times are saved, so a failed
                    // write returns with the time record untouched.
                    boolean result = writeStore(data, "record" + slot, true);
                    if (result == false) {
                        return "\u6587\u4ef6\u9519\u8bef";
                    }
                    saveTimes(slot);
                }

                // The hero actor is marked fixed after every full save, including stream saves.
                Actor b = game.scene.getActor(0);
                if (b != null) {
                    b.fixed = true;
                }
            } else {
                ResourceCache.saveActiveItems(out);
                out.writeInt(game.money);
            }

            out.close();

            // Flag data goes to this slot's funcr record on every successful path, including
            // stream saves and slot -1.
            bo = new ByteArrayOutputStream(400);
            boolean result;
            out = new DataOutputStream(bo);
            FlagStore.save(out);
            result = writeStore(bo.toByteArray(), "funcr" + slot, true);
            if (result == false) {
                return "\u6587\u4ef6\u9519\u8bef";
            }
            out.close();
        } catch (Exception ex) {
            return "\u5b58\u6863\u5931\u8d25";
        }
        // Any exception while writing returns a failure message and leaves currentSlot as it was.
        currentSlot = slot;
        return errorMsg;
    }

    /**
     * Whole hours capped at 99 and minutes 0..59, without padding: 3725000 ms is 3725 s, 1 hour 2
     * minutes, shown as 1:2. Under one minute shows 0:1 instead of 0:0.
     */
    private static String formatTime(long millis) {
        int secs = (int) (millis / 1000);
        int mins = (secs / 60) % 60;
        int hrs = (secs / 3600);
        if (mins == 0 && hrs == 0) {
            mins = 1;
        }
        hrs = SaveManager.clamp(hrs, 99);
        return "" + hrs + ":" + mins;
    }
}
