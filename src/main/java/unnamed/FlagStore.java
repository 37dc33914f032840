/*
 * Holds per-type tables of integer values, with a used flag and an enabled flag for each entry,
 * plus one flag per type saying whether that type exists. load builds every table from a stream
 * and then overlays the used flags from the "func" store through loadUsed. markUsed writes those
 * flags back through saveUsed, while save and loadEnabled move the enabled flags through a
 * caller's stream. When no index is given, findIndex picks the first entry of a type that is
 * enabled, unused and passes a comparison. All state is static, so load must run before any other
 * call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FlagStore
{
    /**
     * Number of types; it fixes the length of every outer array and is the count that save writes
     * and loadEnabled checks.
     */
    private static int size;
    private static boolean[] flags;
    private static boolean[][] usedFlags;
    private static int[][] values;
    private static boolean[][] enabled;

    public static void load(final DataInputStream in) throws IOException
    {
        int i = 0;
        int j = 0;
        size = in.readUnsignedByte();
        flags = new boolean[size];
        usedFlags = new boolean[size][];
        values = new int[size][];
        enabled = new boolean[size][];
        // Clears every type flag, so types absent from the stream read as unset.
        for (j = 0; j < size; ++j)
        {
            flags[j] = false;
        }
        // After the type count the stream holds an entry count, then for each entry the type
        // index, its type flag, one initial used flag, a value count and that many ints. Types
        // never listed keep null rows and a false flag. A type index at or above size throws
        // ArrayIndexOutOfBoundsException.
        for (i = in.readUnsignedByte(), j = 0; j < i; ++j)
        {
            final int k = in.readUnsignedByte();
            flags[k] = in.readBoolean();
            final boolean b = in.readBoolean();
            final int l = in.readUnsignedByte();
            values[k] = new int[l];
            usedFlags[k] = new boolean[l];
            enabled[k] = new boolean[l];
            for (int m = 0; m < l; ++m)
            {
                values[k][m] = in.readInt();
                usedFlags[k][m] = b;
                // Each entry starts enabled exactly when its type flag is set, and all entries of
                // a type start with the single used flag read for that type.
                enabled[k][m] = flags[k];
            }
        }
        // Runs after the tables are sized because loadUsed only fills rows that are already
        // non-null; stored used flags replace the defaults read from the stream.
        loadUsed();
    }

    public static boolean isFlagSet(final byte index)
    {
        return flags[index];
    }

    public static boolean isUsed(final byte type, final int index)
    {
        // Short-circuit evaluation keeps the used row from being read for a type whose flag is
        // clear, where that row may be null.
        if (isFlagSet(type) && usedFlags[type][index])
        {
            return true;
        }
        return false;
    }

    public static byte markUsed(final byte type, final int index)
    {
        // Returns 2 when the type is outside 0 to size-1, 3 when the flag was set in memory but
        // writing the store failed, and 1 on success; index must lie within the type's row.
        if ((type >= size) || (type < 0))
        {
            return 2;
        }
        usedFlags[type][index] = true;
        if (!saveUsed())
        {
            return 3;
        }
        return 1;
    }

    public static boolean isEnabled(final byte type, final int index)
    {
        return enabled[type][index];
    }

    public static void setEnabled(final byte type, final int index, final boolean enable)
    {
        enabled[type][index] = enable;
    }

    public static void save(final DataOutputStream out) throws Exception
    {
        // Writes the type count, then the enabled flags of each non-null row in type order with no
        // row lengths, so loadEnabled needs the same rows and lengths to read them back.
        out.writeByte(size);
        for (int i = 0; i < size; ++i)
        {
            if (enabled[i] != null)
            {
                for (int j = 0; j < enabled[i].length; ++j)
                {
                    out.writeBoolean(enabled[i][j]);
                }
            }
        }
    }

    public static void loadEnabled(final DataInputStream in) throws IOException
    {
        // A count that differs from the loaded size throws before any flag changes; the rows must
        // already have the lengths set by load.
        if (in.readUnsignedByte() != size)
        {
            throw new RuntimeException();
        }
        for (int i = 0; i < size; ++i)
        {
            if (enabled[i] != null)
            {
                for (int j = 0; j < enabled[i].length; ++j)
                {
                    enabled[i][j] = in.readBoolean();
                }
            }
        }
    }

    public static int getValue(final int type, final int index)
    {
        return values[type][index];
    }

    // op compares value with each stored entry: 1 >, 2 >=, 3 <, 4 <=, 5 ==, 6 !=, otherwise any
    public static int findIndex(final int type, final int index, final int value, final int op)
    {
        // Returns -1 for a type whose flag is clear.
        if (!flags[type])
        {
            return -1;
        }
        // A non-negative index bypasses the comparison: it is returned unless that entry is both
        // used and enabled.
        if (index >= 0)
        {
            if (usedFlags[type][index] && enabled[type][index])
            {
                return -1;
            }
            return index;
        }
        // Otherwise the first entry in order that is enabled, unused and passes op wins. Example:
        // values {5, 10, 20}, value 12, op 3 (value < v): 5 and 10 fail and 20 passes, so 2 is
        // returned if entry 2 is enabled and unused, else -1.
        int result = -1;
        for (int i = 0; i < values[type].length; ++i)
        {
            // Stops the scan once a match is found, because the break inside each case only leaves
            // the switch.
            if (result != -1)
            {
                break;
            }
            final int v = values[type][i];
            switch (op)
            {
                case 1:
                    {
                        if ((value > v) && !usedFlags[type][i] && enabled[type][i])
                        {
                            result = i;
                            break;
                        }
                        break;
                    }
                case 2:
                    {
                        if ((value >= v) && !usedFlags[type][i] && enabled[type][i])
                        {
                            result = i;
                            break;
                        }
                        break;
                    }
                case 3:
                    {
                        if ((value < v) && !usedFlags[type][i] && enabled[type][i])
                        {
                            result = i;
                            break;
                        }
                        break;
                    }
                case 4:
                    {
                        if ((value <= v) && !usedFlags[type][i] && enabled[type][i])
                        {
                            result = i;
                            break;
                        }
                        break;
                    }
                case 5:
                    {
                        if ((value == v) && !usedFlags[type][i] && enabled[type][i])
                        {
                            result = i;
                            break;
                        }
                        break;
                    }
                case 6:
                    {
                        if ((value != v) && !usedFlags[type][i] && enabled[type][i])
                        {
                            result = i;
                            break;
                        }
                        break;
                    }
                default:
                    {
                        if (!usedFlags[type][i] && enabled[type][i])
                        {
                            result = i;
                            break;
                        }
                        break;
                    }
            }
        }
        return result;
    }

    private static boolean saveUsed()
    {
        // Writes the used flags of each non-null row in type order, one boolean each, in the
        // layout loadUsed reads back.
        final ByteArrayOutputStream buf = new ByteArrayOutputStream(size);
        final DataOutputStream out = new DataOutputStream(buf);
        try
        {
            for (int i = 0; i < size; ++i)
            {
                if (usedFlags[i] != null)
                {
                    for (int j = 0; j < usedFlags[i].length; ++j)
                    {
                        out.writeBoolean(usedFlags[i][j]);
                    }
                }
            }
            return SaveManager.writeStore(buf.toByteArray(), "func", true);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            // Any failure, including one thrown by the store, is printed and reported as false,
            // which markUsed turns into 3.
            return false;
        }
    }

    private static void loadUsed()
    {
        final byte[] data = SaveManager.readStoreBytes("func");
        // With no stored data, the used flags read from the stream stay as they are.
        if (data == null)
        {
            return;
        }
        try
        {
            final ByteArrayInputStream buf = new ByteArrayInputStream(data);
            final DataInputStream in = new DataInputStream(buf);
            // Reads the rows in the same order saveUsed writes them; if the data runs short the
            // exception is ignored, and the rows read so far keep their stored values.
            for (int i = 0; i < size; ++i)
            {
                if (usedFlags[i] != null)
                {
                    for (int j = 0; j < usedFlags[i].length; ++j)
                    {
                        usedFlags[i][j] = in.readBoolean();
                    }
                }
            }
        }
        catch (final Exception e)
        {
        }
    }
}
