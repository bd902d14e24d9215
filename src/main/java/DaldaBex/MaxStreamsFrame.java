/*
 * MAX_STREAMS frame read from a buffer after its type; the given type is written back unchanged.
 */
package DaldaBex;

public class MaxStreamsFrame extends Frame
{
    public long maximumStreams;

    MaxStreamsFrame(PacketBuffer in, int type)
    {
        super(type);
        maximumStreams = in.readVarint();
    }

    @Override
    void encode(PacketBuffer out)
    {
        out.writeVarint(type);
        out.writeVarint(maximumStreams);
    }
}
