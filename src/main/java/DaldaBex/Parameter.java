/*
 * Holds a parameter's name, type, mode and size facets; the size facets start at -1.
 */
package DaldaBex;

public class Parameter {
  public String name, type, mode;
  public int maxLength = -1, precision = -1, scale = -1, srid;
  public boolean nullable = true;
}
