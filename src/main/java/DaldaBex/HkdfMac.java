package DaldaBex;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// HKDF-Extract (static), and as an instance the AES-128-GCM tag over an AAD that seals the QUIC Retry (RFC 9001 §5.8).
public class HkdfMac
{
    private byte[] key;
    private byte[] nonce;
    private byte[] aad;

    static String hmacName(int hashId)
    {
        return hashId == 4 ? "HmacSHA384" : "HmacSHA256";
    }

    public static byte[] extract(int hashId, byte[] salt, byte[] ikm) throws Exception
    {
        Mac mac = Mac.getInstance(hmacName(hashId));
        mac.init(new SecretKeySpec(salt, mac.getAlgorithm()));
        return mac.doFinal(ikm);
    }

    public void init(byte[] key, byte[] unused)
    {
        this.key = key;
    }

    public void update(byte[] nonce, byte[] aad, byte[] unused)
    {
        this.nonce = nonce;
        this.aad = aad;
    }

    // Encrypts the (empty) plaintext; the result ends with the 16-byte tag.
    public byte[] doFinal(byte[] plain) throws Exception
    {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        c.updateAAD(aad);
        return c.doFinal(plain);
    }
}
