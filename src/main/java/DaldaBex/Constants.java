/*
 * Holds shared byte constants, a static mutable finishMode and an owner reference set by the
 * constructor.
 */
package DaldaBex;

public class Constants extends SecurityConfig
{
    public static final byte[] EMPTY = new byte[0];
    /**
     * The same array instance as EMPTY.
     */
    public static final byte[] DEFAULT_TOKEN = EMPTY;
    /**
     * The carriage-return and line-feed byte pair.
     */
    public static final byte[] CRLF = {13, 10};
    public static int finishMode = 0;
    protected Object owner;

    public Constants(Object parent)
    {
        owner = parent;
    }
}
