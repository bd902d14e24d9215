/*
 * QUIC MAX_STREAM_DATA frame (type 0x11) carrying one stream's data limit; encode writes the type,
 * stream ID and limit as varints.
 */
package DaldaBex;

public class MaxStreamDataFrame extends Frame
{
    public long streamId;
    public long maximumData;

    public MaxStreamDataFrame(long streamId, long maximumData)
    {
        super(0x11);
        this.streamId = streamId;
        this.maximumData = maximumData;
    }

    @Override
    void encode(PacketBuffer out)
    {
        out.writeVarint(type);
        out.writeVarint(streamId);
        out.writeVarint(maximumData);
    }
}
