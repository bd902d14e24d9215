/*
 * Holds QUIC transport parameters and converts them to and from the wire. The field defaults
 * describe this client; toBytes() encodes them as id-length-value entries, and parse() overwrites
 * fields from the peer's encoding.
 */
package DaldaBex;

// QUIC transport parameters (RFC 9000 §18). A new object holds this client's values; parse() reads the peer's.
public class TransportParams
{
    public long idleTimeout = 0;
    /**
     * 15 MiB connection flow-control window; each per-stream window below is 512 KiB.
     */
    public long initialMaxData = 15 * 1024 * 1024;
    public long initialMaxStreamDataBidiLocal = 512 * 1024;
    public long initialMaxStreamDataBidiRemote = 512 * 1024;
    public long initialMaxStreamDataUni = 512 * 1024;
    public long initialMaxStreamsBidi = 100;
    /**
     * Set to initialMaxStreamsBidi as an int when parsed.
     */
    public int maxBidiStreams = 100;
    public long initialMaxStreamsUni = 100;
    public long maxUdpPayloadSize = 65527;
    public long ackDelayExponent = 3;
    public long maxAckDelay = 25;
    public long activeConnectionIdLimit = 2;
    public boolean disableActiveMigration = false;
    public byte[] sourceConnectionId = null;

    public void parse(byte[] bytes)
    {
        // Flow-control and stream limits drop to 0 first, so a limit the peer omits grants
        // nothing; other fields keep their current values.
        initialMaxData = initialMaxStreamDataBidiLocal = initialMaxStreamDataBidiRemote = initialMaxStreamDataUni = 0;
        initialMaxStreamsBidi = initialMaxStreamsUni = maxBidiStreams = 0;
        PacketBuffer in = new PacketBuffer(bytes);
        while (in.remaining() > 0)
        {
            long id = in.readVarint();
            // Each entry is a varint id, a varint length, then the value.
            int len = (int) in.readVarint();
            int end = in.getPosition() + len;
            switch ((int) id)
            {
                case 0x01: idleTimeout = in.readVarint(); break;
                case 0x03: maxUdpPayloadSize = in.readVarint(); break;
                case 0x04: initialMaxData = in.readVarint(); break;
                case 0x05: initialMaxStreamDataBidiLocal = in.readVarint(); break;
                case 0x06: initialMaxStreamDataBidiRemote = in.readVarint(); break;
                case 0x07: initialMaxStreamDataUni = in.readVarint(); break;
                case 0x08: initialMaxStreamsBidi = in.readVarint(); maxBidiStreams = (int) initialMaxStreamsBidi; break;
                case 0x09: initialMaxStreamsUni = in.readVarint(); break;
                case 0x0a: ackDelayExponent = in.readVarint(); break;
                case 0x0b: maxAckDelay = in.readVarint(); break;
                // Carries no value; its presence alone sets the flag.
                case 0x0c: disableActiveMigration = true; break;
                case 0x0e: activeConnectionIdLimit = in.readVarint(); break;
                // The connection ID takes the whole declared length as raw bytes.
                case 0x0f: sourceConnectionId = in.readBytes(len); break;
                // Unknown ids are skipped.
                default: break;
            }
            // Jumping to the declared end keeps parsing aligned even when a value was shorter or
            // unread.
            in.setPosition(end);
        }
    }

    public byte[] toBytes()
    {
        PacketBuffer out = new PacketBuffer(new byte[128]);
        out.reset();
        writeInt(out, 0x01, idleTimeout);
        writeInt(out, 0x03, maxUdpPayloadSize);
        writeInt(out, 0x04, initialMaxData);
        writeInt(out, 0x05, initialMaxStreamDataBidiLocal);
        writeInt(out, 0x06, initialMaxStreamDataBidiRemote);
        writeInt(out, 0x07, initialMaxStreamDataUni);
        writeInt(out, 0x08, initialMaxStreamsBidi);
        writeInt(out, 0x09, initialMaxStreamsUni);
        writeInt(out, 0x0a, ackDelayExponent);
        writeInt(out, 0x0b, maxAckDelay);
        writeInt(out, 0x0e, activeConnectionIdLimit);
        // Sent as a zero-length entry only when set.
        if (disableActiveMigration)
        {
            out.writeVarint(0x0c);
            out.writeVarint(0);
        }
        if (sourceConnectionId != null)
        {
            out.writeVarint(0x0f);
            out.writeVarint(sourceConnectionId.length);
            out.writeBytes(sourceConnectionId);
        }
        return out.toByteArray();
    }

    private static void writeInt(PacketBuffer out, int id, long value)
    {
        out.writeVarint(id);
        // The length is the varint size of the value: maxAckDelay 25 fits one byte, giving 0b 01
        // 19, while the 15 MiB window needs 4 bytes.
        out.writeVarint(PacketBuffer.varintSize(value));
        out.writeVarint(value);
    }

    @Override
    public String toString()
    {
        return "idle=" + idleTimeout + ", maxData=" + initialMaxData + ", streamData=" + initialMaxStreamDataBidiLocal + "/"
            + initialMaxStreamDataBidiRemote + "/" + initialMaxStreamDataUni + ", streams=" + initialMaxStreamsBidi + "/"
            + initialMaxStreamsUni + ", maxAckDelay=" + maxAckDelay;
    }
}
