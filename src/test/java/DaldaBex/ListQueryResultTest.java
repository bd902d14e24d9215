package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class ListQueryResultTest {
   @Test
   void namesAndNumbersAsRows() throws Exception {
      ColumnDefinition[] columns = { new ColumnDefinition("Value", 4, 10), new ColumnDefinition("Name", 12, 255) };
      QueryResult result = new ListQueryResult(List.of("one", "two"), List.of(new Constant(1), new Constant(2)), columns);
      StringBuilder rows = new StringBuilder();
      result.moveTo(-1);
      while (result.next()) {
         Constant name = (Constant)result.getValue(1);
         rows.append(((Constant)result.getValue(0)).getValue()).append('=').append(name.getValue()).append(name.getSqlType()).append(' ');
      }
      assertEquals("1=one12 2=two12 ", rows.toString());
   }
}
