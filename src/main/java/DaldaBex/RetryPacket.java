package DaldaBex;

// Retry (RFC 9000 §17.2.5): not protected; carries a token and an integrity tag over the packet.
public class RetryPacket extends LongHeaderPacket
{
    byte[] token;
    byte[] integrityTag;
    byte[] pseudoPacket;

    public byte[] getToken()
    {
        return token;
    }

    public byte[] getIntegrityTag()
    {
        return integrityTag;
    }

    // The Retry packet without its tag.
    public byte[] getPseudoPacket()
    {
        return pseudoPacket;
    }

    @Override
    int getKind()
    {
        return 3;
    }

    @Override
    public int getSpace()
    {
        return 0;
    }

    @Override
    public String getTypeName()
    {
        return "Retry";
    }
}
