/*
 * Parses time-of-day strings into LocalTime, trying each caller-given pattern in turn or, when
 * none is given, two built-in forms.
 */
package DaldaBex;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

class TimeParser {
  private static final TimeParser INSTANCE = new TimeParser();
  private static final DateTimeFormatter[] DEFAULT_FORMATS = {DateTimeFormatter.ISO_LOCAL_TIME, DateTimeFormatter.ofPattern("h:mm[:ss] a", Locale.US)};

  static TimeParser getInstance() {
    return INSTANCE;
  }

  //the time of day in the first format that fits (common forms when none is given)
  Object parse(String value, String[] formats, boolean trim, boolean flag, Locale locale) throws ODataException {
    // With no patterns the loop runs over the two built-ins, so "14:30" fits the ISO form and
    // "2:30 PM" the second one.
    for (int i = 0; i < (formats.length > 0 ? formats.length : DEFAULT_FORMATS.length); i++) {
      try {
        DateTimeFormatter parser = formats.length > 0 ? DateTimeFormatter.ofPattern(formats[i], locale == null ? Locale.US : locale) : DEFAULT_FORMATS[i];
        // Any failure, including a malformed pattern, is swallowed so the next format gets its
        // turn; only when all fail does the error below follow.
        return LocalTime.parse(trim ? value.trim() : value, parser);
      } catch (RuntimeException ex) {
      }
    }
    throw new ODataException("TimeParser", "The value [" + value + "] is not a recognized time.");
  }
}
