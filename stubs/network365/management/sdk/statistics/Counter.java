// Stand-in for the maker's management SDK (network365.management.sdk), which is not available:
// a thread-safe event counter.
package network365.management.sdk.statistics;

import java.io.Serializable;

public class Counter implements Cloneable, Serializable
{
    private long count;

    public synchronized void increment()
    {
        count++;
    }

    public synchronized long getCount()
    {
        return count;
    }

    public synchronized void reset()
    {
        count = 0;
    }

    public synchronized Object clone()
    {
        Counter c = new Counter();
        c.count = count;
        return c;
    }

    public boolean equals(Object o)
    {
        return (o instanceof Counter) && ((Counter) o).getCount() == getCount();
    }

    public int hashCode()
    {
        return (int) getCount();
    }
}
