package DaldaBex;

public class CertConstants
{
    // Stands for "any certificate" where an expected public key is asked for.
    public static final byte[] PLACEHOLDER_KEY = { '*' };
}
