/*
 * Writes a short-header packet as one first byte carrying the key phase bit, followed by the
 * destination connection ID, in number space 2.
 */
package DaldaBex;

// 1-RTT packet with the short header.
public class ShortPacket extends Packet
{
    @Override
    void writeHeader(PacketBuffer out, TlsContext tls, int payloadLength)
    {
        out.writeByte(0x40 | (tls.getKeyPhase() << 2) | 0x03);
        out.writeBytes(destinationConnectionId);
    }

    @Override
    public int getSpace()
    {
        return 2;
    }

    @Override
    public String getTypeName()
    {
        return "Short";
    }
}
