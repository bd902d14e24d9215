// Stand-in for the SharePoint Online sign-in: user realm, STS security token (rst2.srf), and the idcrl.svc cookie.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /GetUserRealm.srf?login=U&xml=1 gives a managed realm; POST /rst2.srf with a SOAP RST holding the user and
 * password gives a BinarySecurityToken ("t=...") valid for an hour, or a SOAP fault; GET /_vti_bin/idcrl.svc/ with
 * "Authorization: BPOSIDCRL t=..." sets the SPOIDCRL cookie; any other GET with X-IDCRL_ACCEPTED gets the IDCRL challenge.
 * Start by hand: java stubs/java/standin/SharePointSignIn.java USER PASSWORD PORT
 */
public class SharePointSignIn implements AutoCloseable {
  private final HttpServer server;
  private final String user, password;
  private final Map<String, Instant> tokens = new HashMap<>();
  private int signIns;

  public SharePointSignIn(String user, String password, int port) throws IOException {
    this.user = user;
    this.password = password;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    new SharePointSignIn(args[0], args[1], Integer.parseInt(args[2]));
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  // the number of security tokens issued
  public synchronized int signIns() {
    return signIns;
  }

  // the token that rst2.srf gives for these credentials, or null
  public synchronized String issueToken(String u, String p) {
    if (!user.equalsIgnoreCase(u) || !password.equals(p)) return null;
    String t = "t=" + UUID.randomUUID().toString().replace("-", "");
    tokens.put(t, Instant.now().plusSeconds(3600));
    signIns++;
    return t;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange x) throws IOException {
    String p = x.getRequestURI().getPath().toLowerCase(), body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (p.equals("/getuserrealm.srf")) {
      String login = x.getRequestURI().getQuery().replaceAll(".*login=([^&]*).*", "$1");
      // Every login gets a managed realm here, whatever its domain, while the real realm lookup
      // reports federated or unknown domains as such.
      send(x, 200, "text/xml", "<RealmInfo Success=\"true\"><State>4</State><UserState>1</UserState><Login>" + login
          + "</Login><NameSpaceType>Managed</NameSpaceType><DomainName>" + login.replaceAll(".*@", "") + "</DomainName></RealmInfo>");
    } else if (p.equals("/rst2.srf") && x.getRequestMethod().equals("POST")) {
      String t = issueToken(element(body, "Username"), element(body, "Password"));
      if (t == null) {
        send(x, 500, "application/soap+xml", "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body><S:Fault><S:Code><S:Value>S:Sender</S:Value>"
            + "</S:Code><S:Reason><S:Text xml:lang=\"en-US\">Authentication Failure</S:Text></S:Reason></S:Fault></S:Body></S:Envelope>");
        return;
      }
      send(x, 200, "application/soap+xml", "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
          + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><S:Body>"
          + "<wst:RequestSecurityTokenResponse><wst:Lifetime><wsu:Created>" + Instant.now() + "</wsu:Created><wsu:Expires>" + tokens.get(t)
          + "</wsu:Expires></wst:Lifetime><wst:RequestedSecurityToken><wsse:BinarySecurityToken Id=\"Compact0\">" + t
          + "</wsse:BinarySecurityToken></wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></S:Body></S:Envelope>");
    } else if (p.equals("/_vti_bin/idcrl.svc/")) {
      String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
      Instant until = auth.startsWith("BPOSIDCRL ") ? tokens.get(auth.substring(10).trim()) : null;
      if (until == null || until.isBefore(Instant.now())) {
        send(x, 401, "text/plain", "Invalid or expired security token");
        return;
      }
      // The cookie value is random and no later request checks it, so this stub never honors it.
      x.getResponseHeaders().add("Set-Cookie", "SPOIDCRL=" + UUID.randomUUID().toString().replace("-", "") + "; path=/; secure; HttpOnly");
      send(x, 200, "text/plain", "");
    } else {
      // This answers every other path with the challenge, with or without the X-IDCRL_ACCEPTED
      // header or an SPOIDCRL cookie, whereas the real service serves requests that carry a valid
      // sign-in cookie.
      x.getResponseHeaders().add("WWW-Authenticate",
          "IDCRL Type=\"BPOSIDCRL\", EndPoint=\"/_vti_bin/idcrl.svc/\", RootDomain=\"sharepoint.com\", Policy=\"MBI\"");
      send(x, 401, "text/plain", "");
    }
  }

  private static String element(String xml, String localName) {
    Matcher m = Pattern.compile("<(\\w+:)?" + localName + "(\\s[^>]*)?>([^<]*)</").matcher(xml);
    return m.find() ? m.group(3).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : "";
  }

  private static void send(HttpExchange x, int status, String type, String text) throws IOException {
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    try (OutputStream o = x.getResponseBody()) {
      o.write(b);
    }
  }
}
