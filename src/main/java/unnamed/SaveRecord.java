/*
 * Holds an id, a count and a text and moves them through a data stream. read expects exactly the
 * order write uses: two ints, then the text as modified UTF-8.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveRecord
{
    public int id;
    public int count;
    public String text;

    public SaveRecord(final int i, final String t)
    {
        id = i;
        count = 0;
        text = t;
    }

    public final void read(final DataInputStream in) throws IOException
    {
        id = in.readInt();
        count = in.readInt();
        text = in.readUTF();
    }

    public final void write(final DataOutputStream out) throws IOException
    {
        out.writeInt(id);
        out.writeInt(count);
        out.writeUTF(text);
    }
}
