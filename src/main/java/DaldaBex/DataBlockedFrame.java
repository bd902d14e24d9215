/*
 * Encodes as two varints: first the frame type 0x14, taken from the Frame constructor, then limit.
 */
package DaldaBex;

public class DataBlockedFrame extends Frame
{
    long limit;

    public DataBlockedFrame(long limit)
    {
        super(0x14);
        this.limit = limit;
    }

    @Override
    void encode(PacketBuffer out)
    {
        out.writeVarint(type);
        out.writeVarint(limit);
    }
}
