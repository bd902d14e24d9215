/*
 * Holds one ZonedDateTime, starting at the current moment, that each parse or zone shift replaces
 * and that the getters and formatters read; the parse methods and toDateTime return this, so calls
 * chain. parseDefault tries a fixed format list, the parse taking a format array tries caller
 * patterns or epoch names, and parseZoned reads ISO text or /Date(ms)/ and records in zoned
 * whether an offset was present, which parseInZone then uses. Custom tokens reach java.time
 * through toJavaPattern or through the plainer replacement in format.
 */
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


  private java.time.ZonedDateTime value = java.time.ZonedDateTime.now();
  /**
   * Tried in this order, so the ISO forms win over the slash and dot forms; bracketed parts are
   * optional.
   */
  private static final java.time.format.DateTimeFormatter[] DEFAULT_FORMATS = {java.time.format.DateTimeFormatter.ISO_DATE_TIME,
      java.time.format.DateTimeFormatter.ISO_LOCAL_DATE, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm[:ss]"),
      java.time.format.DateTimeFormatter.ofPattern("yyyy/M/d[ H:mm[:ss]]"), java.time.format.DateTimeFormatter.ofPattern("M/d/yyyy[ H:mm[:ss]]"),
      java.time.format.DateTimeFormatter.ofPattern("d.M.yyyy[ H:mm[:ss]]")};

  public DateConverter() {
  }

  //month is 1-based
  public DateConverter(int year, int month, int day, int hour, int minute, int second) {
    value = java.time.ZonedDateTime.of(year, month, day, hour, minute, second, 0, java.time.ZoneId.systemDefault());
  }

  public static DateConverter newInstance() {
    return new DateConverter();
  }

  public void addYears(int years) {
    value = value.plusYears(years);
  }

  public int getYear() {
    return value.getYear();
  }

  public int getHourPart() {
    return value.getHour();
  }

  public int getMinutePart() {
    return value.getMinute();
  }

  public int getSecondPart() {
    return value.getSecond();
  }

  //lenient parse of the common forms
  public DateConverter parseDefault(String text) throws ODataException {
    // Every RuntimeException, parse errors included, is swallowed so the next format gets its
    // turn; only when all of them fail does the checked exception leave.
    for (java.time.format.DateTimeFormatter format : DEFAULT_FORMATS) {
      try {
        return parseWith(text.trim(), format);
      } catch (RuntimeException ex) {
      }
    }
    throw new ODataException("DateConverter", "The value [" + text + "] is not a recognized date.");
  }

  //the first of the formats that fits: a pattern or an epoch name (UNIX, UNIXMILIS, TICKS, FILETICKS)
  public DateConverter parse(String text, String[] formats, boolean flag1, boolean flag2, boolean flag3, java.util.Locale locale, boolean flag4) throws Exception {
    String v = text.trim();
    for (String format : formats) {
      try {
        long millis;
        // Epoch names match in any case; any other entry is a pattern, so a malformed pattern
        // simply fails over to the next entry.
        switch (format.toUpperCase()) {
          // For example "86400" under UNIX gives 86400000 ms, placed in UTC; TICKS and FILETICKS
          // subtract a fixed offset and divide by 10000.
          case "UNIX": millis = Long.parseLong(v) * 1000; break;
          case "UNIXMILIS": millis = Long.parseLong(v); break;
          case "TICKS": millis = (Long.parseLong(v) - 621355968000000000L) / 10000; break;
          case "FILETICKS": millis = (Long.parseLong(v) - 116444736000000000L) / 10000; break;
          default: return parseWith(v, java.time.format.DateTimeFormatter.ofPattern(format, locale == null ? java.util.Locale.US : locale));
        }
        value = java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneOffset.UTC);
        return this;
      } catch (RuntimeException ex) {
      }
    }
    throw new ODataException("DateConverter", "The value [" + text + "] does not match the date formats.");
  }

  private DateConverter parseWith(String text, java.time.format.DateTimeFormatter format) {
    // The queries are tried in order: a zoned result is kept, a local date-time gets the system
    // zone, and a bare date becomes midnight there.
    java.time.temporal.TemporalAccessor t = format.parseBest(text, java.time.ZonedDateTime::from, java.time.LocalDateTime::from, java.time.LocalDate::from);
    java.time.ZoneId zone = java.time.ZoneId.systemDefault();
    value = t instanceof java.time.ZonedDateTime ? (java.time.ZonedDateTime) t
        : t instanceof java.time.LocalDateTime ? ((java.time.LocalDateTime) t).atZone(zone) : ((java.time.LocalDate) t).atStartOfDay(zone);
    return this;
  }

  //java.time pattern letters plus the tokens fff (milliseconds), zzz (+hh:mm), ddd/dddd (day name) and tt (AM/PM)
  public String format(String pattern) {
    // A plain replacement that ignores quotes, unlike toJavaPattern; dddd is replaced before ddd,
    // otherwise "dddd" would turn into EEEd.
    String p = pattern.replace("fff", "SSS").replace("zzz", "xxx").replace("dddd", "EEEE").replace("ddd", "EEE").replace("tt", "a");
    return value.format(java.time.format.DateTimeFormatter.ofPattern(p, java.util.Locale.US));
  }

  /**
   * True after parseZoned read an offset or /Date(ms)/, and false after a local form.
   */
  private boolean zoned = true;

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
      // Takes the text up to the first ')' and drops a trailing +hhmm or -hhmm, so
      // "/Date(1000+0200)/" gives 1000 ms in UTC with the offset ignored.
      String ms = t.substring(6, t.indexOf(')')).replaceAll("[+-]\\d{4}$", "");
      value = java.time.Instant.ofEpochMilli(Long.parseLong(ms)).atZone(ZoneOffset.UTC);
      zoned = true;
      return this;
    }
    try {
      // A space separator is accepted by turning it into T; text without an offset throws here and
      // falls through to the local forms.
      value = OffsetDateTime.parse(t.replace(' ', 'T')).toZonedDateTime();
      zoned = true;
    } catch (Exception e) {
      zoned = false;
      // The separator must come after the first character: T or space means a date-time, a colon
      // alone means a time on 1970-01-01, and anything else a date at midnight, zoned per
      // assumeUtc; parse errors here propagate unchecked.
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
    // Integer division truncates toward zero, so 1999 ms gives 1 and -1500 ms gives -1.
    return getEpochMillis() / 1000L;
  }

  /**
   * Rewrites the custom tokens only outside single quotes, and a quote is copied and toggles that
   * state, so 'fff' stays literal; three or more f become as many S, while ff is copied as is.
   */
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
        // Tested before ddd so that four d give EEEE and not EEE followed by d.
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


  // a date in the given pattern (fff, zzz, ddd, tt tokens allowed), as UTC when it names no offset
  public DateConverter(String text, String pattern) {
    value = java.time.ZonedDateTime.parse(text, DateTimeFormatter.ofPattern(toJavaPattern(pattern), Locale.US).withZone(ZoneOffset.UTC));
  }

  // a value without an offset is a time in the zone given (ServerTimeZone)
  public static DateConverter parseInZone(String text, String timeZoneId) {
    DateConverter d = new DateConverter().parseZoned(text, false);
    if (!d.zoned && !StringUtils.isNullOrEmpty(timeZoneId)) {
      // withZoneSameLocal keeps the clock reading, so 10:30 stays 10:30 and the instant moves;
      // values that had an offset or came from /Date(ms)/ keep their instant.
      d.value = d.value.withZoneSameLocal(ZoneId.of(timeZoneId));
    }
    return d;
  }
}
