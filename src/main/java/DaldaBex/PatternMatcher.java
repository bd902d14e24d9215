/*
 * Compiles a regular expression once, with the given flags, and tests whole strings against it; a
 * null value never matches.
 */
package DaldaBex;

import java.util.regex.Pattern;

class PatternMatcher {
  private final Pattern pattern;

  PatternMatcher(String regex, int flags) {
    pattern = Pattern.compile(regex, flags);
  }

  boolean matches(String value) {
    return value != null && pattern.matcher(value).matches();
  }
}
