/*
 * Stream data at an offset, built either for sending or by parsing a PacketBuffer. The low bits of
 * the type record whether an offset field, a length field and the end of the stream are present,
 * and hasOffset, isFin and the parsing constructor read them back.
 */
package DaldaBex;

public class StreamFrame extends Frame
{
    public long streamId;
    public long offset;
    public byte[] data;

    StreamFrame(long streamId, long offset, byte[] data, boolean fin)
    {
        // Sent frames always set the length bit. The offset bit is set only when offset > 0, so
        // offset 0 is conveyed by leaving the field out.
        super(0x08 | 0x02 | (offset > 0 ? 0x04 : 0) | (fin ? 0x01 : 0));
        this.streamId = streamId;
        this.offset = offset;
        this.data = data;
    }

    StreamFrame(PacketBuffer in, int type)
    {
        super(type);
        streamId = in.readVarint();
        offset = hasOffset() ? in.readVarint() : 0;
        // Without the length bit, the data runs to the end of the buffer.
        data = in.readBytes((type & 0x02) != 0 ? (int) in.readVarint() : in.remaining());
    }

    public boolean hasOffset()
    {
        return (type & 0x04) != 0;
    }

    public boolean isFin()
    {
        return (type & 0x01) != 0;
    }

    @Override
    void encode(PacketBuffer out)
    {
        out.writeVarint(type);
        out.writeVarint(streamId);
        if (hasOffset())
            out.writeVarint(offset);
        out.writeVarint(data.length);
        out.writeBytes(data);
    }

    @Override
    public String toString()
    {
        return "StreamFrame(" + streamId + "," + offset + "," + data.length + (isFin() ? ",fin" : "") + ")";
    }
}
