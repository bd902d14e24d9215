/*
 * Starts a kwik QUIC server on a loopback UDP port with a freshly generated self-signed P-256 key,
 * and registers two application protocols. "echo" returns each stream's bytes, and "sha256"
 * returns their digest. Client, a QuicConnection subclass, records stream data, stream ends,
 * connects, disconnects and the peer's certificate name, with latches for the test thread to wait
 * on. Tests cover the handshake, data flow past the flow-control windows, a refused certificate, a
 * port with nothing listening, and Retry handling against a raw UDP socket acting as the peer.
 * They also check the Initial keys and Retry tag against the RFC 9001 vectors, and exercise
 * FlowControlledStream with a stub connection.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import tech.kwik.core.QuicStream;
import tech.kwik.core.server.ApplicationProtocolConnection;
import tech.kwik.core.server.ServerConnectionConfig;
import tech.kwik.core.server.ServerConnector;

class QuicConnectionTest
{
    static ServerConnector server;
    static int port;

    // The peer: kwik's QUIC server on loopback with a self-signed certificate; ALPN "echo" sends each stream back.
    @BeforeAll
    static void startEchoServer() throws Exception
    {
        // The temporary file is deleted right away so that keytool creates the keystore itself,
        // instead of trying to load an existing empty file.
        File ks = File.createTempFile("quic-test", ".p12");
        ks.delete();
        // CN=localhost matches the server name the clients set and the peer name they assert.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "quic", "-keyalg", "EC",
            "-groupname", "secp256r1", "-dname", "CN=localhost", "-validity", "2", "-keystore", ks.getPath(), "-storetype", "PKCS12",
            "-storepass", "secret").redirectErrorStream(true).start();
        // The tool's output is read to the end before waitFor, so keytool cannot stall on a full
        // pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks))
        {
            keyStore.load(in, "secret".toCharArray());
        }
        // The keystore is already in memory, so the file is no longer needed.
        ks.delete();
        // Passing the server a socket that is already bound lets the tests know its port before
        // the server starts.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        port = socket.getLocalPort();
        server = ServerConnector.builder().withSocket(socket).withKeyStore(keyStore, "quic", "secret".toCharArray())
            .withConfiguration(ServerConnectionConfig.builder().maxOpenPeerInitiatedBidirectionalStreams(10).build())
            .withLogger(new tech.kwik.core.log.NullLogger()).build();
        server.registerApplicationProtocol("echo", (protocol, connection) -> new ApplicationProtocolConnection()
        {
            @Override
            public void acceptPeerInitiatedStream(QuicStream stream)
            {
                // readAllBytes blocks until the client finishes its side of the stream, so each
                // stream gets its own thread. The reply starts only after that finish.
                new Thread(() -> {
                    try (InputStream in = stream.getInputStream(); OutputStream out = stream.getOutputStream())
                    {
                        out.write(in.readAllBytes());
                    }
                    catch (Exception ex)
                    {
                        // The client went away.
                    }
                }).start();
            }
        });
        // "sha256" answers each stream with the SHA-256 of what came in: a short answer that kwik sends in one go.
        server.registerApplicationProtocol("sha256", (protocol, connection) -> new ApplicationProtocolConnection()
        {
            @Override
            public void acceptPeerInitiatedStream(QuicStream stream)
            {
                new Thread(() -> {
                    try (InputStream in = stream.getInputStream(); OutputStream out = stream.getOutputStream())
                    {
                        out.write(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
                    }
                    catch (Exception ex)
                    {
                        // The client went away.
                    }
                }).start();
            }
        });
        server.start();
    }

    @AfterAll
    static void stopEchoServer()
    {
        server.close();
    }

    static class Client extends QuicConnection
    {
        /**
         * StringBuffer's methods are synchronized.
         */
        StringBuffer data = new StringBuffer();
        /**
         * Counts down once for each finished stream. Tests that use two streams replace it with a
         * count of 2 before connecting.
         */
        CountDownLatch finished = new CountDownLatch(1);
        CountDownLatch disconnected = new CountDownLatch(1);
        boolean connected = false;
        String peerName = null;

        Client()
        {
            super(null, null, null);
        }

        @Override
        public void onStreamData(long id, byte[] buf, int off, int len)
        {
            data.append(new String(buf, off, len));
        }

        @Override
        public void onStreamFinished(long id)
        {
            finished.countDown();
        }

        @Override
        public void onConnected(int code, String text)
        {
            connected = true;
        }

        @Override
        public void onDisconnected(int code, String text)
        {
            disconnected.countDown();
        }

        @Override
        public void onPeerCertificate(byte[] cert, String name, String alg, String sig, boolean[] accept)
        {
            peerName = name;
            // The boolean array is an out-parameter: setting element 0 to true accepts the
            // certificate.
            accept[0] = true;
        }
    }

    @Test
    void connectEchoDisconnect()
    {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            Client c = new Client();
            c.config("ALPN=echo");
            c.config("MaxCloseDelay=1");
            c.setServerName("localhost");
            // connect returns once the handshake is complete, as the checks right after it assume.
            c.connect("127.0.0.1", port);
            assertTrue(c.isConnected() && c.connected);
            assertEquals("CN=localhost", c.peerName);
            assertEquals("TLS_AES_128_GCM_SHA256", c.config("SSLNegotiatedCipherSuite"));

            long id = c.openBidiStream();
            // The first client-initiated bidirectional stream has ID 0 under RFC 9000's numbering,
            // and the next is 4.
            assertEquals(0, id);
            // The final true ends the stream, which lets the server's readAllBytes return and send
            // the echo.
            c.writeStreamSync(id, "hello".getBytes(), 0, 5, true);
            assertTrue(c.finished.await(10, TimeUnit.SECONDS));
            assertEquals("hello", c.data.toString());

            c.disconnect();
            // isConnected is false as soon as disconnect returns. onDisconnected may arrive later,
            // so the latch is waited on before isOpen is checked.
            assertFalse(c.isConnected());
            assertTrue(c.disconnected.await(5, TimeUnit.SECONDS));
            assertFalse(c.isOpen());
        });
    }

    // Two streams written at once, each larger than the peer's windows (5,120 bytes a stream and a connection).
    @Test
    void twoStreamsPastThePeersWindowsArriveWhole()
    {
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            StringBuffer answers = new StringBuffer();
            Client c = new Client()
            {
                @Override
                public void onStreamData(long id, byte[] buf, int off, int len)
                {
                    // Each callback's bytes are tagged with their stream ID. The exact-match check
                    // below relies on each 32-byte digest arriving in a single callback.
                    answers.append(id + ":" + HexFormat.of().formatHex(buf, off, off + len) + " ");
                }
            };
            c.finished = new CountDownLatch(2);
            c.config("ALPN=sha256");
            c.config("MaxCloseDelay=1");
            c.setServerName("localhost");
            c.connect("127.0.0.1", port);
            // Each buffer is 20,000 bytes, about four times the 5,120-byte windows, so the data
            // can only go through after the peer sends window updates.
            byte[] a = new byte[20000];
            byte[] b = new byte[20000];
            // Fixed seeds make the payloads and their digests the same on every run.
            new Random(1).nextBytes(a);
            new Random(2).nextBytes(b);
            long s1 = c.openBidiStream();
            long s2 = c.openBidiStream();
            c.writeStreamSync(s1, a, 0, a.length, true);
            c.writeStreamSync(s2, b, 0, b.length, true);
            assertTrue(c.finished.await(10, TimeUnit.SECONDS), answers.toString());
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            String want1 = s1 + ":" + HexFormat.of().formatHex(sha.digest(a)) + " ";
            String want2 = s2 + ":" + HexFormat.of().formatHex(sha.digest(b)) + " ";
            // The two streams may finish in either order, so both orders are accepted.
            assertTrue(answers.toString().equals(want1 + want2) || answers.toString().equals(want2 + want1), answers.toString());
            c.disconnect();
            assertFalse(c.isConnected());
        });
    }

    // A refused certificate ends connect() at once with the TLS alert (0x100 + bad_certificate), not at the idle timeout.
    @Test
    void refusedCertificateFailsTheHandshake()
    {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            Client c = new Client()
            {
                // An empty override never sets accept[0] to true, and the handshake then fails as
                // asserted below.
                @Override
                public void onPeerCertificate(byte[] cert, String name, String alg, String sig, boolean[] accept)
                {
                }
            };
            c.config("ALPN=echo");
            c.setServerName("localhost");
            long start = System.currentTimeMillis();
            CryptoException ex = assertThrows(CryptoException.class, () -> c.connect("127.0.0.1", port));
            // The expected code is 0x100 + 42 = 298.
            assertEquals(0x100 + 42, ex.getCode());
            // Failing within 2 seconds shows the alert ended connect, not a timeout.
            assertTrue(System.currentTimeMillis() - start < 2000);
            assertFalse(c.isConnected());
            assertFalse(c.isOpen());
        });
    }

    @Test
    void nothingListeningEndsWithinTheIdleTimeout() throws Exception
    {
        // Binding and then closing a socket gives a loopback port with nothing listening on it.
        DatagramSocket free = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        int deadPort = free.getLocalPort();
        free.close();
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            Client c = new Client();
            c.config("IdleTimeout=1500");
            long start = System.currentTimeMillis();
            CryptoException ex = assertThrows(CryptoException.class, () -> c.connect("127.0.0.1", deadPort));
            assertEquals(1005, ex.getCode());
            // With IdleTimeout set to 1500, connect must give up within 4 seconds of the start.
            assertTrue(System.currentTimeMillis() - start < 4000);
            assertFalse(c.isOpen());
        });
    }

    // The IDs of a client Initial: {destination, source}.
    static byte[][] initialIds(DatagramPacket p)
    {
        byte[] d = p.getData();
        // Byte 5 is the destination ID's length, and the ID starts at byte 6. Its source ID length
        // and source ID follow. With an 8-byte destination, the destination is bytes 6 to 13, the
        // source length is byte 14 and the source starts at byte 15.
        return new byte[][] { Arrays.copyOfRange(d, 6, 6 + d[5]), Arrays.copyOfRange(d, 7 + d[5], 7 + d[5] + d[6 + d[5]]) };
    }

    static void sendRetry(DatagramSocket peer, DatagramPacket initial, byte[] originalDcid, byte[] scid, boolean goodTag) throws Exception
    {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(new byte[] { (byte) 0xf0, 0, 0, 0, 1, 8 });
        // The client's source ID becomes the Retry's destination. It is followed by the new source
        // ID with a length prefix, then the token "token".
        r.write(initialIds(initial)[1]);
        r.write(scid.length);
        r.write(scid);
        r.write("token".getBytes());
        // The tag is computed by a fresh QuicConnection's TLS context over the bytes written so
        // far, keyed to the client's original destination ID.
        byte[] tag = new QuicConnection(null, null, null).getTls().computeRetryTag(originalDcid, r.toByteArray());
        // goodTag false flips the low bit of the first tag byte, so the tag no longer matches.
        tag[0] ^= goodTag ? 0 : 1;
        r.write(tag);
        peer.send(new DatagramPacket(r.toByteArray(), r.size(), initial.getSocketAddress()));
    }

    // A Retry with a wrong tag, and a second Retry, are dropped (RFC 9000 §17.2.5): the Initial is probed again to the same ID.
    @Test
    void aRetryIsTakenOnceAndOnlyWithItsTag()
    {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)))
            {
                // A 5-second receive timeout makes a missing Initial fail the test instead of
                // hanging it.
                peer.setSoTimeout(5000);
                Client c = new Client();
                c.config("ConnectionTimeout=6");
                // connect runs on its own thread because it blocks while this thread acts as the
                // peer. The peer never completes a handshake, so connect is expected to throw.
                Thread t = new Thread(() -> assertThrows(CryptoException.class, () -> c.connect("127.0.0.1", peer.getLocalPort())));
                t.start();
                DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                peer.receive(p);
                // The original destination ID is what every Retry tag below is computed with.
                byte[] odcid = initialIds(p)[0];
                byte[] first = "retry-01".getBytes();
                sendRetry(peer, p, odcid, "forged-1".getBytes(), false);
                peer.receive(p);
                // After the forged Retry, the client's next Initial still uses the original
                // destination ID.
                assertArrayEquals(odcid, initialIds(p)[0]);
                sendRetry(peer, p, odcid, first, true);
                peer.receive(p);
                // After the valid Retry, the client addresses the Retry's source ID.
                assertArrayEquals(first, initialIds(p)[0]);
                sendRetry(peer, p, odcid, "retry-02".getBytes(), true);
                peer.receive(p);
                // A second valid Retry changes nothing: the destination stays the first Retry's
                // ID.
                assertArrayEquals(first, initialIds(p)[0]);
                // join waits for connect to fail once ConnectionTimeout=6 runs out.
                t.join();
                assertFalse(c.isOpen());
            }
        });
    }

    // RFC 9001 Appendix A: keys from DCID 8394c8f03e515708, the server's Initial (A.3) and the Retry tag (A.4).
    @Test
    void initialKeysAndRetryTagMatchRfc9001() throws Exception
    {
        HexFormat hex = HexFormat.of();
        byte[] dcid = hex.parseHex("8394c8f03e515708");
        TlsContext tls = new QuicConnection(null, null, null).getTls();
        // Derives the client and server Initial key, IV and header-protection key from the
        // destination ID, and keeps them in tls for the parsing below.
        tls.deriveInitialKeys(dcid);
        TrafficKeys client = tls.getClientInKeys();
        TrafficKeys server = tls.getServerInKeys();
        assertEquals("1f369613dd76d5467730efcbe3b1a22d", hex.formatHex(client.key));
        assertEquals("fa044b2f42a3fd3b46fb255c", hex.formatHex(client.iv));
        assertEquals("9f50449e04a0e810283a1e9933adedd2", hex.formatHex(client.hp));
        assertEquals("cf3a5331653c364c88f0f379b6067e37", hex.formatHex(server.key));
        assertEquals("0ac1493ca1905853b0bba03e", hex.formatHex(server.iv));
        assertEquals("c206b8d9b9f0f37644430b490eeaa314", hex.formatHex(server.hp));

        // Parsing removes header protection and decrypts with the Initial keys derived above.
        // Decoding the frames relies on those keys.
        Packet initial = Packet.parse(new PacketBuffer(hex.parseHex("cf000000010008f067a5502a4262b5004075c0d95a482cd0991cd25b0aac406a"
            + "5816b6394100f37a1c69797554780bb38cc5a99f5ede4cf73c3ec2493a1839b3dbcba3f6ea46c5b7684df3548e7ddeb9c3bf9c73cc3f3bded74b562bfb19fb84"
            + "022f8ef4cdd93795d77d06edbb7aaf2f58891850abbdca3d20398c276456cbc42158407dd074ee")), tls);
        assertTrue(initial instanceof InitialPacket);
        assertEquals(1, initial.getPacketNumber());
        assertEquals("[AckFrame(0-0), CryptoFrame(0,90)]", initial.getFrames().toString());

        byte[] retryBytes = hex.parseHex("ff000000010008f067a5502a4262b5746f6b656e04a265ba2eff4d829058fb3f0f2496ba");
        // A Retry carries no encryption. Its tag is checked by computing it again over the
        // pseudo-packet with the original destination ID.
        RetryPacket retry = (RetryPacket) Packet.parse(new PacketBuffer(retryBytes), tls);
        assertEquals("token", new String(retry.getToken()));
        assertTrue(CryptoUtil.bytesEqual(retry.getIntegrityTag(), tls.computeRetryTag(dcid, retry.getPseudoPacket())));
    }

    // FlowControlledStream: the window grows when updates come quickly, and data past the window is refused.
    @Test
    void streamWindowGrowsAndRefusesDataPastIt()
    {
        // Single-element arrays let the anonymous connection reach the window and stream that are
        // created after it.
        final ConnectionWindow[] conn = new ConnectionWindow[1];
        final FlowControlledStream[] stream = new FlowControlledStream[1];
        final long[] advertised = new long[2];
        StreamConnection connection = new StreamConnection()
        {
            public ConnectionWindow getConnectionWindow()
            {
                return conn[0];
            }

            public void sendWindowUpdate(boolean streamLevel, long streamId)
            {
                // Index 0 records the stream's advertised limit and index 1 the connection's.
                if (streamLevel)
                    advertised[0] = stream[0].getPendingWindow();
                else advertised[1] = conn[0].getPendingWindow();
            }
        };
        conn[0] = new ConnectionWindow(connection, 200, 100, 60000);
        stream[0] = new FlowControlledStream(connection, 4, 100, 60, 60000);

        // 50 of the initial 100 bytes are consumed.
        stream[0].adjustWindow(50);
        assertEquals(50, stream[0].getWindowSize());
        stream[0].updateWindow(50);
        // 50 bytes consumed plus a window of 100 gives a limit of 150. The update also reopens the
        // full 100.
        assertEquals(150, advertised[0]);
        stream[0].adjustWindow(60);
        stream[0].updateWindow(60);
        // The second update came within idleTimeout: the window doubles to 200, the connection window to 1.5 times that.
        assertEquals(110 + 200, advertised[0]);
        assertEquals(200, stream[0].getWindowSize());
        // The connection window becomes 300, which is 1.5 × 200, and its advertised limit is 110 +
        // 300 = 410 because it saw the same 110 bytes.
        assertEquals(300, conn[0].windowLimit);
        assertEquals(110 + 300, advertised[1]);
        // 201 is one more than the 200 open, so it is refused. Exactly 200 fits and leaves 0.
        CryptoException ex = assertThrows(CryptoException.class, () -> stream[0].adjustWindow(201));
        assertEquals(3, ex.getCode());
        stream[0].adjustWindow(200);
        assertEquals(0, stream[0].getWindowSize());
    }
}
