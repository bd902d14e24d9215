/*
 * A PING frame: frame type 1, with no other content.
 */
package DaldaBex;

public class PingFrame extends Frame
{
    public PingFrame()
    {
        super(1);
    }
}
