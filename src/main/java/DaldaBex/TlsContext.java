/*
 * Wraps a TlsEngine for one connection and keeps traffic keys for three packet levels: initial
 * keys come from the destination connection ID, and handshake and application keys are derived
 * once the engine holds both sides' secrets. buildClientHello configures and starts the engine
 * while the stage field makes its output collect in a buffer; after that, output goes straight to
 * the connection, and incoming handshake bytes enter through processCryptoData. The class also
 * handles the engine's callbacks, checks peer certificates against an expected key, tracks
 * key-update state and computes retry integrity tags, and reset() returns it to the state it had
 * before the handshake.
 */
package DaldaBex;

import java.util.Hashtable;

public class TlsContext implements TlsRecordListener, TlsStateListener, TlsCertificateListener
  {
  public static final byte[] SALT_A = new byte[16];
  public static final byte[] SALT_B = new byte[12];
  public static final byte[] SALT_C = new byte[16];
  public static final byte[] SALT_D = new byte[12];
  public static final byte[] SALT_E = new byte[20];
  private static final byte[] SALT_I = new byte[20];
  /**
   * These defaults seed the per-instance retryKey, retryNonce and initialSalt fields, and reset()
   * restores them.
   */
  public static final byte[] RETRY_KEY = java.util.HexFormat.of().parseHex("be0c690b9f66575a1d766b54e368c84e");
  public static final byte[] RETRY_NONCE = java.util.HexFormat.of().parseHex("461599d35d632bf2239825bb");
  public static final byte[] INITIAL_SALT = java.util.HexFormat.of().parseHex("38762cf7f55934b34d179ae6a4c80cadccbb7f0a");

  // Private objects
  private boolean clientMode = true;
  private byte[] clientBytes = Constants.EMPTY;
  private byte[] serverBytes = Constants.EMPTY;
  private String serverName = "";
  private TransportParams transportParams = null;
  private TlsEngine tlsEngine = null;
  private ByteArrayBuffer handshakeBuffer = new ByteArrayBuffer();
  private ByteArrayBuffer spareBuffer = new ByteArrayBuffer();
  /**
   * 0 before the ClientHello, 1 while the engine builds it, and 2 afterwards; onCryptoData sends
   * output to the connection only at stage 2.
   */
  private int stage = 0;
  private TrafficKeys initialKeys = null;
  private TrafficKeys clientInKeys = null;
  private TrafficKeys serverInKeys = null;
  private TrafficKeys clientHsKeys = null;
  private TrafficKeys serverHsKeys = null;
  private TrafficKeys clientAppKeys = null;
  private TrafficKeys serverAppKeys = null;
  private byte[] initialSalt = TlsContext.INITIAL_SALT;
  private byte[] retryKey = TlsContext.RETRY_KEY;
  private byte[] retryNonce = TlsContext.RETRY_NONCE;
  /**
   * The destination connection ID the current initial keys came from; a call with an equal ID
   * skips derivation.
   */
  private byte[] lastDcid = Constants.EMPTY;
  private QuicConnection connection = null;
  /**
   * Key-update state: the deadline is 0 and the packet number -1 while no update is in progress,
   * and previousAppKeys is held only during one.
   */
  private boolean keyUpdating = false;
  private int keyPhase = 0;
  private long keyUpdateDeadline = 0L;
  private TrafficKeys previousAppKeys = null;
  private long keyUpdatePktNum = -1L;

  // cert
  private boolean skipCertCheck = false;
  /**
   * When set, a peer certificate is accepted only if its public key equals this one's, or this
   * one's key matches the placeholder key.
   */
  private X509Cert expectedCert = null;
  private X509Cert peerCert = null;
  private X509Cert spareCert = null;

  // *******************************************************************
  //
  // C O N S T R U C T O R
  //
  // *******************************************************************
  public TlsContext(QuicConnection connection)
    {
    this.connection = connection;
    }

  // *******************************************************************
  //
  // A C C E S S O R S
  //
  // *******************************************************************
  public TrafficKeys getInitialKeys()
    {
    return initialKeys;
    }

  public TrafficKeys getCurrentInitialKeys()
    {
    return initialKeys;
    }

  public TrafficKeys getClientInKeys()
    {
    return clientInKeys;
    }

  public TrafficKeys getServerInKeys()
    {
    return serverInKeys;
    }

  public TrafficKeys getClientHsKeys()
    {
    return clientHsKeys;
    }

  public TrafficKeys getServerHsKeys()
    {
    return serverHsKeys;
    }

  public TrafficKeys getClientAppKeys()
    {
    return clientAppKeys;
    }

  public TrafficKeys getServerAppKeys()
    {
    return serverAppKeys;
    }

  public void setServerName(String serverName)
    {
    this.serverName = serverName;
    }

  public int getKeyPhase()
    {
    return keyPhase;
    }

  public boolean isKeyUpdating()
    {
    return keyUpdating;
    }

  public long getKeyUpdatePktNum()
    {
    return keyUpdatePktNum;
    }

  public TrafficKeys getPreviousAppKeys()
    {
    return previousAppKeys;
    }

  public long getKeyUpdateDeadline()
    {
    return keyUpdateDeadline;
    }

  public Hashtable getExtensions()
    {
    return tlsEngine.getExtensions();
    }

  public TransportParams getTransportParams()
    {
    TransportParams params;
    byte[] bytes;

    bytes = tlsEngine.getTransportParamsBytes();
    if (bytes == null)
      return null;

    params = new TransportParams();
    params.parse(bytes);

    return params;
    }

  public boolean hasHandshakeSecrets()
    {
    return tlsEngine.getClientHandshakeSecret() != null &&
           tlsEngine.getServerHandshakeSecret() != null;
    }

  public boolean hasAppSecrets()
    {
    return tlsEngine.getClientAppSecret() != null &&
           tlsEngine.getServerAppSecret() != null;
    }

  /**
   * Level 0, 1 or 2 picks a key pair, and the side follows the role: a client sending at level 1
   * sets clientHsKeys, while receiving at level 1 sets serverHsKeys. The keys for that level must
   * already exist.
   */
  public void setPacketNumber(int level, boolean isSend, long value)
    {
    TrafficKeys keys = null;

    switch (level)
      {
      // Initial messages.
      case 0:
        if (isSend)
          keys = connection.isClient() ? getClientInKeys() : getServerInKeys();
        else keys = connection.isClient() ? getServerInKeys() : getClientInKeys();
        break;
      // Handshake messages.
      case 1:
        if (isSend)
          keys = connection.isClient() ? getClientHsKeys() : getServerHsKeys();
        else keys = connection.isClient() ? getServerHsKeys() : getClientHsKeys();
        break;
      // Application messages.
      case 2:
        if (isSend)
          keys = connection.isClient() ? getClientAppKeys() : getServerAppKeys();
        else keys = connection.isClient() ? getServerAppKeys() : getClientAppKeys();
        break;
      }

    keys.packetNumber = value;
    }

  public void deriveInitialKeys(byte[] dcid)
    {
    byte[] prk;
    byte[] clientSecret;
    byte[] serverSecret;

    // Derivation runs only for a new ID. New initial keys clear the handshake and application
    // keys. If it fails, lastDcid keeps its old value, so a later call with the same ID tries
    // again.
    if (ByteArrayBuffer.areEqual(dcid, lastDcid) == false)
      {
      try
        {
        prk = HkdfMac.extract(3, initialSalt, dcid);
        clientSecret = TrafficKeys.expandLabel(3, prk, "client in", 32);
        serverSecret = TrafficKeys.expandLabel(3, prk, "server in", 32);
        clientInKeys = TrafficKeys.create(clientSecret, null);
        serverInKeys = TrafficKeys.create(serverSecret, null);

        // Keeps a reference to the caller's array, not a copy, so changing that array's contents
        // later changes the comparison above.
        lastDcid = dcid;
        clientHsKeys = null;
        serverHsKeys = null;
        clientAppKeys = null;
        serverAppKeys = null;
        }
      catch (Exception ex)
        {
        // Derivation errors are ignored.
        }
      }
    }

  /**
   * Runs once, guarded by clientHsKeys, and needs an engine whose handshake secrets exist; both
   * sides use the transcript hash at the time of the call.
   */
  public void deriveHandshakeKeys() throws Exception
    {
    if (clientHsKeys == null)
      {
      clientHsKeys = TrafficKeys.create(tlsEngine.getClientHandshakeSecret(), tlsEngine.getTranscriptHash());
      serverHsKeys = TrafficKeys.create(tlsEngine.getServerHandshakeSecret(), tlsEngine.getTranscriptHash());
      }
    }

  public void deriveAppKeys() throws Exception
    {
    if (clientAppKeys == null)
      {
      clientAppKeys = TrafficKeys.create(tlsEngine.getClientAppSecret(), tlsEngine.getTranscriptHash());
      serverAppKeys = TrafficKeys.create(tlsEngine.getServerAppSecret(), tlsEngine.getTranscriptHash());
      }
    }

  /**
   * Any engine failure reaches the caller as a CryptoException.
   */
  public void processCrypto(byte[] serverCrypto)
    {
    try
      {
      tlsEngine.receive(serverCrypto);
      }
    catch (Exception ex)
      {
      throw new CryptoException(ex);
      }
    }

  /**
   * The engine must be fully configured before startHandshake. Stage 1 makes onCryptoData buffer
   * what the engine writes during the start, those bytes are returned as the ClientHello, and
   * stage 2 sends all later output to the connection. Any failure is rethrown as a CryptoException
   * with code 1999.
   */
  public byte[] buildClientHello(TransportParams params)
    {
    byte[] client;

    try
      {
      stage = 1;

      // Create implementation
      tlsEngine = new TlsEngine(clientMode, 0);
      tlsEngine.setCryptoBuffer(connection.handshakeCryptoBuffer());
      tlsEngine.setHandler(this);
      tlsEngine.setStrictMode(true);
      tlsEngine.setVersion(12288);

      tlsEngine.setCipherSuites("TLS_AES_128_GCM_SHA256;TLS_AES_256_GCM_SHA384;TLS_CHACHA20_POLY1305_SHA256");
      tlsEngine.setGroups("ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1");
      tlsEngine.setServerName(serverName);
      tlsEngine.setTransportParams(params.toBytes());
      tlsEngine.setAlpn(connection.getAlpn());
      tlsEngine.startHandshake(this);

      // Read what the engine has written so far.
      client = handshakeBuffer.toByteArray();
      // The buffer is emptied so that bytes already returned are not returned again.
      handshakeBuffer.reset();
      stage = 2;
      }
    catch (Exception ex)
      {
      throw new CryptoException(ex, 1999, "Failed to build the ClientHello: " + CryptoException.describe(ex));
      }

    return client;
    }

  /**
   * Authenticates the length-prefixed original ID followed by the pseudo-Retry bytes, using the
   * instance's retry key and nonce, and returns the resulting tag. On any exception it returns the
   * empty constant instead of throwing.
   */
  public byte[] retryIntegrityTag(byte[] originalDcid, byte[] pseudoRetry)
    {
    byte[] tag;

    try
      {
      ByteBuilder builder = new ByteBuilder();
      builder.writeLength(originalDcid.length);
      builder.writeBytes(originalDcid);
      builder.writeBytes(pseudoRetry);

      HkdfMac aead = TrafficKeys.newHmac();
      aead.init(retryKey, Constants.EMPTY);
      aead.update(retryNonce, builder.toByteArray(), null);

      tag = aead.doFinal(Constants.EMPTY);
      }
    catch (Exception ex)
      {
      tag = Constants.EMPTY;
      }

    return tag;
    }

  // Names QuicConnection calls these by.
  public byte[] createClientHello(TransportParams params)
    {
    byte[] client = buildClientHello(params);
    if (client == null)
      throw new CryptoException(1999, "Failed to build the ClientHello");
    return client;
    }

  /**
   * Feeds the engine and then tries handshake and application key derivation, so keys exist as
   * soon as this data supplies the secrets.
   */
  public void processCryptoData(byte[] serverCrypto)
    {
    processCrypto(serverCrypto);
    hasHandshakeKeys();
    hasAppKeys();
    }

  // Keys are derived as soon as the engine has the secrets.
  public boolean hasHandshakeKeys()
    {
    // Derives handshake keys at most once and only after an engine exists with both secrets, then
    // reports whether the keys exist.
    try
      {
      if (clientHsKeys == null && tlsEngine != null && hasHandshakeSecrets())
        deriveHandshakeKeys();
      }
    catch (Exception ex)
      {
      throw new CryptoException(ex);
      }
    return clientHsKeys != null;
    }

  public boolean hasAppKeys()
    {
    try
      {
      if (clientAppKeys == null && tlsEngine != null && hasAppSecrets())
        deriveAppKeys();
      }
    catch (Exception ex)
      {
      throw new CryptoException(ex);
      }
    return clientAppKeys != null;
    }

  /**
   * Null before buildClientHello has created an engine; otherwise the parameters are parsed again
   * from the engine's bytes on each call.
   */
  public TransportParams getPeerTransportParams()
    {
    return tlsEngine == null ? null : getTransportParams();
    }

  // Retry integrity tag (RFC 9001 §5.8) over ODCID length, ODCID and the Retry packet without its tag.
  public byte[] computeRetryTag(byte[] originalDcid, byte[] pseudoRetry)
    {
    return retryIntegrityTag(originalDcid, pseudoRetry);
    }

  public Hashtable getNegotiatedInfo()
    {
    return tlsEngine == null ? null : tlsEngine.getNegotiatedInfo();
    }

  /**
   * Both sides move to the next key generation, and the server keys from before the rotation are
   * kept in previousAppKeys until endKeyUpdate clears them.
   */
  public void rotateAppKeys() throws Exception
    {
    clientAppKeys = TrafficKeys.nextGeneration(clientAppKeys);
    previousAppKeys = serverAppKeys;
    serverAppKeys = TrafficKeys.nextGeneration(serverAppKeys);
    }

  /**
   * Refuses to start while an update is running. The deadline is the current time plus the RTT
   * estimator's timeoutFor(0) value.
   */
  public void startKeyUpdate(long packetNumber, int newPhase)
    {
    if (keyUpdating)
      throw new CryptoException("startKeyUpdating: IsKeyUpdating is true");
    keyUpdating = true;
    keyUpdateDeadline = System.currentTimeMillis() + connection.getRttEstimator().timeoutFor(0L);
    keyUpdatePktNum = packetNumber;
    keyPhase = newPhase;
    connection.logVerbose("KeyUpdate Start: PktNum(" + packetNumber + "), KeyPhase(" + newPhase + ")");
    }

  public void endKeyUpdate()
    {
    if (keyUpdating == false)
      throw new CryptoException("endKeyUpdating: IsKeyUpdating is false");
    keyUpdating = false;
    keyUpdateDeadline = 0L;
    keyUpdatePktNum = -1L;
    previousAppKeys = null;
    connection.logVerbose("KeyUpdate End");
    }

  /**
   * Keeps the connection, server name, certificate check settings and expected certificate; key
   * state, buffers, engine and stage go back to their starting values.
   */
  public void reset()
    {
    clientBytes = Constants.EMPTY;
    serverBytes = Constants.EMPTY;

    transportParams = null;
    tlsEngine = null;

    handshakeBuffer.reset();
    spareBuffer.reset();
    stage = 0;

    initialKeys = null;
    clientInKeys = null;
    serverInKeys = null;
    clientHsKeys = null;
    serverHsKeys = null;
    clientAppKeys = null;
    serverAppKeys = null;
    initialSalt = TlsContext.INITIAL_SALT;
    retryKey = TlsContext.RETRY_KEY;
    retryNonce = TlsContext.RETRY_NONCE;
    lastDcid = Constants.EMPTY;

    keyUpdating = false;
    keyPhase = 0;
    keyUpdateDeadline = 0L;
    previousAppKeys = null;
    keyUpdatePktNum = -1L;

    // cert info
    peerCert = null;
    }

  // ***********************************************************
  //
  // T L S  C O N N E C T I O N  L I S T E N E R
  //
  // ***********************************************************
  @Override
  public int readInto(byte[] buf, int offset, int len) throws CryptoException
    {
    return 0;
    }

  /**
   * Before stage 2, which includes the output written during startHandshake, bytes collect in
   * handshakeBuffer for buildClientHello to return; from stage 2 on they go straight to the
   * connection.
   */
  @Override
  public void onCryptoData(byte[] data, int epoch, int sequence, int keySpace, int encryptionLevel) throws CryptoException
    {
    // Write to either the connection or our handshake buffer.
    if (stage == 2)
      connection.sendCryptoData(data);
    else handshakeBuffer.write(data);
    }

  @Override
  public void onWrite(byte[] buffer)
    {
    }

  @Override
  public void onError(CryptoException error)
    {
    }

  @Override
  public void onHandshakeComplete()
    {
    // Notify connection that handshake finished.
    connection.onHandshakeFinished();
    }

  @Override
  public void onAckState(boolean acknowledged)
    {
    }

  @Override
  public void onReady()
    {
    }

  @Override
  public void onLogMessage(String message)
    {
    // Notify connection
    connection.onLogMessage(message);
    }

  /**
   * acceptFlag is read and written: a flag that is already true is left as is, and with neither a
   * skipped check nor an expected certificate the flag passes through unchanged. The certificate
   * is recorded as peerCert, and the connection receives the flag as this method left it.
   */
  @Override
  public void onPeerCertificate(byte[] data, String name, String algorithm, String signature, boolean[] acceptFlag)
    {
    X509Cert cert;
    byte[] key;

    // Create a certificate object for the provided bytes.
    cert = new X509Cert(data);

    // If certificate should be accepted without a real check, then do it.
    if (skipCertCheck)
      {
      acceptFlag[0] = true;
      }
    // Otherwise compare the provided certificate against the expected one.
    else if (expectedCert != null)
      {
      key = expectedCert.getPublicKey();
      // An expected key with zero length leaves the flag unchanged.
      if (acceptFlag[0] == false && key.length > 0)
        {
        // The placeholder key accepts the peer certificate.
        if (ByteUtils.matches(key, CertConstants.PLACEHOLDER_KEY))
          {
          acceptFlag[0] = true;
          }
        else
          {
          // Otherwise accept only a matching public key.
          acceptFlag[0] = ByteUtils.equal(key, cert.getPublicKey());
          }
        }
      }
    peerCert = cert;

    // Notify connection that a peer certificate has been supplied.
    connection.onPeerCertificate(data, name, algorithm, signature, acceptFlag);
    }

  @Override
  public void onPeerCertificateChain(String compression, byte[] data, String name, String algorithm, String signature, boolean[] acceptFlag)
    {
    // Notify connection, in case any interested listeners care.
    connection.onPeerCertificateChain(compression, data, name, algorithm, signature, acceptFlag);
    }

  @Override
  public void onSetting(String name, String value)
    {
    // Notify connection, in case any interested listeners care.
    connection.onSetting(name, value);
    }

  @Override
  public void onHandshakeInfo(String protocolVersion,
                              String cipherSuite,
                              String keyExchangeSize,
                              int[] algorithmIds,
                              String[] clientCompressionMethod,
                              String[] clientCipherSuite,
                              String[] committedVersion)
    {
    // Notify connection, in case any interested listeners care.
    connection.onHandshakeInfo(protocolVersion, cipherSuite, keyExchangeSize, algorithmIds, clientCompressionMethod, clientCipherSuite, committedVersion);
    }
  }
