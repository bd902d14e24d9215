package DaldaBex;

public class ResetStreamFrame extends Frame
{
    public long streamId;
    long errorCode;
    long finalSize;

    ResetStreamFrame(long streamId, long errorCode, long finalSize)
    {
        // 4 is the frame type of RESET_STREAM in QUIC, and encode writes it first.
        super(4);
        this.streamId = streamId;
        this.errorCode = errorCode;
        this.finalSize = finalSize;
    }

    ResetStreamFrame(PacketBuffer in)
    {
        // Java evaluates arguments left to right, so the three varints are read in wire order. The
        // type must already have been read.
        this(in.readVarint(), in.readVarint(), in.readVarint());
    }

    @Override
    void encode(PacketBuffer out)
    {
        out.writeVarint(type);
        out.writeVarint(streamId);
        out.writeVarint(errorCode);
        out.writeVarint(finalSize);
    }
}
