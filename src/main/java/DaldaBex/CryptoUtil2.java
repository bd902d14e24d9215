package DaldaBex;

public class CryptoUtil2
{
    // Constant-time comparison, for integrity tags.
    public static boolean bytesEqual(byte[] a, byte[] b)
    {
        return a != null && b != null && java.security.MessageDigest.isEqual(a, b);
    }
}
