package DaldaBex;

public class Constants
{
    public static final byte[] EMPTY = new byte[0];
    public static final byte[] DEFAULT_TOKEN = EMPTY;
}
