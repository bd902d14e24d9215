package DaldaBex;

public class CryptoUtil2
{
    // Constant-time comparison, for integrity tags.
    public static boolean bytesEqual(byte[] a, byte[] b)
    {
        return a != null && b != null && java.security.MessageDigest.isEqual(a, b);
    }

    private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

    public void append(byte[] data)
    {
        if (data != null) out.write(data, 0, data.length);
    }

    public byte[] toByteArray()
    {
        return out.toByteArray();
    }
}
