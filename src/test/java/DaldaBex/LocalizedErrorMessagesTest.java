package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class LocalizedErrorMessagesTest {
   @Test
   void createsErrorsFromMessageIds() {
      ODataException e = LocalizedErrorMessages.createError("SQL", "Column {0} is required", "Id");
      assertEquals("Column Id is required", e.getMessage());
      assertEquals("SQL", e.getCode());
      IOException cause = new IOException("down");
      e = LocalizedErrorMessages.createErrorFromException(cause, "SQL", "The '{0}' operator is not supported.", "OR");
      assertEquals("The 'OR' operator is not supported.", e.getMessage());
      assertSame(cause, e.getCause());
      assertEquals("Operator ^ not supported", assertThrows(ODataException.class, () -> ValueConverter.calc("^", 1, 2)).getMessage());
   }
}
