/*
 * A menu list entry with a name, a description, a next-list number, an index and five int slots
 * read and written by byte index.
 */
package unnamed;

public final class ItemEntry
{
    public String name;
    public String description;
    public int index;
    private int[] values;
    public int nextList;

    public ItemEntry(final String name, final String desc, final int nextList)
    {
        values = new int[5];
        this.name = name;
        description = desc;
        this.nextList = nextList;
        index = -1;
        initValues();
    }

    /**
     * Slots 0 to 3 start at 9999, and slot 4 starts at whatever text colour is current when the
     * entry is built.
     */
    private void initValues()
    {
        for (int i = 0; i < values.length; ++i)
        {
            values[i] = 9999;
        }
        values[4] = ScreenRenderer.textColor;
    }

    public final void setValue(final byte index, final int value)
    {
        values[index] = value;
    }

    public final int getValue(final byte index)
    {
        return values[index];
    }
}
