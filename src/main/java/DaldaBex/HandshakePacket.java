/*
 * A long-header packet named Handshake, with kind 2 and space 1.
 */
package DaldaBex;

public class HandshakePacket extends LongHeaderPacket
{
    @Override
    int getKind()
    {
        return 2;
    }

    @Override
    public int getSpace()
    {
        return 1;
    }

    @Override
    public String getTypeName()
    {
        return "Handshake";
    }
}
