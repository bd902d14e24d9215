package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import org.junit.jupiter.api.Test;

class NextNYearsDateTest {

  @Test
  void rangeOfTheNextYears() {
    NextNYearsDate d = new NextNYearsDate(new FunctionContext("yyyy-MM-dd HH:mm:ss"));
    d.count = 2;
    int year = LocalDate.now().getYear();
    assertEquals((year + 1) + "-01-01 00:00:00", d.getMinValue().getValue());
    assertEquals((year + 3) + "-01-01 00:00:00", d.getMaxValue().getValue());
    assertEquals(java.sql.Types.TIMESTAMP, d.getMaxValue().getSqlType());
  }
}
