/*
 * QUIC MAX_DATA frame (type 0x10): the connection data limit, encoded as two varints.
 */
package DaldaBex;

public class MaxDataFrame extends Frame
{
    public long maximumData;

    public MaxDataFrame(long maximumData)
    {
        super(0x10);
        this.maximumData = maximumData;
    }

    @Override
    void encode(PacketBuffer out)
    {
        out.writeVarint(type);
        out.writeVarint(maximumData);
    }
}
