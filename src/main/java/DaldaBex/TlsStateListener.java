/*
 * Implementers get one callback per event: handshake completion, acknowledgement state, readiness,
 * log messages, name-value settings, and the negotiated version, cipher suite and algorithm
 * details.
 */
package DaldaBex;

// Handshake progress events of a TlsEngine.
public interface TlsStateListener
{
    void onHandshakeComplete();

    void onAckState(boolean acknowledged);

    void onReady();

    void onLogMessage(String message);

    void onSetting(String name, String value);

    void onHandshakeInfo(String protocolVersion, String cipherSuite, String keyExchangeSize, int[] algorithmIds,
                         String[] clientCompressionMethod, String[] clientCipherSuite, String[] committedVersion);
}
