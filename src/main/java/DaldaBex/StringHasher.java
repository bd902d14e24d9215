package DaldaBex;

/** Turns a name being built into its string (names are used as they are, never hashed). */
public class StringHasher {

  public String hash(StringBuilder text) {
    return text.toString();
  }

  public String asString(StringBuilder text) {
    return text.toString();
  }
}
