/*
 * A type-5 frame holding a stream ID and an error code, read and written as varints.
 */
package DaldaBex;

public class StopSendingFrame extends Frame
{
    public long streamId;
    long errorCode;

    StopSendingFrame(PacketBuffer in)
    {
        super(5);
        streamId = in.readVarint();
        errorCode = in.readVarint();
    }

    @Override
    void encode(PacketBuffer out)
    {
        out.writeVarint(type);
        out.writeVarint(streamId);
        out.writeVarint(errorCode);
    }
}
