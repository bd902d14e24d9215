package DaldaBex;

import java.util.Hashtable;

public class Utils
{
    public static Object hashGet(Hashtable table, Object key)
    {
        return table == null || key == null ? null : table.get(key);
    }

    public static void hashPut(Hashtable table, Object key, Object value)
    {
        if (value == null) table.remove(key);
        else table.put(key, value);
    }

    // The caller holds the lock; waits at most ms milliseconds.
    public static void waitOn(Object lock, int ms)
    {
        try
        {
            lock.wait(Math.max(1, ms));
        }
        catch (InterruptedException ex)
        {
            // Swallowed: the caller loops on its own condition.
        }
    }
}
