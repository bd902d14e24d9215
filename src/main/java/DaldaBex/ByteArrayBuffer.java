/*
 * Wraps a ByteArrayOutputStream so whole arrays can be appended, copied out and cleared, and
 * compares two arrays by content.
 */
package DaldaBex;

import java.io.ByteArrayOutputStream;

public class ByteArrayBuffer
{
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void write(byte[] data)
    {
        // A null array throws NullPointerException when its length is read.
        out.write(data, 0, data.length);
    }

    public byte[] toByteArray()
    {
        return out.toByteArray();
    }

    public void reset()
    {
        out.reset();
    }

    public static boolean areEqual(byte[] a, byte[] b)
    {
        // Two null arrays count as equal here.
        return java.util.Arrays.equals(a, b);
    }
}
