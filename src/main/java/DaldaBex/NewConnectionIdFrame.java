/*
 * NEW_CONNECTION_ID frame (0x18). The constructor reads, after the type, the sequence number, the
 * retire-prior-to value, a length-prefixed connection ID and a 16-byte reset token. encode writes
 * the type and then these fields in the same order.
 */
package DaldaBex;

public class NewConnectionIdFrame extends Frame
{
    public long sequenceNumber;
    long retirePriorTo;
    public byte[] connectionId;
    byte[] resetToken;

    NewConnectionIdFrame(PacketBuffer in)
    {
        super(0x18);
        sequenceNumber = in.readVarint();
        retirePriorTo = in.readVarint();
        connectionId = in.readBytes(in.readByte());
        resetToken = in.readBytes(16);
    }

    @Override
    void encode(PacketBuffer out)
    {
        out.writeVarint(type);
        out.writeVarint(sequenceNumber);
        out.writeVarint(retirePriorTo);
        out.writeByte(connectionId.length);
        out.writeBytes(connectionId);
        out.writeBytes(resetToken);
    }
}
