package DaldaBex;

import java.io.File;

/** What a resource URI points at: http, https, or a file (an absolute path must exist). */
public class UriResolver {

  public static UriType resolve(String url, ConnectionSettings connection) {
    String lower = url.toLowerCase();
    if (lower.startsWith("http://")) {
      return UriType.HTTP;
    }
    if (lower.startsWith("https://")) {
      return UriType.HTTPS;
    }
    if (lower.matches("[a-z][a-z0-9+.-]+:/.*") && !lower.startsWith("file:")) {
      return UriType.UNKNOWN;
    }
    File file = new File(StringUtils.normalizePath(url));
    return file.isAbsolute() && !file.isFile() ? UriType.UNKNOWN : UriType.LOCAL_FILE;
  }
}
