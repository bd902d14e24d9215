// Stand-in for the Microsoft Graph drive API (v1.0 driveItems), serving a local folder over HTTP on loopback.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Drive bases /me/drive, /drives/{id}, /groups/{id}/drive, /sites/{id}/drive and /users/{id}/drive all serve the
 * folder. Items are addressed as /root, /root:/{path}[:/{action}], /items/{id}[/{action}]; the item id is the
 * URL-safe Base64 of the path ("ROOT" for the root). Requests need "Authorization: Bearer ..."; upload URLs refuse it.
 * {base}/sharedWithMe lists the items of the root as remoteItems without a parent path, as items of another drive come.
 * Start by hand: java stubs/java/standin/GraphDrive.java FOLDER PORT
 */
public class GraphDrive implements AutoCloseable {
  private static final Pattern BASE = Pattern.compile("^/v1\\.0(/me/drive|/drives/[^/]+|/(groups|sites|users)/[^/]+/drive)(.*)$");
  private final Path root;
  private final HttpServer server;
  private final Map<String, String[]> sessions = new HashMap<>();
  private final Map<String, String> descriptions = new HashMap<>();
  private int nextSession;

  public GraphDrive(Path root, int port) throws IOException {
    this.root = root.toAbsolutePath().normalize();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    new GraphDrive(Path.of(args[0]), Integer.parseInt(args[1]));
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange x) throws IOException {
    try {
      String p = x.getRequestURI().getPath(), m = x.getRequestMethod();
      if (p.startsWith("/upload/")) {
        upload(x, p.substring(8));
        return;
      }
      if (p.startsWith("/monitor/")) {
        // Every monitor URL reports completed at once, because copy finishes before its 202 reply,
        // unlike Microsoft Graph, where copying runs in the background and the monitor can report
        // it still in progress.
        send(x, 200, "{\"status\":\"completed\",\"resourceId\":\"" + p.substring(9) + "\"}");
        return;
      }
      // Any value starting with "Bearer " passes, since the token itself is never checked, unlike
      // Microsoft Graph, which validates it and answers 401 for an invalid or expired token.
      if (!String.valueOf(x.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
        error(x, 401, "unauthenticated", "Bearer token required");
        return;
      }
      Matcher b = BASE.matcher(p);
      if (!b.matches()) {
        error(x, 400, "invalidRequest", "Unknown path " + p);
        return;
      }
      String rest = b.group(3), target, action = "";
      if (rest.equals("/sharedWithMe")) {
        children(x, "", true);
        return;
      }
      if (rest.startsWith("/items/")) {
        int e = indexOfAny(rest, 7);
        target = idToPath(rest.substring(7, e));
        rest = rest.substring(e);
      } else if (rest.startsWith("/root")) {
        target = "";
        rest = rest.substring(5);
      } else {
        error(x, 400, "invalidRequest", "Unknown path " + p);
        return;
      }
      if (rest.startsWith(":")) {
        int e = rest.indexOf(':', 1);
        target = join(target, rest.substring(1, e < 0 ? rest.length() : e));
        rest = e < 0 ? "" : rest.substring(e + 1);
      }
      if (rest.startsWith("/")) action = rest.substring(1);
      Path f = file(target);
      byte[] raw = x.getRequestBody().readAllBytes();
      String body = new String(raw, StandardCharsets.UTF_8);
      if (action.equals("createUploadSession")) {
        String id = "s" + (++nextSession);
        sessions.put(id, new String[] {target, conflict(body, x)});
        // The upload session gets a fixed expiry that never passes, unlike Microsoft Graph, whose
        // upload sessions expire after a limited time.
        send(x, 200, "{\"uploadUrl\":\"" + url() + "/upload/" + id + "\",\"expirationDateTime\":\"2099-01-01T00:00:00Z\"}");
      } else if (action.equals("content") && m.equals("PUT")) {
        if (Files.exists(f) && conflict(body, x).equals("fail")) {
          error(x, 409, "nameAlreadyExists", "The name is taken");
          return;
        }
        Files.write(f, raw);
        send(x, 201, item(target));
      } else if (!Files.exists(f)) {
        error(x, 404, "itemNotFound", "The resource could not be found.");
      } else if (action.equals("children") && m.equals("GET")) {
        children(x, target, false);
      } else if (action.equals("children") && m.equals("POST")) {
        String name = field(body, "name"), path = join(target, name);
        if (Files.exists(file(path))) {
          if (!conflict(body, x).equals("rename")) {
            error(x, 409, "nameAlreadyExists", "The name is taken");
            return;
          }
          for (int i = 1; Files.exists(file(path)); i++) path = join(target, name + " " + i);
        }
        Files.createDirectory(file(path));
        send(x, 201, item(path));
      } else if (action.equals("content")) {
        // The bytes are served directly here, with 200 or 206, unlike Microsoft Graph, whose GET
        // content answers 302 with a redirect to a pre-authenticated download URL.
        content(x, f);
      } else if (action.equals("copy")) {
        String parent = field(body, "id"), name = field(body, "name");
        String dest = join(parent.isEmpty() ? parentOf(target) : idToPath(parent), name.isEmpty() ? f.getFileName().toString() : name);
        copy(f, file(dest));
        x.getResponseHeaders().set("Location", url() + "/monitor/" + pathToId(dest));
        send(x, 202, "");
      } else if (m.equals("PATCH")) {
        String name = field(body, "name"), parent = field(body, "id"), desc = field(body, "description");
        String dest = join(parent.isEmpty() ? parentOf(target) : idToPath(parent), name.isEmpty() ? f.getFileName().toString() : name);
        if (!dest.equals(target)) Files.move(f, file(dest));
        if (!desc.isEmpty()) descriptions.put(dest, desc);
        send(x, 200, item(dest));
      } else if (m.equals("DELETE")) {
        delete(f);
        send(x, 204, "");
      } else {
        send(x, 200, item(target));
      }
    } catch (RuntimeException | IOException e) {
      error(x, 500, "generalException", e.toString());
    }
  }

  private void children(HttpExchange x, String target, boolean shared) throws IOException {
    Map<String, String> q = query(x.getRequestURI().getRawQuery());
    List<String> names = new ArrayList<>();
    try (Stream<Path> s = Files.list(file(target))) {
      s.map(c -> c.getFileName().toString()).sorted().forEach(names::add);
    }
    int skip = Integer.parseInt(q.getOrDefault("$skiptoken", "0"));
    int top = Integer.parseInt(q.getOrDefault("$top", "200"));
    StringBuilder sb = new StringBuilder("{\"value\":[");
    for (int i = skip; i < Math.min(names.size(), skip + top); i++) {
      String item = item(join(target, names.get(i)));
      sb.append(i > skip ? "," : "").append(shared ? "{\"remoteItem\":" + item.replaceFirst(",\"path\":\"[^\"]*\"", "") + "}" : item);
    }
    sb.append("]");
    if (skip + top < names.size()) {
      sb.append(",\"@odata.nextLink\":\"").append(url()).append(x.getRequestURI().getRawPath()).append("?$top=").append(top)
          .append("&$skiptoken=").append(skip + top).append('"');
    }
    send(x, 200, sb.append('}').toString());
  }

  private void content(HttpExchange x, Path f) throws IOException {
    byte[] data = Files.readAllBytes(f);
    String range = x.getRequestHeaders().getFirst("Range");
    Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
    int status = 200, from = 0, to = data.length - 1;
    if (r != null && r.matches()) {
      from = Integer.parseInt(r.group(1));
      to = r.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(r.group(2)));
      status = 206;
      x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
    }
    x.getResponseHeaders().set("Content-Type", "application/octet-stream");
    x.sendResponseHeaders(status, Math.max(0, to - from + 1) == 0 ? -1 : to - from + 1);
    try (OutputStream o = x.getResponseBody()) {
      o.write(data, from, Math.max(0, to - from + 1));
    }
  }

  private void upload(HttpExchange x, String id) throws IOException {
    String[] s = sessions.get(id);
    if (s == null) {
      error(x, 404, "itemNotFound", "No upload session " + id);
      return;
    }
    if (x.getRequestHeaders().containsKey("Authorization")) {
      error(x, 401, "unauthenticated", "Upload URLs take no Authorization header");
      return;
    }
    Matcher r = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Range")));
    byte[] data = x.getRequestBody().readAllBytes();
    if (!r.matches() || data.length != Long.parseLong(r.group(2)) - Long.parseLong(r.group(1)) + 1) {
      error(x, 400, "invalidRange", "Bad Content-Range");
      return;
    }
    Path part = file(s[0]).resolveSibling(".upload-" + id);
    if (Long.parseLong(r.group(1)) != (Files.exists(part) ? Files.size(part) : 0)) {
      error(x, 416, "invalidRange", "Fragment out of order");
      return;
    }
    Files.write(part, data, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    long next = Long.parseLong(r.group(2)) + 1;
    if (next < Long.parseLong(r.group(3))) {
      send(x, 202, "{\"expirationDateTime\":\"2099-01-01T00:00:00Z\",\"nextExpectedRanges\":[\"" + next + "-\"]}");
      return;
    }
    sessions.remove(id);
    String target = s[0];
    // Only "rename" is honoured when the upload completes; "fail" replaces an existing file here,
    // as "replace" does, unlike Microsoft Graph, which refuses the commit with a 409 conflict.
    if (Files.exists(file(target)) && s[1].equals("rename")) {
      for (int i = 1; Files.exists(file(target)); i++) target = s[0] + " " + i;
    }
    Files.move(part, file(target), StandardCopyOption.REPLACE_EXISTING);
    send(x, 201, item(target));
  }

  private String item(String path) throws IOException {
    Path f = file(path);
    boolean dir = Files.isDirectory(f);
    long n = 0;
    if (dir) {
      try (Stream<Path> s = Files.list(f)) {
        n = s.count();
      }
    }
    String parent = parentOf(path), created = Files.getAttribute(f, "creationTime").toString();
    String modified = Files.getLastModifiedTime(f).toString(), id = pathToId(path);
    StringBuilder sb = new StringBuilder("{\"id\":\"").append(id).append("\",\"name\":\"").append(path.isEmpty() ? "root" : f.getFileName())
        .append("\",\"size\":").append(dir ? 0 : Files.size(f)).append(",\"eTag\":\"\\\"{").append(id).append("},")
        .append(Files.getLastModifiedTime(f).toMillis()).append("\\\"\",\"createdDateTime\":\"").append(created)
        .append("\",\"lastModifiedDateTime\":\"").append(modified).append("\",\"webUrl\":\"").append(url()).append("/drive/").append(path)
        .append("\",\"fileSystemInfo\":{\"createdDateTime\":\"").append(created).append("\",\"lastModifiedDateTime\":\"").append(modified).append("\"}");
    if (descriptions.containsKey(path)) sb.append(",\"description\":\"").append(descriptions.get(path)).append('"');
    if (!path.isEmpty()) {
      // The drive id is always "drive1", whichever drive base was requested, unlike Microsoft
      // Graph, which reports the real id of the drive that holds the item.
      sb.append(",\"parentReference\":{\"driveId\":\"drive1\",\"id\":\"").append(pathToId(parent)).append("\",\"path\":\"/drive/root:")
          .append(parent.isEmpty() ? "" : "/" + parent).append("\"}");
    }
    if (dir) return sb.append(",\"folder\":{\"childCount\":").append(n).append("}}").toString();
    String sha1;
    try {
      sha1 = String.format("%040X", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f))));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    // Every file is typed application/octet-stream, unlike Microsoft Graph, which gives each file
    // a MIME type of its own.
    return sb.append(",\"file\":{\"mimeType\":\"application/octet-stream\",\"hashes\":{\"sha1Hash\":\"").append(sha1).append("\"}}}").toString();
  }

  private Path file(String path) {
    Path f = root.resolve(path).normalize();
    if (!f.startsWith(root)) throw new IllegalArgumentException("outside the drive: " + path);
    return f;
  }

  private static String join(String a, String b) {
    String s = (a + "/" + b).replaceAll("/+", "/");
    s = s.startsWith("/") ? s.substring(1) : s;
    return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
  }

  private static String parentOf(String path) {
    int i = path.lastIndexOf('/');
    return i < 0 ? "" : path.substring(0, i);
  }

  private static String pathToId(String path) {
    return path.isEmpty() ? "ROOT" : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
  }

  private static String idToPath(String id) {
    return id.equalsIgnoreCase("ROOT") || id.equalsIgnoreCase("root") ? "" : new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
  }

  private static int indexOfAny(String s, int from) {
    int i = from;
    while (i < s.length() && s.charAt(i) != '/' && s.charAt(i) != ':') i++;
    return i;
  }

  private static String conflict(String body, HttpExchange x) {
    String c = field(body, "@microsoft.graph.conflictBehavior");
    if (c.isEmpty()) c = query(x.getRequestURI().getRawQuery()).getOrDefault("@microsoft.graph.conflictBehavior", "replace");
    return c;
  }

  private static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String p : raw.split("&")) {
      int e = p.indexOf('=');
      if (e > 0) q.put(dec(p.substring(0, e)), dec(p.substring(e + 1)));
    }
    return q;
  }

  private static String dec(String s) {
    return java.net.URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  private static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>)s::iterator) Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void delete(Path f) throws IOException {
    try (Stream<Path> s = Files.walk(f)) {
      for (Path p : (Iterable<Path>)s.sorted(java.util.Comparator.reverseOrder())::iterator) Files.delete(p);
    }
  }

  private static void error(HttpExchange x, int status, String code, String message) throws IOException {
    send(x, status, "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message.replace("\"", "'") + "\"}}");
  }

  private static void send(HttpExchange x, int status, String json) throws IOException {
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    if (b.length > 0) x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    try (OutputStream o = x.getResponseBody()) {
      o.write(b);
    }
  }
}
