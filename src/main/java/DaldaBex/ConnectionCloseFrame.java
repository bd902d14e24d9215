/*
 * Builds, reads and writes a CONNECTION_CLOSE frame. The reading constructor and encode both
 * handle the frame-type field only when the type is 0x1c, which keeps them in step. Reading takes
 * the error code, then the optional frame type, then a length-prefixed reason, and encode writes
 * the same fields in the same order after the type.
 */
package DaldaBex;

import java.nio.charset.StandardCharsets;

// CONNECTION_CLOSE: type 0x1c (transport error, names the frame type that caused it) or 0x1d (application).
public class ConnectionCloseFrame extends Frame
{
    public long errorCode;
    public byte[] reasonBytes;
    int frameType;

    public ConnectionCloseFrame(int type, long errorCode, String reason, int frameType)
    {
        super(type);
        this.errorCode = errorCode;
        // The reason is kept as UTF-8 bytes, so the length prefix counts bytes: "é" takes 2. A
        // null reason throws.
        this.reasonBytes = reason.getBytes(StandardCharsets.UTF_8);
        this.frameType = frameType;
    }

    ConnectionCloseFrame(PacketBuffer in, int type)
    {
        super(type);
        errorCode = in.readVarint();
        if (type == 0x1c)
            frameType = (int) in.readVarint();
        // The reason length is read first, and then exactly that many bytes are taken.
        reasonBytes = in.readBytes((int) in.readVarint());
    }

    public String getReason()
    {
        return new String(reasonBytes, StandardCharsets.UTF_8);
    }

    @Override
    void encode(PacketBuffer out)
    {
        out.writeVarint(type);
        out.writeVarint(errorCode);
        if (type == 0x1c)
            out.writeVarint(frameType);
        out.writeVarint(reasonBytes.length);
        out.writeBytes(reasonBytes);
    }

    @Override
    public String toString()
    {
        return "ConnectionCloseFrame(" + errorCode + "," + getReason() + ")";
    }
}
