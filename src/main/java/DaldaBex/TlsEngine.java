/*
 * Runs the client side of a TLS 1.3 handshake for a QUIC connection on top of the agent15 client
 * engine. Setters gather the configuration, startHandshake builds the engine and emits the
 * ClientHello, and receive() cuts incoming bytes into whole handshake messages for the parser.
 * Outgoing messages come back through the send overloads to the record listener, tagged with epoch
 * and key space, while status callbacks report secrets, extensions and completion to the state
 * listener. The secret getters read from the engine, and the inner trust manager judges the server
 * chain.
 */
package DaldaBex;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import tech.kwik.agent15.NewSessionTicket;
import tech.kwik.agent15.ProtectionKeysType;
import tech.kwik.agent15.TlsConstants;
import tech.kwik.agent15.alert.DecodeErrorException;
import tech.kwik.agent15.alert.ErrorAlert;
import tech.kwik.agent15.engine.ClientMessageSender;
import tech.kwik.agent15.engine.DefaultHostnameVerifier;
import tech.kwik.agent15.engine.TlsClientEngine;
import tech.kwik.agent15.engine.TlsClientEngineFactory;
import tech.kwik.agent15.engine.TlsMessageParser;
import tech.kwik.agent15.engine.TlsStatusEventHandler;
import tech.kwik.agent15.engine.impl.TlsClientEngineImpl;
import tech.kwik.agent15.extension.ApplicationLayerProtocolNegotiationExtension;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.handshake.CertificateMessage;
import tech.kwik.agent15.handshake.CertificateVerifyMessage;
import tech.kwik.agent15.handshake.ClientHello;
import tech.kwik.agent15.handshake.FinishedMessage;

// TLS 1.3 client handshake for QUIC (no record layer), on agent15. Handshake bytes go out through the handler's
// onCryptoData and come in through receive(); the peer certificate is put to the listener to accept.
public class TlsEngine implements ClientMessageSender, TlsStatusEventHandler
{
    /**
     * Extension type code of quic_transport_parameters, used both when parsing and when encoding
     * the extension.
     */
    private static final int QUIC_TRANSPORT_PARAMETERS = 0x39;

    /**
     * Null until startHandshake; the secret getters and getNegotiatedInfo check for that.
     */
    private TlsClientEngine engine;
    /**
     * Routes each extension through parseExtension so the transport-parameter extension becomes a
     * TransportParamsExtension.
     */
    private TlsMessageParser parser = new TlsMessageParser(this::parseExtension);
    private TlsRecordListener handler;
    private TlsStateListener listener;
    private CryptoBuffer cryptoBuffer;
    private boolean strict = true;
    /**
     * Zero until setVersion; startHandshake refuses any value sharing no bit with 0x3000.
     */
    private int version = 0;
    private List<TlsConstants.CipherSuite> suites = new ArrayList<>();
    private List<TlsConstants.NamedGroup> groups = new ArrayList<>();
    private String serverName = "";
    private String alpn = "";
    private byte[] transportParams = Constants.EMPTY;
    private byte[] peerTransportParams = null;
    /**
     * Filled by extensionsReceived under the keys "alpn" and "quic_transport_parameters".
     */
    private Hashtable extensions = new Hashtable();
    /**
     * Holds the tail of a handshake message whose bytes have not all arrived yet.
     */
    private ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public TlsEngine(boolean clientMode, int flags)
    {
        // Only client mode builds; asking for a server fails at once with error 1999.
        if (!clientMode)
            throw new CryptoException(1999, "Only the client side of TLS is available");
    }

    // The connection's CRYPTO reassembly buffer of the handshake space (the connection feeds receive() from it).
    public void setCryptoBuffer(CryptoBuffer buffer)
    {
        cryptoBuffer = buffer;
    }

    public void setHandler(TlsRecordListener handler)
    {
        this.handler = handler;
    }

    // Strict: the certificate chain must be trusted and name the server, unless the listener accepts it anyway.
    public void setStrictMode(boolean strict)
    {
        this.strict = strict;
    }

    // Version bits; 0x3000 stands for TLS 1.3, the only version QUIC uses.
    public void setVersion(int version)
    {
        this.version = version;
    }

    // ChaCha20 is left out: TrafficKeys tells the packet cipher by the secret size, which is the same as AES-128's.
    public void setCipherSuites(String names)
    {
        // Names split on commas or semicolons: "TLS_AES_128_GCM_SHA256;
        // TLS_CHACHA20_POLY1305_SHA256" adds only the AES suite. An unknown name makes valueOf
        // throw IllegalArgumentException.
        for (String name : names.split("[;,]"))
            if (!name.contains("CHACHA"))
                suites.add(TlsConstants.CipherSuite.valueOf(name.trim()));
    }

    public void setGroups(String names)
    {
        // An "ecdhe_" prefix is dropped, so "ecdhe_x25519" maps to x25519; order is kept and the
        // first entry becomes the key share.
        for (String name : names.split("[;,]"))
            groups.add(TlsConstants.NamedGroup.valueOf(name.trim().replace("ecdhe_", "")));
    }

    public void setServerName(String serverName)
    {
        // Null is stored as empty, which makes CertificateCheck skip the name test.
        this.serverName = serverName == null ? "" : serverName;
    }

    public void setTransportParams(byte[] params)
    {
        transportParams = params;
    }

    // Application protocols (ALPN), comma separated.
    public void setAlpn(String alpn)
    {
        this.alpn = alpn == null ? "" : alpn;
    }

    // Starts the handshake: the ClientHello goes to the handler before this returns.
    public void startHandshake(TlsStateListener listener) throws Exception
    {
        this.listener = listener;
        // A bit test, not equality: 0x3000 passes, 0x0C00 fails.
        if ((version & 0x3000) == 0)
            throw new CryptoException(1999, "QUIC needs TLS 1.3");
        // Created only after the version check, so a failed start leaves engine null and the
        // getters return null.
        engine = TlsClientEngineFactory.createClientEngine(this, this);
        engine.setServerName(serverName);
        engine.addSupportedCiphers(suites);
        engine.setTrustManager(new CertificateCheck());
        // The name is checked in CertificateCheck against serverName instead, so the engine's
        // verifier accepts every name.
        engine.setHostnameVerifier((name, cert) -> true);
        if (!alpn.isEmpty())
            engine.add(new ApplicationLayerProtocolNegotiationExtension(Arrays.asList(alpn.split(","))));
        // Offered on every handshake, even when transportParams is empty.
        engine.add(new TransportParamsExtension(transportParams));
        // The key share uses the first configured group, x25519 when none was set; this call emits
        // the ClientHello through send(ClientHello).
        engine.startHandshake(groups.isEmpty() ? TlsConstants.NamedGroup.x25519 : groups.get(0), TlsClientEngineImpl.AVAILABLE_SIGNATURES);
    }

    // Handshake bytes from the peer, in order; a message cut across calls waits for the rest.
    public void receive(byte[] data) throws Exception
    {
        // New bytes are appended to any leftover, and the whole lot is rescanned from its start.
        pending.write(data, 0, data.length);
        ByteBuffer buf = ByteBuffer.wrap(pending.toByteArray());
        while (buf.remaining() >= 4)
        {
            // Each message begins with a type byte and a 24-bit length; the int read covers both
            // and the mask keeps the length. E.g. header 02 00 00 5a is type 2 with 90 body bytes,
            // so 94 bytes must be present.
            int len = buf.getInt(buf.position()) & 0xffffff;
            if (buf.remaining() < 4 + len)
                break;
            int type = buf.get(buf.position()) & 0xff;
            // The slice spans header and body, so msg starts with the type byte at position 0.
            ByteBuffer msg = ByteBuffer.wrap(buf.array(), buf.position(), 4 + len).slice();
            buf.position(buf.position() + 4 + len);
            try
            {
                // Type 2 (ServerHello) travels under Initial protection, every later message under
                // Handshake keys.
                parser.parseAndProcessHandshakeMessage(msg, engine, type == 2 ? ProtectionKeysType.None : ProtectionKeysType.Handshake);
            }
            catch (ErrorAlert ex)
            {
                // QUIC carries a TLS alert as the error 0x100 + alert (RFC 9001 §4.8).
                throw new CryptoException(ex, 0x100 + ex.alertDescription().value, ex.getMessage());
            }
        }
        // Only the incomplete remainder, possibly empty, is kept for the next call.
        pending.reset();
        pending.write(buf.array(), buf.position(), buf.remaining());
    }

    private Extension parseExtension(ByteBuffer buffer, TlsConstants.HandshakeType context) throws DecodeErrorException
    {
        // Peeks at the type without moving the position; for any other type null is returned and
        // the buffer is left untouched.
        int type = buffer.getShort(buffer.position()) & 0xffff;
        if (type != QUIC_TRANSPORT_PARAMETERS)
            return null;
        // Skips the type, then reads the 2-byte length and that many parameter bytes.
        buffer.getShort();
        byte[] data = new byte[buffer.getShort() & 0xffff];
        buffer.get(data);
        return new TransportParamsExtension(data);
    }

    public Hashtable getExtensions()
    {
        return extensions;
    }

    // The peer's transport parameters (from EncryptedExtensions), or null before they arrived.
    public byte[] getTransportParamsBytes()
    {
        return peerTransportParams;
    }

    public byte[] getClientHandshakeSecret()
    {
        // Null before startHandshake; otherwise whatever the engine holds at the time.
        return engine == null ? null : engine.getClientHandshakeTrafficSecret();
    }

    public byte[] getServerHandshakeSecret()
    {
        return engine == null ? null : engine.getServerHandshakeTrafficSecret();
    }

    public byte[] getClientAppSecret()
    {
        // Application secrets are given out only once the engine reports the handshake finished.
        return engine == null || !engine.handshakeFinished() ? null : engine.getClientApplicationTrafficSecret();
    }

    public byte[] getServerAppSecret()
    {
        return engine == null || !engine.handshakeFinished() ? null : engine.getServerApplicationTrafficSecret();
    }

    // agent15 keeps the transcript to itself; the QUIC key derivation does not use it.
    public byte[] getTranscriptHash()
    {
        return null;
    }

    public Hashtable getNegotiatedInfo()
    {
        Hashtable info = new Hashtable();
        TlsConstants.CipherSuite suite = engine == null ? null : engine.getSelectedCipher();
        // No selected suite yet gives an empty table.
        if (suite == null)
            return info;
        info.put("SSLNegotiatedVersion", "TLS1.3");
        info.put("SSLNegotiatedCipherSuite", suite.name());
        info.put("SSLNegotiatedCipher", "AES");
        // 256 only for the AES-256 suite, 128 for every other.
        info.put("SSLNegotiatedKeySize", suite == TlsConstants.CipherSuite.TLS_AES_256_GCM_SHA384 ? "256" : "128");
        info.put("SSLNegotiatedKeyExchange", "ECDHE");
        // Reports the first configured group (x25519 by default), the one startHandshake offered
        // as key share.
        TlsConstants.NamedGroup group = groups.isEmpty() ? TlsConstants.NamedGroup.x25519 : groups.get(0);
        // Keeps digits only and shortens 25519: "x25519" gives "25519", then "255".
        info.put("SSLNegotiatedKeyExchangeSize", group.name().replaceAll("\\D", "").replace("25519", "255"));
        return info;
    }

    // ClientMessageSender: handshake messages go out as CRYPTO data (level 0 Initial, 1 Handshake).
    @Override
    public void send(ClientHello message)
    {
        // ClientHello is the only message sent at epoch 0 in key space 0.
        handler.onCryptoData(message.getBytes(), 0, 0, 0, 0);
    }

    @Override
    public void send(FinishedMessage message)
    {
        // Finished, Certificate and CertificateVerify all go out at epoch 2 in the handshake key
        // space.
        handler.onCryptoData(message.getBytes(), 2, 0, 1, 1);
    }

    @Override
    public void send(CertificateMessage message)
    {
        handler.onCryptoData(message.getBytes(), 2, 0, 1, 1);
    }

    @Override
    public void send(CertificateVerifyMessage message)
    {
        handler.onCryptoData(message.getBytes(), 2, 0, 1, 1);
    }

    // TlsStatusEventHandler
    @Override
    public void earlySecretsKnown()
    {
    }

    @Override
    public void handshakeSecretsKnown()
    {
        // Only logged; the secrets stay in the engine for the getters to read.
        listener.onLogMessage("Handshake secrets known");
    }

    @Override
    public void handshakeFinished()
    {
        // Info is gathered first, so onHandshakeInfo carries the suite before onHandshakeComplete
        // is called.
        Hashtable info = getNegotiatedInfo();
        listener.onHandshakeInfo("TLS1.3", (String) info.get("SSLNegotiatedCipherSuite"), (String) info.get("SSLNegotiatedKeyExchangeSize"),
            new int[0], new String[0], new String[0], new String[] { "TLS1.3" });
        listener.onHandshakeComplete();
    }

    @Override
    public void newSessionTicketReceived(NewSessionTicket ticket)
    {
    }

    @Override
    public void extensionsReceived(List<Extension> received)
    {
        // Keeps the peer's transport parameters and the agreed ALPN list, joined by commas.
        for (Extension ext : received)
        {
            if (ext instanceof TransportParamsExtension)
                peerTransportParams = ((TransportParamsExtension) ext).data;
            else if (ext instanceof ApplicationLayerProtocolNegotiationExtension)
                extensions.put("alpn", String.join(",", ((ApplicationLayerProtocolNegotiationExtension) ext).getProtocols()));
        }
        // Put in the table only when present, since a Hashtable rejects null values.
        if (peerTransportParams != null)
            extensions.put("quic_transport_parameters", peerTransportParams);
    }

    @Override
    public boolean isEarlyDataAccepted()
    {
        // Early data is always reported as not accepted.
        return false;
    }

    // The quic_transport_parameters extension (RFC 9001 §8.2).
    private static class TransportParamsExtension extends Extension
    {
        /**
         * Raw parameter bytes: this client's when sending, the peer's after parseExtension.
         */
        final byte[] data;

        TransportParamsExtension(byte[] data)
        {
            this.data = data;
        }

        @Override
        public byte[] getBytes()
        {
            // Encodes a 2-byte type 0x39, a 2-byte length, then the bytes; 10 parameter bytes give
            // 14 in all.
            return ByteBuffer.allocate(4 + data.length).putShort((short) QUIC_TRANSPORT_PARAMETERS).putShort((short) data.length).put(data).array();
        }
    }

    // Trust check of the server's chain; the certificate listener has the last word.
    private class CertificateCheck implements X509TrustManager
    {
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            // Starts accepted when not strict; in strict mode it starts false and only a passing
            // check sets it.
            boolean[] accept = { !strict };
            if (strict)
            {
                try
                {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the platform's default trust store.
                    tmf.init((KeyStore) null);
                    ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                    // After the chain passes, the leaf must match serverName; an empty name skips
                    // that test.
                    accept[0] = serverName.isEmpty() || new DefaultHostnameVerifier().verify(serverName, chain[0]);
                }
                catch (CertificateException ex)
                {
                    // An untrusted chain is only logged; accept stays false and the listener may
                    // still override it.
                    listener.onLogMessage("Server certificate not trusted: " + ex.getMessage());
                }
                catch (Exception ex)
                {
                    // Other failures, e.g. a missing trust algorithm, abort the check outright.
                    throw new CertificateException(ex);
                }
            }
            // The listener sees the leaf certificate with the current verdict and may flip
            // accept[0] either way.
            if (listener instanceof TlsCertificateListener)
            {
                X509Certificate cert = chain[0];
                ((TlsCertificateListener) listener).onPeerCertificate(cert.getEncoded(), cert.getSubjectX500Principal().getName(),
                    cert.getPublicKey().getAlgorithm(), cert.getSigAlgName(), accept);
            }
            // The final verdict: false ends in a CertificateException.
            if (!accept[0])
                throw new CertificateException("The server certificate was not accepted");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            // This engine only acts as a client, so client chains are always refused.
            throw new CertificateException("Client certificates are not checked here");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
