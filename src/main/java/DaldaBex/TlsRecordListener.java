package DaldaBex;

// Receives the handshake bytes a TlsEngine produces (QUIC carries them in CRYPTO frames, no TLS records).
public interface TlsRecordListener
{
    int readInto(byte[] buf, int offset, int len) throws CryptoException;

    void onCryptoData(byte[] data, int epoch, int sequence, int keySpace, int encryptionLevel) throws CryptoException;

    void onWrite(byte[] buffer);

    void onError(CryptoException error);
}
