/*
 * Wraps a byte array with a read position and a length. Reads consume bytes from the position up
 * to the length, and writes append at the length, doubling the array when it is full. A new
 * buffer's length is the whole array, so it is ready to read; reset empties it before writing.
 * Reads past the length throw CryptoException 1999.
 */
package DaldaBex;

import java.util.Arrays;

// Byte buffer for QUIC packets: reads from position, writes append at length. Varints per RFC 9000 §16.
public class PacketBuffer
{
    private byte[] data;
    private int position = 0;
    private int length;

    public PacketBuffer(byte[] backing)
    {
        data = backing;
        length = backing.length;
    }

    public int remaining()
    {
        return length - position;
    }

    public void reset()
    {
        position = 0;
        length = 0;
    }

    public byte[] getBuffer()
    {
        return data;
    }

    public int getLength()
    {
        return length;
    }

    public byte[] toByteArray()
    {
        return Arrays.copyOf(data, length);
    }

    int getPosition()
    {
        return position;
    }

    void setPosition(int pos)
    {
        position = pos;
    }

    int peek()
    {
        if (position >= length)
            throw new CryptoException(1999, "Packet truncated");
        return data[position] & 0xff;
    }

    int readByte()
    {
        int b = peek();
        position++;
        return b;
    }

    byte[] readBytes(int n)
    {
        // A negative count is refused too, so a corrupt length byte cannot produce a bad array
        // range.
        if (n < 0 || n > remaining())
            throw new CryptoException(1999, "Packet truncated");
        byte[] out = Arrays.copyOfRange(data, position, position + n);
        position += n;
        return out;
    }

    long readInt(int n)
    {
        long v = 0;
        for (int i = 0; i < n; i++)
            v = (v << 8) | readByte();
        return v;
    }

    long readVarint()
    {
        int first = peek();
        // The top two bits of the first byte give the encoded size: 00 is 1 byte, 01 is 2, 10 is 4
        // and 11 is 8.
        int n = 1 << (first >> 6);
        long v = readInt(n);
        // Keeps the low 8n-2 bits, dropping the size prefix; bytes 0x40 0x25 read as 0x4025 and
        // mask to 37.
        return v & (0xffffffffffffffffL >>> (64 - 8 * n + 2));
    }

    void writeByte(int b)
    {
        if (length >= data.length)
            data = Arrays.copyOf(data, data.length * 2);
        data[length++] = (byte) b;
    }

    void writeBytes(byte[] b)
    {
        for (byte x : b)
            writeByte(x);
    }

    void writeInt(long v, int n)
    {
        // Writes the low n bytes of v, most significant first.
        for (int i = n - 1; i >= 0; i--)
            writeByte((int) (v >> (8 * i)));
    }

    void writeVarint(long v)
    {
        int n = varintSize(v);
        // The prefix puts the size code into the top two bits; 300 needs 2 bytes and is written as
        // 0x412C.
        long prefix = n == 1 ? 0 : n == 2 ? 0x4000L : n == 4 ? 0x80000000L : 0xC000000000000000L;
        writeInt(v | prefix, n);
    }

    static int varintSize(long v)
    {
        // Each limit is one more than the largest value that fits in 6, 14 or 30 bits.
        return v < 64 ? 1 : v < 16384 ? 2 : v < 1073741824L ? 4 : 8;
    }
}
