/*
 * Encrypts or decrypts whole packets with an AEAD cipher, either AES-GCM or ChaCha20-Poly1305.
 * Each packet is laid out as a 4-byte length, a payload and a tag. processPacket sizes a packet
 * from its length field and waits until enough bytes are given. It then copies the packet into
 * pendingPacket and passes it to aeadCrypt, which uses the 4 length bytes as associated data. In
 * ChaCha mode cryptLength also runs the length field through a separate ChaCha20 engine keyed with
 * lengthKey.
 */
package DaldaBex;

class AeadPacketCipher implements PacketCipher {
    private AeadCipher cipher = null;
    private boolean encrypting = false;
    private byte[] pendingPacket = null;
    private boolean chachaMode = false;
    private ChaCha20Engine chachaEngine = null;
    private byte[] lengthKey = null;

    /**
     * taglen is in bits, since every use divides it by 8. In ChaCha mode key must hold 64 bytes:
     * bytes 0-31 key the payload cipher and bytes 32-63 key the length engine. A CipherException
     * is rethrown wrapped in a CryptoException.
     */
    public AeadPacketCipher(byte[] key, byte[] nonce, int taglen, boolean encrypting, boolean chachaMode) {
        try {
            this.chachaMode = chachaMode;

            if (chachaMode) {
                // Chacha mode
                if (Constants.fipsMode)
                    throw new CryptoException("Chacha is not supported in FIPS compliance mode.");

                cipher = (AeadCipher) CipherFactory.create("CHACHA20-POLY1305");
                ((ChaCha20Poly1305Cipher) cipher).setSshVariant(true);
                lengthKey = ByteUtils.subArray(key, 32, 32);
                key = ByteUtils.subArray(key, 0, 32);
                chachaEngine = new ChaCha20Engine();
            } else {
                // AES-GCM mode
                cipher = (AeadCipher) CipherFactory.create("aes-gcm");
            }

            cipher.setKey(key);
            cipher.setIv(nonce);
            cipher.setTagLength(taglen);
        } catch (CipherException e) {
            throw new CryptoException(e);
        }

        this.encrypting = encrypting;
    }

    /**
     * Reinitialises the length engine on each call with lengthKey, the packet nonce and counter 0,
     * then processes the 4 bytes at packet[offset]. With an output array those bytes are written
     * there and 0 is returned; with null output they are read as an int and returned as the packet
     * length.
     */
    public int cryptLength(byte[] packet, int offset, byte[] nonce, byte[] output, int outputOffset)
            throws CipherException {
        if (Constants.fipsMode)
            throw new CryptoException("Chacha is not supported in FIPS compliance mode.");

        chachaEngine.reset();
        chachaEngine.init(lengthKey, nonce, 0L);
        byte[] lengthBytes = ByteUtils.subArray(packet, offset, 4);
        chachaEngine.process(lengthBytes);

        if (output != null) {
            System.arraycopy(lengthBytes, 0, output, outputOffset, 4);
            return 0;
        } else
            return ByteUtils.readInt(lengthBytes, 0, 4);
    }

    /**
     * Only the sized array is kept between calls, and the packet is copied from input[offset], so
     * each call must pass input starting at the packet's first byte. It returns 0 until length
     * covers the whole packet; e.g. a length field of 32 and a 128-bit tag need 4 + 32 + 16 = 52
     * bytes.
     */
    public int processPacket(byte[] nonce, byte[] input, int offset, int length, byte[] output, int outputOffset)
            throws Exception {
        if (pendingPacket == null) {
            if (length < 4)
                return 0;

            if (chachaMode && !encrypting) {
                int packetLength = cryptLength(input, offset, nonce, null, 0);
                pendingPacket = new byte[4 + packetLength + cipher.getTagLength() / 8];
            } else {
                int packetLength = ByteUtils.readInt(input, offset, 4);
                pendingPacket = new byte[4 + packetLength + cipher.getTagLength() / 8];
            }
        }

        if (length >= pendingPacket.length) {
            try {
                // GCM payloads must fill whole 16-byte blocks: 52 - 4 - 16 = 32 passes, while a
                // length field of 20 fails. When encrypting with ChaCha the length is processed in
                // place in input first, so the associated data is the processed length.
                if (!chachaMode && (pendingLength() - 4 - cipher.getTagLength() / 8) % 16 != 0)
                    throw new CryptoException(1014, "Invalid packet.");
                else if (chachaMode && encrypting)
                    cryptLength(input, offset, nonce, input, offset);

                System.arraycopy(input, offset, pendingPacket, 0, pendingPacket.length);
                // The nonce is copied because aeadCrypt clears the array it receives.
                aeadCrypt(ByteUtils.copy(nonce), pendingPacket, output, outputOffset);
                // Decryption authenticated the unprocessed length bytes; only afterwards are they
                // replaced in the output by the plain length.
                if (chachaMode && !encrypting)
                    cryptLength(input, offset, nonce, output, outputOffset);
            } catch (Exception e) {
                String message = "Packet " + (encrypting ? "encryption" : "decryption") + " failed: "
                        + CryptoException.describe(e);
                throw new CryptoException(1015, message);
            }

            int outputLength = pendingPacket.length;
            pendingPacket = null;
            return outputLength;
        } else
            return 0;
    }

    @Override
    public int transform(byte[] input, int offset, int length, byte[] output, int outputOffset) throws Exception {
        return 0;
    }

    @Override
    public byte[] computeMac(byte[] polyKey, int additional, int length) throws Exception {
        return null;
    }

    /**
     * Output is the 4 length bytes, then the processed payload, then the tag when encrypting; when
     * decrypting, the tag is taken from the last macSize bytes of input and set before the
     * decryptor is made.
     */
    private void aeadCrypt(byte[] nonce, byte[] input, byte[] output, int outputOffset) throws Exception {
        int length = input.length;
        byte[] aad = new byte[4];
        System.arraycopy(input, 0, aad, 0, aad.length);

        System.arraycopy(input, 0, output, outputOffset, 4);
        outputOffset += 4;

        int macSize = (cipher.getTagLength() / 8);
        byte[] receivedTag = null;

        CipherStream stream;

        if (encrypting) {
            cipher.setAad(aad);
            cipher.setIv(nonce);
            stream = cipher.getEncryptor();
        } else {
            cipher.setAad(aad);
            cipher.setIv(nonce);
            receivedTag = new byte[macSize];
            System.arraycopy(input, length - macSize, receivedTag, 0, macSize);
            cipher.setTag(receivedTag);
            stream = cipher.getDecryptor();
        }

        byte[] text = stream.process(input, 4, length - 4 - macSize);
        System.arraycopy(text, 0, output, outputOffset, text.length);

        if (encrypting) {
            byte[] tag = stream.getTag();
            System.arraycopy(tag, 0, output, outputOffset + text.length, tag.length);
        }

        MemoryUtils.clear(nonce);
    }

    public int pendingLength() {
        return (pendingPacket == null ? 0 : pendingPacket.length);
    }

    @Override
    public boolean isAead() {
        return true;
    }

    @Override
    public int getBlockSize() {
        return 16;
    }

    @Override
    public int getMacLength() {
        return 16;
    }
}
