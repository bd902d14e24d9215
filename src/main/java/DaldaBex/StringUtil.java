package DaldaBex;

public class StringUtil {
  // true when the text has characters that need quoting or encoding in a URL
  public static boolean hasSpecialChars(String s) {
    return s != null && !s.matches("[A-Za-z0-9._~-]*");
  }
}
