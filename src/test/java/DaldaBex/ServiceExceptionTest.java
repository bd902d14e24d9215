/*
 * Checks how ServiceException picks its error code. An explicit code is kept, a wrapped cause that
 * is not a ServiceException yields 700, and a wrapped ServiceException passes its code outward,
 * with or without an extra message.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class ServiceExceptionTest {
   @Test
   void codesAndMessagesAlongACauseChain() {
      assertEquals(42, new ServiceException(42, "bad").getErrorCode());
      ServiceException inner = new ServiceException(new IOException("disk full"));
      assertEquals(700, inner.getErrorCode());
      ServiceException outer = new ServiceException(inner);
      assertEquals(700, outer.getErrorCode());
      // messageOf on the outer exception reaches through two wrappers to the IOException text,
      // with a System error prefix.
      assertEquals("System error: disk full", ServiceException.messageOf(outer));
      assertEquals(7, new ServiceException(new ServiceException(7, "x"), "wrapped").getErrorCode());
   }
}
