package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FormatterFunctionsTest {

  @Test
  void functionsOverStringArguments() throws Exception {
    assertEquals("ABC", new UpperFunction().evaluate(new String[] {"abc"}));
    assertEquals(Double.toString(Math.tan(1)), new TanFunction().evaluate(new String[] {"1"}));
    assertEquals("c", new FieldFunction().evaluate("a b c", new String[] {" ", "1"}));
    assertEquals("Y", new BooleanCondition().transform("yes", new String[] {"Y", "N"}));
    assertEquals("N", new BooleanCondition().transform("no", new String[] {"Y", "N"}));
  }

  @Test
  void pipedValueAndFieldCounts() throws Exception {
    Evaluable upper = new UpperFunction();
    assertEquals("ABC", upper.evaluate("abc", new String[0]));
    assertEquals("a", new FieldFunction().evaluate("a,b;c", new String[] {",;", "-1"}));
    assertEquals("", new FieldFunction().evaluate("a b c", new String[] {" ", "4"}));
    assertEquals("false", new BooleanCondition().transform("", null));
  }

  @Test
  void dateWithOffsetKeepsItsInstant() {
    assertEquals(java.time.Instant.parse("2024-01-02T08:00:00Z").toEpochMilli(),
        new DateConverter("2024-01-02 10:00:00 +02:00", "yyyy-MM-dd HH:mm:ss zzz").getEpochMillis());
  }

  @Test
  void badArguments() {
    ODataException e = assertThrows(ODataException.class, () -> new TanFunction().evaluate(new String[] {"x"}));
    assertTrue(e.getMessage().contains("[x]"));
    assertThrows(ODataException.class, () -> new UpperFunction().evaluate(new String[] {"a", "b"}));
    assertEquals("FieldFunction", assertThrows(ODataException.class, () -> new FieldFunction().evaluate("a", new String[] {" "})).getCode());
  }
}
