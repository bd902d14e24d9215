/*
 * Lists the parser modes; DEFAULT is the only constant.
 */
package DaldaBex;

public enum ParserModes {
  DEFAULT
}
