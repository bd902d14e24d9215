/*
 * Runs a blob client against a local Azurite blob server over HTTPS. Setup makes a self-signed
 * PKCS12 certificate with keytool, picks a free port, starts the server with that certificate and
 * waits for its ready line in the log. It then installs, as the JVM default, an SSLContext that
 * trusts the certificate, so the client's TLS connections accept it. Teardown restores the
 * previous default and stops the server. The tests upload, list, download and delete a blob, check
 * that a wrong account key fails, and commit a block upload.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Against azurite over HTTPS; the argLine's hosts file maps devstoreaccount1.blob.localhost to 127.0.0.1.
@Timeout(120)
class BlobClientTest {
  /**
   * Account key the local server accepts for devstoreaccount1; the wrong-key case uses a different
   * one.
   */
  static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
  @TempDir
  static Path dir;
  static Process azurite;
  static SSLContext previous;
  static int port;

  @BeforeAll
  static void start() throws Exception {
    Path p12 = dir.resolve("blob.p12");
    // The certificate's CN and SAN both name the account's blob host, so hostname checks pass for
    // devstoreaccount1.blob.localhost.
    Process k = new ProcessBuilder("keytool", "-genkeypair", "-alias", "blob", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=devstoreaccount1.blob.localhost", "-ext", "SAN=dns:devstoreaccount1.blob.localhost", "-keystore", p12.toString(),
        "-storetype", "PKCS12", "-storepass", "secret12", "-keypass", "secret12").inheritIO().start();
    assertTrue(k.waitFor(60, TimeUnit.SECONDS) && k.exitValue() == 0);
    // Binding port 0 lets the OS choose a free port; the socket is closed at once so the server
    // can bind that port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    azurite = new ProcessBuilder("node", "stubs/azurite/node_modules/azurite/dist/src/blob/main.js", "--blobHost", "127.0.0.1",
        "--blobPort", "" + port, "--cert", p12.toString(), "--pwd", "secret12", "--location", dir.resolve("data").toString(),
        "--skipApiVersionCheck", "--silent").redirectErrorStream(true).redirectOutput(dir.resolve("azurite.log").toFile()).start();
    // Polls the log up to 300 times at 100 ms, about 30 seconds, and carries on even if the line
    // never appeared.
    for (int i = 0; i < 300 && !Files.readString(dir.resolve("azurite.log")).contains("successfully listens"); i++) Thread.sleep(100);
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(p12.toFile())) {
      ks.load(in, "secret12".toCharArray());
    }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, tmf.getTrustManagers(), null);
    // Saves the JVM-wide default so stop can put it back; every later connection built from the
    // default context trusts the generated certificate.
    previous = SSLContext.getDefault();
    SSLContext.setDefault(ctx);
  }

  @AfterAll
  static void stop() throws Exception {
    // Both guards matter when start failed before these fields were set.
    if (previous != null) SSLContext.setDefault(previous);
    if (azurite != null) {
      azurite.destroy();
      azurite.waitFor(10, TimeUnit.SECONDS);
    }
  }

  /**
   * The port goes into the endpoint suffix. The container is box unless a test changes it.
   */
  static BlobClient client(Object listener, String key) {
    BlobClient c = new BlobClient(listener, null);
    c.setAccountName("devstoreaccount1");
    c.setAccountKey(key);
    c.setEndpointSuffix(".localhost:" + port);
    c.setContainerName("box");
    return c;
  }

  @Test
  void roundTripsABlobAndRefusesAWrongKey() throws Exception {
    List<String> listed = new ArrayList<>();
    ProgressListener listener = new ProgressListener() {
      @Override
      public void onBlobInfo(String name, String container, int blobType, String snapshot, long contentLength, String contentType,
          String creationTime, String lastModified, String eTag, boolean deleted, boolean leaseLocked, int leaseState) {
        listed.add(name + ":" + contentLength);
      }
    };
    BlobClient c = client(listener, KEY);
    c.createContainer();
    byte[] content = "small file, ünïcode and all\n".getBytes("UTF-8");
    Path src = dir.resolve("small.txt");
    Files.write(src, content);
    c.setLocalFile(src.toString());
    // The name contains a slash and a space, so upload, listing and download must all carry it
    // intact. The listener records one name:length entry per listed blob.
    c.createBlob("dir/small file.txt", 0, 0);
    c.listBlobs();
    assertEquals(List.of("dir/small file.txt:" + content.length), listed);

    // An empty local file makes the download land in memory, where getData returns it.
    c.setLocalFile("");
    c.downloadBlob("dir/small file.txt");
    assertArrayEquals(content, c.getData());

    c.deleteBlob("dir/small file.txt", 0);
    listed.clear();
    c.listBlobs();
    assertEquals(List.of(), listed);
    // getBlobs is checked as well, so the stored listing is replaced and not only reported through
    // callbacks.
    assertEquals(0, c.getBlobs().size());

    // The check accepts either an authorization message or code 603 as the refusal.
    CryptoException e = assertThrows(CryptoException.class, () -> client(null, "d3Jvbmcga2V5").listBlobs());
    assertTrue(e.getMessage().contains("Authori") || e.getCode() == 603, e.getMessage());
  }

  @Test
  void aBlockUploadWithPlainBlockIdsIsCommitted() {
    BlobClient c = client(null, KEY);
    c.setContainerName("blocks");
    c.createContainer();
    // With plain block IDs and a 1000-byte simple upload limit, the 5000-byte buffer is sent as
    // blocks and then committed.
    c.config("EncodeBlockIds=false");
    c.config("SimpleUploadLimit=1000");
    byte[] content = new byte[5000];
    for (int i = 0; i < content.length; i++) content[i] = (byte)(i * 7);
    c.setData(content);
    c.createBlob("big.bin", 0, 0);
    // Clearing the data first means getData afterwards shows only what the download returned.
    c.setData(null);
    c.downloadBlob("big.bin");
    assertArrayEquals(content, c.getData());
  }
}
