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

  public static DateConverter newInstance() {
    return new DateConverter();
  }

  public static DateConverter now() {
    return new DateConverter();
  }

  /** Parses an ISO date, date-time (with or without offset), time, or /Date(ms)/; without an offset it is local time. */
  public DateConverter parse(String text) {
    return parseZoned(text, false);
  }

  public DateConverter parseZoned(String text, boolean assumeUtc) {
    String t = text.trim();
    ZoneId local = assumeUtc ? ZoneOffset.UTC : ZoneId.systemDefault();
    if (t.startsWith("/Date(")) {
      String ms = t.substring(6, t.indexOf(')')).replaceAll("[+-]\\d{4}$", "");
      value = java.time.Instant.ofEpochMilli(Long.parseLong(ms)).atZone(ZoneOffset.UTC);
      zoned = true;
      return this;
    }
    try {
      value = OffsetDateTime.parse(t.replace(' ', 'T')).toZonedDateTime();
      zoned = true;
    } catch (Exception e) {
      zoned = false;
      if (t.indexOf('T') > 0 || t.indexOf(' ') > 0) {
        value = LocalDateTime.parse(t.replace(' ', 'T')).atZone(local);
      } else if (t.indexOf(':') > 0) {
        value = LocalTime.parse(t).atDate(LocalDate.of(1970, 1, 1)).atZone(local);
      } else {
        value = LocalDate.parse(t).atStartOfDay(local);
      }
    }
    return this;
  }

  /** The same instant as a local date-time. */
  public DateConverter toDateTime() {
    value = value.withZoneSameInstant(ZoneId.systemDefault());
    return this;
  }

  /** Formats with a pattern that may use fff (milliseconds), zzz (+hh:mm), ddd/dddd (day name) and tt (AM/PM). */
  public String format(String pattern) {
    return value.format(DateTimeFormatter.ofPattern(toJavaPattern(pattern), Locale.US));
  }

  public String formatShifted(String pattern, boolean toGmt) {
    ZonedDateTime v = toGmt ? value.withZoneSameInstant(ZoneOffset.UTC) : value;
    return v.format(DateTimeFormatter.ofPattern(toJavaPattern(pattern), Locale.US));
  }

  public String formatLocalized(String pattern, boolean shift, boolean flag, Locale locale, String timeZoneId) {
    ZonedDateTime v = StringUtils.isNullOrEmpty(timeZoneId) ? value : value.withZoneSameInstant(ZoneId.of(timeZoneId));
    return v.format(DateTimeFormatter.ofPattern(toJavaPattern(pattern), locale));
  }

  public long getEpochMillis() {
    return value.toInstant().toEpochMilli();
  }

  public long toUnixMillis() {
    return getEpochMillis();
  }

  public long toUnixSeconds() {
    return getEpochMillis() / 1000L;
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
