/*
 * Drives ResourceRequestHandler.executeRequest through a subclass that is also its own
 * JsonHandler. The tests cover content read from a file under the filelocation option, content
 * given by the text option, and content fetched from an ODataStandIn URL. Each test builds a
 * RequestContext from a single connection option. Fetch collects what it is fed, and parse
 * failures reach the caller as ODataException.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class ResourceRequestHandlerTest {
  // the JSON handler a subclass gives, collecting what it is fed
  static class Fetch extends ResourceRequestHandler implements JsonHandler {
    final StringBuilder text = new StringBuilder();
    boolean finished;

    /**
     * The inherited jsonHandler field points at this object only when json is true, so only then
     * does content reach parseText and finish.
     */
    Fetch(boolean json) {
      if (json) jsonHandler = this;
    }

    public void parseText(String t) throws ODataException {
      // Anything that does not start with a brace is refused. This lets the tests check that a
      // handler's ODataException reaches the caller with its message unchanged.
      if (!t.startsWith("{")) throw new ODataException("JSON", "not JSON: " + t);
      text.append(t);
    }

    public void finish() { finished = true; }

    /**
     * Gives the tests access to the protected executeRequest. ctx supplies the options, and url
     * may be null when the text option carries the content.
     */
    void run(RequestContext ctx, String url) throws ODataException { executeRequest(ctx, url); }
  }

  static RequestContext context(String name, String value) {
    ConnectionProperties options = new ConnectionProperties();
    options.set(name, value);
    return new RequestContext(new ConnectionSettings(), options);
  }

  @Test
  void localFileUnderFileLocationGoesToTheJsonHandler(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("a.json"), "{\"x\":1}");
    Fetch fetch = new Fetch(true);
    // The relative name a.json is resolved against the filelocation directory.
    fetch.run(context("filelocation", dir.toString()), "a.json");
    assertEquals("{\"x\":1}", fetch.text.toString());
    assertTrue(fetch.finished);
    // Without filelocation, an absolute path to a missing file fails with a message about an
    // unresolved URI.
    ODataException e = assertThrows(ODataException.class, () -> new Fetch(true).run(context("x", "y"), dir.resolve("none.json").toString()));
    assertTrue(e.getMessage().contains("Could not resolve URI"));
  }

  @Test
  void textTheHandlerRefusesGivesItsError() {
    // The text option supplies the content directly, so no URL is given.
    ODataException e = assertThrows(ODataException.class, () -> new Fetch(true).run(context("text", "<a/>"), null));
    assertEquals("not JSON: <a/>", e.getMessage());
  }

  @Test
  void standInUrlUnparsedGivesItsText() throws Exception {
    try (ODataStandIn standIn = new ODataStandIn()) {
      // With parsedata set to false and no handler set, the body of Products(3) ends up in the
      // output row under text.
      RequestContext ctx = context("parsedata", "false");
      new Fetch(false).run(ctx, standIn.url + "Products(3)");
      assertTrue(ctx.getOutputRow().get("text").contains("\"Carrot\""));
      // parseText refuses the $metadata reply, so that reply does not begin with a brace.
      ODataException e = assertThrows(ODataException.class, () -> new Fetch(true).run(context("x", "y"), standIn.url + "$metadata"));
      assertTrue(e.getMessage().contains("not JSON"));
    }
  }
}
