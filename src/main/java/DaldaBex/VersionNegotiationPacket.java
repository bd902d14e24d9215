/*
 * A packet that can only be received: writing its header always throws, and it reports space 0 and
 * the name VersionNegotiation.
 */
package DaldaBex;

public class VersionNegotiationPacket extends Packet
{
    @Override
    void writeHeader(PacketBuffer out, TlsContext tls, int payloadLength)
    {
        throw new CryptoException(1999, "A client does not send Version Negotiation packets");
    }

    @Override
    public int getSpace()
    {
        return 0;
    }

    @Override
    public String getTypeName()
    {
        return "VersionNegotiation";
    }
}
