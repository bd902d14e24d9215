package DaldaBex;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

// Reassembles the CRYPTO data of one packet number space in offset order.
public class CryptoBuffer
{
    private TreeMap<Long, byte[]> pending = new TreeMap<>();
    private long readOffset = 0;
    private int length = 0;

    // -1: old or duplicate data; 1: out of order (a gap before it); 0: data is ready to read.
    public int add(long offset, byte[] data)
    {
        if (offset + data.length <= readOffset)
            return -1;
        byte[] old = pending.get(offset);
        if (old == null || old.length < data.length)
            pending.put(offset, data);
        return offset > readOffset ? 1 : 0;
    }

    // All newly contiguous bytes.
    public byte[] read()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!pending.isEmpty() && pending.firstKey() <= readOffset)
        {
            long off = pending.firstKey();
            byte[] data = pending.remove(off);
            int skip = (int) (readOffset - off);
            if (skip < data.length)
            {
                out.write(data, skip, data.length - skip);
                readOffset += data.length - skip;
            }
        }
        length += out.size();
        return out.toByteArray();
    }

    // Bytes delivered so far.
    public int getLength()
    {
        return length;
    }

    public void reset()
    {
        pending.clear();
        readOffset = 0;
        length = 0;
    }
}
