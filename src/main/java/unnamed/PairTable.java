/*
 * Looks up a value by a pair of numbers: keys[i] is a short[] whose first two elements are
 * compared, and the first match returns values[i] as an Object[], else null.
 */
package unnamed;

public final class PairTable
{
    private Object[] keys;
    private Object[] values;

    public PairTable(final Object[] k, final Object[] v)
    {
        keys = k;
        values = v;
    }

    public final Object[] find(final int first, final int second)
    {
        for (int i = 0; i < keys.length; ++i)
        {
            final short[] k = (short[]) keys[i];
            if ((k[0] == first) && (k[1] == second))
            {
                return (Object[]) values[i];
            }
        }
        return null;
    }
}
