/*
 * Base for QUIC long-header packets. writeHeader writes the flags byte, the version, both
 * length-prefixed connection IDs, an optional token and a two-byte length.
 */
package DaldaBex;

public abstract class LongHeaderPacket extends Packet
{
    protected long version = 1;
    protected byte[] sourceConnectionId = Constants.EMPTY;

    public void setVersion(long version)
    {
        this.version = version;
    }

    public void setSourceConnectionId(byte[] cid)
    {
        sourceConnectionId = cid;
    }

    public byte[] getSourceConnectionId()
    {
        return sourceConnectionId;
    }

    // Long header type bits: 0 Initial, 1 0-RTT, 2 Handshake, 3 Retry.
    abstract int getKind();

    @Override
    void writeHeader(PacketBuffer out, TlsContext tls, int payloadLength)
    {
        // 0xC0 sets the form and fixed bits, the kind fills bits 4-5 and 0x03 marks four-byte
        // packet numbers; Handshake (2) gives 0xE3.
        out.writeByte(0xC0 | (getKind() << 4) | 0x03);
        out.writeInt(version, 4);
        out.writeByte(destinationConnectionId.length);
        out.writeBytes(destinationConnectionId);
        out.writeByte(sourceConnectionId.length);
        out.writeBytes(sourceConnectionId);
        writeToken(out);
        // 0x4000 marks a two-byte varint, so payloadLength must stay below 16384.
        out.writeInt(0x4000 | payloadLength, 2);
    }

    /**
     * Writes nothing here; an override can place a token between the connection IDs and the
     * length.
     */
    void writeToken(PacketBuffer out)
    {
    }
}
