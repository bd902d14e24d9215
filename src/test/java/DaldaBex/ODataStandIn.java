/*
 * Starts a node process that runs server.js from stubs/odata on a port the OS picked, and blocks
 * until the process prints a line starting with "listening". After that, a daemon thread copies
 * every later output line into requests. sync() sends one marked GET and polls requests until that
 * mark shows up. close() stops the process, first gently and then by force.
 */
package DaldaBex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** Starts stubs/odata/server.js (the fe-mockserver-core stand-in) on a free loopback port, and stops it. */
public class ODataStandIn implements AutoCloseable {
  private final Process process;
  public final String url;
  // the requests the stand-in logged ("GET /odata/Products?$top=2" ...)
  public final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

  public ODataStandIn() throws Exception {
    int port;
    // Binding port 0 makes the OS choose a free port. The socket is closed straight away so that
    // the node process can bind the same port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    File dir = new File("stubs/odata");
    // Stderr is merged into stdout, so the one reader below sees the startup line, any error text
    // and the logged requests.
    process = new ProcessBuilder("node", "server.js", String.valueOf(port)).directory(dir).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
    String line;
    // readLine blocks until a whole line arrives, so the 30-second deadline is checked only
    // between lines.
    while ((line = out.readLine()) != null && !line.startsWith("listening")) {
      if (System.nanoTime() > end) {
        break;
      }
    }
    // A null line means the process closed its output before it announced itself. Otherwise the
    // deadline ran out first.
    if (line == null || !line.startsWith("listening")) {
      process.destroyForcibly();
      throw new IllegalStateException("The OData stand-in did not start");
    }
    // The thread reuses the same reader, so no output that came after the "listening" line is
    // lost. It stops when the stream ends or a read throws.
    Thread drain = new Thread(() -> {
      try {
        for (String request; (request = out.readLine()) != null; ) {
          requests.add(request);
        }
      } catch (Exception e) {
        // the process ended
      }
    });
    // As a daemon, the thread does not keep the JVM alive after the tests finish.
    drain.setDaemon(true);
    drain.start();
    url = "http://127.0.0.1:" + port + "/odata/";
  }

  // waits until the log holds every request answered so far
  public void sync() throws Exception {
    // nanoTime makes the mark different on each call, so an older sync line cannot match it.
    String mark = "sync=" + System.nanoTime();
    new java.net.URL(url + "?" + mark).openStream().close();
    // The loop polls every 10 ms for up to 5 seconds. If the mark never appears, it returns
    // without an error.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      if (requests.contains("GET /odata/?" + mark)) {
        return;
      }
    }
  }

  @Override
  public void close() throws Exception {
    // destroy asks the process to end. If it is still running after 5 seconds, destroyForcibly
    // kills it.
    process.destroy();
    if (!process.waitFor(5, TimeUnit.SECONDS)) {
      process.destroyForcibly();
    }
  }
}
