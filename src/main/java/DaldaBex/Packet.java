/*
 * Turns QUIC datagram bytes into packets and packets back into bytes. parse reads the first byte
 * to choose a short or long header, reads the version, connection IDs, token and length, removes
 * header protection, decrypts with the server keys of that packet space, and parses the frames. It
 * also records the largest packet number seen in TlsContext. encode writes the frames, lets the
 * subclass write its header, appends a 4-byte packet number, seals with client keys and then
 * applies header protection. Version negotiation, Retry and 0-RTT packets are returned without
 * decryption.
 */
package DaldaBex;

import java.util.Arrays;
import java.util.Vector;

// QUIC packet (RFC 9000 §17) with its protection (RFC 9001 §5). Packets are sent with client keys and read with
// server keys: only the client role of QuicConnection runs. Packet numbers are always sent in 4 bytes.
public abstract class Packet
{
    protected Vector frames = new Vector();
    protected long packetNumber = 0;
    protected byte[] destinationConnectionId = Constants.EMPTY;
    int size = 0;

    public static int peekType(PacketBuffer b)
    {
        int b0 = b.peek();
        // For a long header this is the first byte's high nibble, for example 0xC0 for an Initial;
        // a short header gives 64. The byte is not consumed.
        return (b0 & 0x80) != 0 ? b0 & 0xF0 : 64;
    }

    public static Packet parse(PacketBuffer in, TlsContext tls) throws Exception
    {
        int start = in.getPosition();
        int b0 = in.readByte();
        Packet packet;
        TrafficKeys keys;
        int end;
        // Top bit clear means a short header: the destination ID has no length byte, so CID_LENGTH
        // bytes are read, and the packet runs to the end of the buffer.
        if ((b0 & 0x80) == 0)
        {
            packet = new ShortPacket();
            packet.destinationConnectionId = in.readBytes(ConnectionIdManager.CID_LENGTH);
            keys = tls.getServerAppKeys();
            end = in.getLength();
        }
        else
        {
            // Long header: a 4-byte version, then the destination and source IDs, each prefixed by
            // a 1-byte length.
            long version = in.readInt(4);
            byte[] dcid = in.readBytes(in.readByte());
            byte[] scid = in.readBytes(in.readByte());
            // Bits 4-5 give the long packet type: 0 is Initial, 1 is 0-RTT, 2 is Handshake and 3
            // is Retry.
            int kind = (b0 >> 4) & 3;
            if (version == 0)
            {
                // Version 0 marks version negotiation: the rest of the datagram is skipped and
                // none of its fields are kept.
                in.setPosition(in.getLength());
                return new VersionNegotiationPacket();
            }
            if (kind == 3)
            {
                RetryPacket retry = new RetryPacket();
                retry.setSourceConnectionId(scid);
                // A Retry has no length field, so its token is everything before the last 16
                // bytes, which form the integrity tag.
                retry.token = in.readBytes(in.remaining() - 16);
                retry.integrityTag = in.readBytes(16);
                retry.pseudoPacket = Arrays.copyOfRange(in.getBuffer(), start, in.getPosition() - 16);
                return retry;
            }
            LongHeaderPacket lp = kind == 0 ? new InitialPacket() : kind == 1 ? new ZeroRttPacket() : new HandshakePacket();
            lp.setVersion(version);
            lp.setSourceConnectionId(scid);
            lp.destinationConnectionId = dcid;
            if (kind == 0)
                ((InitialPacket) lp).setToken(in.readBytes((int) in.readVarint()));
            long len = in.readVarint();
            // The length covers the packet number and the protected payload, so end marks where
            // this packet stops and where the next packet in the datagram begins.
            end = in.getPosition() + (int) len;
            if (len > in.remaining())
                throw new CryptoException(1999, "Packet length exceeds the datagram");
            packet = lp;
            // 0-RTT gets no keys and is skipped unread just below, before the null check can
            // reject it.
            keys = kind == 0 ? tls.getServerInKeys() : kind == 2 ? tls.getServerHsKeys() : null;
            if (kind == 1)
            {
                in.setPosition(end);
                return packet;
            }
        }
        if (keys == null)
            throw new CryptoException(1999, "No keys to read a " + packet.getTypeName() + " packet");

        // Remove header protection, then decrypt.
        byte[] data = in.getBuffer();
        int pnOffset = in.getPosition();
        // The sample is 16 bytes starting 4 bytes after the packet-number offset, whatever the
        // real packet-number length.
        byte[] mask = keys.mask(Arrays.copyOfRange(data, pnOffset + 4, pnOffset + 20));
        byte[] header = Arrays.copyOfRange(data, start, pnOffset + 4);
        // Long headers mask only the low 4 bits of the first byte, short headers the low 5. The
        // unmasked low 2 bits give a packet-number length of 1 to 4.
        header[0] ^= mask[0] & ((b0 & 0x80) != 0 ? 0x0f : 0x1f);
        int pnLen = (header[0] & 3) + 1;
        long truncated = 0;
        for (int i = 0; i < pnLen; i++)
        {
            header[pnOffset - start + i] ^= mask[1 + i];
            // Packet-number bytes are unmasked and read big-endian; unmasked bytes 0x01 0x2C with
            // pnLen 2 give truncated 300.
            truncated = (truncated << 8) | (header[pnOffset - start + i] & 0xff);
        }
        // The header was copied with 4 packet-number bytes, so it is cut to its real end before
        // being used as associated data.
        header = Arrays.copyOf(header, pnOffset - start + pnLen);
        long pn = decodePacketNumber(keys.packetNumber, truncated, pnLen * 8);
        byte[] plain = keys.open(pn, header, Arrays.copyOfRange(data, pnOffset + pnLen, end));
        in.setPosition(end);
        // Math.max keeps the recorded largest number from going down when a late, lower-numbered
        // packet arrives.
        tls.setPacketNumber(packet.getSpace(), false, Math.max(pn, keys.packetNumber));

        packet.packetNumber = pn;
        PacketBuffer payload = new PacketBuffer(plain);
        // Frames are parsed until the decrypted payload is used up.
        while (payload.remaining() > 0)
            packet.frames.add(Frame.parse(payload));
        return packet;
    }

    // RFC 9000 Appendix A.3.
    static long decodePacketNumber(long largest, long truncated, int bits)
    {
        // Example: largest 1000, truncated 5, 8 bits: expected 1001, win 256, candidate (1001 &
        // ~255) | 5 = 773, which is at or below 1001 - 128, so 1029 is returned.
        long expected = largest + 1;
        long win = 1L << bits;
        long hwin = win / 2;
        long candidate = (expected & ~(win - 1)) | truncated;
        // If the candidate is more than half a window below the expected number, the real number
        // is in the next window, as long as that stays under 2^62.
        if (candidate <= expected - hwin && candidate < (1L << 62) - win)
            return candidate + win;
        // If the candidate is more than half a window above the expected number, it lies in the
        // previous window, when there is one.
        if (candidate > expected + hwin && candidate >= win)
            return candidate - win;
        return candidate;
    }

    public abstract int getSpace();

    public abstract String getTypeName();

    // Writes the header up to (not including) the packet number; payloadLength counts packet number, frames and tag.
    abstract void writeHeader(PacketBuffer out, TlsContext tls, int payloadLength);

    public void encode(PacketBuffer out, TlsContext tls) throws Exception
    {
        // Space 0 seals with client Initial keys, space 1 with client handshake keys, and any
        // other space with application keys.
        TrafficKeys keys = getSpace() == 0 ? tls.getClientInKeys() : getSpace() == 1 ? tls.getClientHsKeys() : tls.getClientAppKeys();
        if (keys == null)
            throw new CryptoException(1999, "No keys to send a " + getTypeName() + " packet");
        PacketBuffer payload = new PacketBuffer(new byte[1500]);
        // The constructor sets the length to the full 1500 bytes; reset brings it to 0 so frame
        // writes start at the beginning.
        payload.reset();
        for (int i = 0; i < frames.size(); i++)
            ((Frame) frames.get(i)).encode(payload);

        int start = out.getLength();
        // payloadLength is 4 packet-number bytes, plus the frames, plus a 16-byte tag; 100 bytes
        // of frames give 120.
        writeHeader(out, tls, 4 + payload.getLength() + 16);
        int pnOffset = out.getLength();
        // The number is always written in 4 bytes, so the protection sample at pnOffset + 4 starts
        // exactly at the ciphertext.
        out.writeInt(packetNumber, 4);
        // The header, with the packet number still in the clear, is taken as associated data
        // before any protection is applied.
        byte[] header = Arrays.copyOfRange(out.getBuffer(), start, out.getLength());
        out.writeBytes(keys.seal(packetNumber, header, payload.toByteArray()));

        byte[] data = out.getBuffer();
        // Header protection comes after sealing because its sample is drawn from the ciphertext.
        byte[] mask = keys.mask(Arrays.copyOfRange(data, pnOffset + 4, pnOffset + 20));
        data[start] ^= mask[0] & ((data[start] & 0x80) != 0 ? 0x0f : 0x1f);
        for (int i = 0; i < 4; i++)
            data[pnOffset + i] ^= mask[1 + i];
        // size counts every byte this packet added to out, header included.
        size = out.getLength() - start;
    }

    public int getFrameCount()
    {
        return frames.size();
    }

    public Vector getFrames()
    {
        return frames;
    }

    public void addFrame(Frame frame)
    {
        frames.add(frame);
    }

    public long getPacketNumber()
    {
        return packetNumber;
    }

    public void setPacketNumber(long pn)
    {
        packetNumber = pn;
    }

    public void setDestinationConnectionId(byte[] cid)
    {
        destinationConnectionId = cid;
    }

    public byte[] getDestinationConnectionId()
    {
        return destinationConnectionId;
    }

    public boolean isAckEliciting()
    {
        // Any frame other than ACK, PADDING or CONNECTION_CLOSE makes the packet ack-eliciting; a
        // packet with no frames is not.
        for (int i = 0; i < frames.size(); i++)
        {
            Object f = frames.get(i);
            if (!(f instanceof AckFrame || f instanceof PaddingFrame || f instanceof ConnectionCloseFrame))
                return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return getTypeName() + "(pn " + packetNumber + ") " + frames;
    }
}
