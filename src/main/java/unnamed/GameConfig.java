package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Static game settings, filled once by load from cfg.bin.
 */
public final class GameConfig {
	
	public static String[] entryNames;
	public static int[] entryFirst;
	public static int[] entrySecond;
	public static String helpText;
	public static String buildText;
	public static byte slotCount;
	public static String[] slotKeys;
	public static String[] slotLabels;
	public static int[] slotCodes;
	public static boolean[] slotFlags;
	public static boolean hintsEnabled;
	public static String helpUrl;
	public static boolean trialMode;
	public static int limitA;
	public static int limitB;
	public static int limitC;
	public static String partText;
	public static String subtitleText;
	public static String footerText;
	public static short[][] shortTables;
	public static String[] indexedStrings;
	public static int[][] intTables;
	public static String[] stringList;
	public static String[] labels;
	public static boolean enabledFlag;
	public static int levelCount;

	public static void load() throws Exception {
		byte[] key = "XianLv".getBytes();

		SaveManager.openResource("/", "cfg.bin");
		byte[] data = new byte[SaveManager.reader.readInt()];
		SaveManager.reader.read(data);
		SaveManager.closeResource();
		// A repeating XOR key, so the same routine both encodes and decodes. With a 6-byte key,
		// data byte 7 uses key[1].
		xorDecrypt(data, key);

		DataInputStream stream = new DataInputStream(
				new ByteArrayInputStream(data));

		// Reads must follow the file's field order exactly. Moving or skipping one shifts every
		// later field.
		slotCount = stream.readByte();
		// With a zero or negative count, the slot arrays are not reassigned.
		if (slotCount > 0) {
			slotKeys = new String[slotCount];
			slotLabels = new String[slotCount];
			slotCodes = new int[slotCount];
			slotFlags = new boolean[slotCount];
			for (int i = 0; i < slotCount; i++) {
				slotKeys[i] = stream.readUTF();
				slotLabels[i] = stream.readUTF();
				slotCodes[i] = stream.readInt();
				slotFlags[i] = stream.readBoolean();
			}
		}
		enabledFlag = stream.readBoolean();
		levelCount = stream.readInt();
		partText = stream.readUTF();
		subtitleText = stream.readUTF();
		footerText = stream.readUTF();
		hintsEnabled = stream.readBoolean();
		helpUrl = stream.readUTF();
		trialMode = stream.readBoolean();
		limitA = stream.readInt();
		limitB = stream.readInt();
		limitC = stream.readInt();

		int tableSize = stream.readInt();
		labels = new String[tableSize];
		for (int i = 0; i < tableSize; i++) {
			labels[i] = stream.readUTF();
		}

		tableSize = stream.readInt();
		entryNames = new String[tableSize];
		entryFirst = new int[tableSize];
		entrySecond = new int[tableSize];
		for (int i = 0; i < tableSize; i++) {
			entryNames[i] = stream.readUTF();
			entryFirst[i] = stream.readInt();
			entrySecond[i] = stream.readInt();
		}

		helpText = stream.readUTF();
		buildText = stream.readUTF();

		tableSize = stream.readInt();
		stringList = new String[tableSize];
		for (int i = 0; i < tableSize; i++) {
			stringList[i] = stream.readUTF();
		}

		// The +1 leaves index 0 null, so these entries are addressed from 1.
		tableSize = stream.readInt() + 1;
		shortTables = new short[tableSize][];
		for (int i = 1; i < tableSize; i++) {
			short[] row = new short[stream.readInt()];
			for (int j = 0; j < row.length; j++) {
				row[j] = stream.readShort();
			}
			shortTables[i] = row;
		}

		tableSize = stream.readInt() + 1;
		indexedStrings = new String[tableSize];
		for (int i = 1; i < tableSize; i++) {
			indexedStrings[i] = stream.readUTF();
		}

		tableSize = stream.readInt();
		intTables = new int[tableSize][];
		for (int i = 0; i < tableSize; i++) {
			int[] row = new int[stream.readInt()];
			for (int j = 0; j < row.length; j++) {
				row[j] = stream.readInt();
			}
			intTables[i] = row;
		}

		// FlagStore reads the rest of this same stream, so it must stay last.
		FlagStore.load(stream);
		stream.close();
	}

	private static void xorDecrypt(byte[] data, byte[] key) {
		int dataLength = data.length;
		int keyLength = key.length;
		int keyIndex = 0;
		for (int i = 0; i < dataLength; i++) {
			data[i] = (byte) (data[i] ^ key[keyIndex]);
			if (++keyIndex == keyLength) {
				keyIndex = 0;
			}
		}
	}

}
