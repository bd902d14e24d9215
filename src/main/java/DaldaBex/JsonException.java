/*
 * A checked exception with a message, thrown by JsonReader.setXPath when a path selects nothing.
 */
package DaldaBex;

public class JsonException extends Exception {

  public JsonException(String message) {
    super(message);
  }
}
