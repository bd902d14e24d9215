// QUIC echo server for trying QuicConnection by hand: kwik (Maven Central) on 127.0.0.1, ALPN "echo", self-signed cert.
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import tech.kwik.core.QuicConnection;
import tech.kwik.core.QuicStream;
import tech.kwik.core.log.SysOutLogger;
import tech.kwik.core.server.ApplicationProtocolConnection;
import tech.kwik.core.server.ApplicationProtocolConnectionFactory;
import tech.kwik.core.server.ServerConnectionConfig;
import tech.kwik.core.server.ServerConnector;

// Usage: java -cp <test class path> stubs/QuicEchoServer.java [port]   (every client stream is read to its end and sent back)
public class QuicEchoServer
{
    public static void main(String[] args) throws Exception
    {
        File ks = File.createTempFile("quic-echo", ".p12");
        ks.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "quic", "-keyalg", "EC",
            "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "2",
            "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks))
        {
            keyStore.load(in, "secret".toCharArray());
        }
        ks.delete();

        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        SysOutLogger log = new SysOutLogger();
        log.logWarning(true);
        ServerConnector server = ServerConnector.builder().withSocket(socket).withKeyStore(keyStore, "quic", "secret".toCharArray())
            .withConfiguration(ServerConnectionConfig.builder().maxOpenPeerInitiatedBidirectionalStreams(10).maxIdleTimeoutInSeconds(30).build())
            .withLogger(log).build();
        server.registerApplicationProtocol("echo", new ApplicationProtocolConnectionFactory()
        {
            @Override
            public ApplicationProtocolConnection createConnection(String protocol, QuicConnection connection)
            {
                return new ApplicationProtocolConnection()
                {
                    @Override
                    public void acceptPeerInitiatedStream(QuicStream stream)
                    {
                        new Thread(() -> echo(stream)).start();
                    }
                };
            }
        });
        server.start();
        System.out.println("QUIC echo server on 127.0.0.1:" + socket.getLocalPort());
    }

    static void echo(QuicStream stream)
    {
        try (InputStream in = stream.getInputStream(); OutputStream out = stream.getOutputStream())
        {
            out.write(in.readAllBytes());
        }
        catch (Exception ex)
        {
            System.out.println("Stream " + stream.getStreamId() + ": " + ex);
        }
    }
}
