/*
 * Collects a length byte followed by raw bytes into a growing buffer.
 */
package DaldaBex;

import java.io.ByteArrayOutputStream;

public class ByteBuilder
{
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    // One length byte.
    public void writeLength(int length)
    {
        // Only the low 8 bits are kept, so 300 is written as 44.
        out.write(length);
    }

    public void writeBytes(byte[] data)
    {
        out.write(data, 0, data.length);
    }

    public byte[] toByteArray()
    {
        return out.toByteArray();
    }
}
