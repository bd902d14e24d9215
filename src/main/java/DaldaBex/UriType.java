/*
 * Kinds of resource location that UriResolver reports: unknown, local file, HTTP, HTTPS.
 */
package DaldaBex;

public enum UriType {
  UNKNOWN, LOCAL_FILE, HTTP, HTTPS
}
