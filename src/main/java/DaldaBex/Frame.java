/*
 * Reads one frame by its varint type. Known types go to their own subclasses and types 0x08 to
 * 0x0f go to StreamFrame; the rest are kept here as a type plus raw body, which encode writes back
 * after the type.
 */
package DaldaBex;

// QUIC frame (RFC 9000 §19). This class also carries the frames kept only by type and raw body:
// NEW_TOKEN, STREAMS_BLOCKED, RETIRE_CONNECTION_ID, PATH_CHALLENGE/RESPONSE and HANDSHAKE_DONE.
public class Frame
{
    protected int type;
    private byte[] body = Constants.EMPTY;

    Frame(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public int getSize()
    {
        // The size is measured by encoding into a scratch 64-byte buffer.
        PacketBuffer buf = new PacketBuffer(new byte[64]);
        buf.reset();
        encode(buf);
        return buf.getLength();
    }

    void encode(PacketBuffer out)
    {
        out.writeVarint(type);
        out.writeBytes(body);
    }

    static Frame parse(PacketBuffer in)
    {
        // The start offset is kept only for the error message.
        int start = in.getPosition();
        int type = (int) in.readVarint();
        switch (type)
        {
            case 0x00: return new PaddingFrame(in);
            case 0x01: return new PingFrame();
            case 0x02: case 0x03: return new AckFrame(in, type);
            case 0x04: return new ResetStreamFrame(in);
            case 0x05: return new StopSendingFrame(in);
            case 0x06: return new CryptoFrame(in);
            case 0x10: return new MaxDataFrame(in.readVarint());
            case 0x11: return new MaxStreamDataFrame(in.readVarint(), in.readVarint());
            case 0x12: case 0x13: return new MaxStreamsFrame(in, type);
            case 0x14: return new DataBlockedFrame(in.readVarint());
            case 0x15: return new StreamDataBlockedFrame(in.readVarint(), in.readVarint());
            case 0x18: return new NewConnectionIdFrame(in);
            case 0x1c: case 0x1d: return new ConnectionCloseFrame(in, type);
        }
        if (type >= 0x08 && type <= 0x0f)
            return new StreamFrame(in, type);

        // The switch below advances past the body to find its end; the buffer is then rewound and
        // the bytes are copied, so the body holds exactly what followed the type.
        Frame frame = new Frame(type);
        int bodyStart = in.getPosition();
        switch (type)
        {
            // 0x07 has a length-prefixed body, 0x16, 0x17 and 0x19 one varint, 0x1a and 0x1b eight
            // bytes, and 0x1e none.
            case 0x07: in.readBytes((int) in.readVarint()); break;
            case 0x16: case 0x17: case 0x19: in.readVarint(); break;
            case 0x1a: case 0x1b: in.readBytes(8); break;
            case 0x1e: break;
            // Any other type throws CryptoException 7 with the type and the starting offset.
            default: throw new CryptoException(7, "Unknown frame type " + type + " at " + start);
        }
        int end = in.getPosition();
        in.setPosition(bodyStart);
        frame.body = in.readBytes(end - bodyStart);
        return frame;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + type + ")";
    }
}
