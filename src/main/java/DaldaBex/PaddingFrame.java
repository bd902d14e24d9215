/*
 * A PADDING frame, held as a run of zero bytes. The parsing constructor counts the zero type byte
 * already read as 1 and adds each following zero, so a run of zeros becomes a single frame.
 */
package DaldaBex;

public class PaddingFrame extends Frame
{
    private int length;

    public PaddingFrame(int length)
    {
        super(0);
        // A negative length becomes 0, so the frame then writes nothing.
        this.length = Math.max(0, length);
    }

    PaddingFrame(PacketBuffer in)
    {
        super(0);
        length = 1;
        while (in.remaining() > 0 && in.peek() == 0)
        {
            in.readByte();
            length++;
        }
    }

    @Override
    void encode(PacketBuffer out)
    {
        for (int i = 0; i < length; i++)
            out.writeByte(0);
    }

    @Override
    public int getSize()
    {
        return length;
    }

    @Override
    public String toString()
    {
        return "PaddingFrame(" + length + ")";
    }
}
