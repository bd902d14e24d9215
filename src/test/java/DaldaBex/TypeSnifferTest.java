/*
 * Tests TypeSniffer, which takes sample strings through detect and reports a type name that fits
 * all of them. sniff builds a sniffer from the first sample, then feeds every sample, the first
 * included, so a later sample can widen the result: 123 followed by 2147483648 gives long.
 * SniffOptions turns candidate types off, adds date formats and sets a culture.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TypeSnifferTest {

  private static String sniff(String... samples) {
    TypeSniffer t = new TypeSniffer(samples[0]);
    for (String s : samples) t.detect(s);
    return t.getTypeName();
  }

  @Test
  void detectsTypesFromSamples() {
    assertEquals("long", sniff("123", "2147483648"));
    assertEquals("double", sniff("12.5"));
    assertEquals("boolean", sniff("true"));
    assertEquals("date", sniff("2024-01-02"));
    assertEquals("double", sniff("1e5"));
  }

  @Test
  void narrowsToWiderTypes() {
    // -2147483648 is the smallest int and stays integer; one less moves to long.
    assertEquals("integer", sniff("-2147483648"));
    assertEquals("long", sniff("-2147483649"));
    assertEquals("datetime", sniff("2024-01-02 10:30:00"));
    assertEquals("time", sniff("10:30:00"));
    assertEquals("currency", sniff("$12.50"));
    assertEquals("string", sniff("12", "hello"));
    TypeSniffer t = new TypeSniffer("x");
    t.detect("a long text of some length");
    // A 26-character sample gives a suggested size of 2000.
    assertEquals(2000, t.getSuggestedSize());
  }

  @Test
  void dateFormatsAndEpochs() {
    SniffOptions o = new SniffOptions();
    o.isInteger = o.isLong = o.isDouble = o.isCurrency = false;
    o.dateFormats = new String[] {"dd/MM/yyyy"};
    TypeSniffer t = new TypeSniffer("", o);
    assertEquals("date", t.detect("31/12/2024"));
    // detect returns the running type. After a date, a number that none of the enabled types
    // accepts turns the result into string.
    assertEquals("string", t.detect("1700000000"));
    // With UNIX as the date format, the number 1700000000 is read as a datetime.
    o.dateFormats = new String[] {"UNIX"};
    t = new TypeSniffer("", o);
    t.detect("1700000000");
    assertEquals("datetime", t.getTypeName());
  }

  @Test
  void unknownCultureIsAnError() {
    SniffOptions o = new SniffOptions();
    o.culture = "xx-YY";
    // An unknown culture is rejected when the sniffer is built, before any sample is seen.
    assertThrows(IllegalArgumentException.class, () -> new TypeSniffer("", o));
  }
}
