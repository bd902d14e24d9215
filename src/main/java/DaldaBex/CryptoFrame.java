/*
 * CRYPTO frame (type 6) with a stream offset and data. The PacketBuffer constructor reads the
 * offset varint, then a varint length and that many bytes. encode writes the type, offset, length
 * and bytes in that same order.
 */
package DaldaBex;

public class CryptoFrame extends Frame
{
    public long offset;
    public byte[] data;

    public CryptoFrame(long offset, byte[] data)
    {
        super(6);
        this.offset = offset;
        this.data = data;
    }

    CryptoFrame(PacketBuffer in)
    {
        super(6);
        offset = in.readVarint();
        data = in.readBytes((int) in.readVarint());
    }

    @Override
    void encode(PacketBuffer out)
    {
        out.writeVarint(6);
        out.writeVarint(offset);
        out.writeVarint(data.length);
        out.writeBytes(data);
    }

    @Override
    public String toString()
    {
        return "CryptoFrame(" + offset + "," + data.length + ")";
    }
}
