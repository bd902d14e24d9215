/*
 * Single-method interface that looks up a named property as a string.
 */
package DaldaBex;

public interface ContentInfo {

  String getProperty(String name);
}
