package DaldaBex;

// 0-RTT packet: only ever received (a client cannot read it), never sent.
public class ZeroRttPacket extends LongHeaderPacket
{
    @Override
    int getKind()
    {
        return 1;
    }

    @Override
    public int getSpace()
    {
        return 2;
    }

    @Override
    public String getTypeName()
    {
        return "0-RTT";
    }
}
