/*
 * Wraps an int so it can serve as a hash key: hashCode is the value itself, and equals matches any
 * IdKey holding the same value.
 */
package unnamed;

public final class IdKey
{
    public int value;

    public IdKey()
    {
    }

    public IdKey(final int value)
    {
        this.value = value;
    }

    public final int hashCode()
    {
        return value;
    }

    public final boolean equals(final Object o)
    {
        if ((o != null) && (o instanceof IdKey))
        {
            final IdKey idKey = (IdKey) o;
            if (idKey.value == value)
            {
                return true;
            }
            return false;
        }
        return false;
    }
}
