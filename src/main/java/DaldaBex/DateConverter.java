package DaldaBex;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class DateConverter {
  private ZonedDateTime value = ZonedDateTime.now();
  private boolean zoned = true;

  public DateConverter() {
  }

  // a date in the given pattern (fff, zzz, ddd, tt tokens allowed), as UTC when it names no offset
  public DateConverter(String text, String pattern) {
    value = java.time.ZonedDateTime.of(LocalDateTime.parse(text, DateTimeFormatter.ofPattern(toJavaPattern(pattern), Locale.US)), ZoneOffset.UTC);
  }

  /** Formats with a pattern that may use fff (milliseconds), zzz (+hh:mm), ddd/dddd (day name) and tt (AM/PM). */
  public String format(String pattern) {
    return value.format(DateTimeFormatter.ofPattern(toJavaPattern(pattern), Locale.US));
  }

  static String toJavaPattern(String pattern) {
    StringBuilder out = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '\'') {
        quoted = !quoted;
        out.append(c);
        continue;
      }
      if (!quoted) {
        if (pattern.startsWith("fff", i)) {
          int n = 0;
          while (i + n < pattern.length() && pattern.charAt(i + n) == 'f') {
            n++;
          }
          out.append("S".repeat(n));
          i += n - 1;
          continue;
        }
        if (pattern.startsWith("zzz", i)) {
          out.append("xxx");
          i += 2;
          continue;
        }
        if (pattern.startsWith("dddd", i)) {
          out.append("EEEE");
          i += 3;
          continue;
        }
        if (pattern.startsWith("ddd", i)) {
          out.append("EEE");
          i += 2;
          continue;
        }
        if (pattern.startsWith("tt", i)) {
          out.append("a");
          i += 1;
          continue;
        }
      }
      out.append(c);
    }
    return out.toString();
  }
}
