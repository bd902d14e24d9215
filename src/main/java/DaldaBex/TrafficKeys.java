/*
 * Derives QUIC packet-protection material from a TLS traffic secret and uses it to seal, open and
 * mask packets. create() runs HKDF-Expand-Label three times for key, IV and header-protection key,
 * and nextGeneration() derives the next secret for a key update. seal and open use AES-GCM with a
 * per-packet nonce; mask() gives the header-protection bytes.
 */
package DaldaBex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// QUIC packet protection keys of one direction and level (RFC 9001 §5): AEAD key, IV and header-protection key.
// The cipher is told by the secret size: 32 bytes AES-128-GCM/SHA-256, 48 bytes AES-256-GCM/SHA-384.
public class TrafficKeys
{
    /**
     * Starts at -1 and is copied into the next generation on a key update.
     */
    public long packetNumber = -1;
    byte[] secret;
    byte[] key;
    byte[] iv;
    byte[] hp;
    /**
     * 4 for 48-byte secrets, 3 otherwise; picks the HMAC used by expandLabel.
     */
    int hashId;

    public static byte[] expandLabel(int hashId, byte[] secret, String label, int len) throws Exception
    {
        // TLS 1.3 HkdfLabel: 2-byte output length, label length, "tls13 " + label, then an empty
        // context. For "quic iv" with len 12 the label is 13 bytes.
        byte[] full = ("tls13 " + label).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write(len >> 8);
        info.write(len);
        info.write(full.length);
        info.write(full);
        info.write(0);

        Mac mac = Mac.getInstance(HkdfMac.hmacName(hashId));
        mac.init(new SecretKeySpec(secret, mac.getAlgorithm()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = new byte[0];
        // HKDF-Expand: each block is HMAC(T(i-1) | info | i) and the output is cut to len, so a
        // 16-byte key needs one 32-byte SHA-256 block.
        for (int i = 1; out.size() < len; i++)
        {
            mac.update(t);
            mac.update(info.toByteArray());
            mac.update((byte) i);
            t = mac.doFinal();
            out.write(t);
        }
        return java.util.Arrays.copyOf(out.toByteArray(), len);
    }

    public static TrafficKeys create(byte[] secret, byte[] context) throws Exception
    {
        TrafficKeys keys = new TrafficKeys();
        // Only a 48-byte secret selects the larger key; any other length is treated like a 32-byte
        // one.
        keys.hashId = secret.length == 48 ? 4 : 3;
        int keyLen = secret.length == 48 ? 32 : 16;
        keys.secret = secret;
        keys.key = expandLabel(keys.hashId, secret, "quic key", keyLen);
        keys.iv = expandLabel(keys.hashId, secret, "quic iv", 12);
        keys.hp = expandLabel(keys.hashId, secret, "quic hp", keyLen);
        return keys;
    }

    public static HkdfMac newHmac()
    {
        return new HkdfMac();
    }

    // Key update (RFC 9001 §6): next secret by "quic ku", same header-protection key.
    public static TrafficKeys nextGeneration(TrafficKeys old) throws Exception
    {
        // The new secret keeps the old length, so the cipher stays the same; header-protection key
        // and packet number carry over unchanged.
        TrafficKeys keys = create(expandLabel(old.hashId, old.secret, "quic ku", old.secret.length), null);
        keys.hp = old.hp;
        keys.packetNumber = old.packetNumber;
        return keys;
    }

    byte[] seal(long pn, byte[] aad, byte[] plain) throws Exception
    {
        return aead(Cipher.ENCRYPT_MODE, pn, aad, plain);
    }

    byte[] open(long pn, byte[] aad, byte[] sealed) throws Exception
    {
        return aead(Cipher.DECRYPT_MODE, pn, aad, sealed);
    }

    private byte[] aead(int mode, long pn, byte[] aad, byte[] data) throws Exception
    {
        // Nonce is the IV XOR the packet number in its low 8 bytes, big-endian; pn 1 flips the
        // lowest bit of the IV's last byte.
        byte[] nonce = iv.clone();
        for (int i = 0; i < 8; i++)
            nonce[11 - i] ^= (byte) (pn >> (8 * i));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit tag: seal adds 16 bytes, open strips and checks them.
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        c.updateAAD(aad);
        return c.doFinal(data);
    }

    // Header-protection mask from a 16-byte sample (AES-ECB).
    byte[] mask(byte[] sample) throws Exception
    {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hp, "AES"));
        return c.doFinal(sample);
    }
}
