/*
 * Holds a stream ID and a limit, and passes its own type code to Frame. encode writes the type,
 * the stream ID and the limit as three varints, in that order.
 */
package DaldaBex;

public class StreamDataBlockedFrame extends Frame
{
    public long streamId;
    long limit;

    public StreamDataBlockedFrame(long streamId, long limit)
    {
        super(0x15);
        this.streamId = streamId;
        this.limit = limit;
    }

    @Override
    void encode(PacketBuffer out)
    {
        out.writeVarint(type);
        out.writeVarint(streamId);
        out.writeVarint(limit);
    }
}
