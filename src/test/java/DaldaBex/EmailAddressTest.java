/*
 * Checks that an address string splits into user, host and path, and that the three-argument
 * constructor builds the address without the path. Equality and hash codes must ignore case and
 * path, including equality with a plain string.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import org.junit.jupiter.api.Test;

class EmailAddressTest {
   @Test
   void partsAndCaseInsensitiveEquality() {
      EmailAddress a = new EmailAddress("Bob@Example.com/inbox");
      assertEquals("Bob", a.user);
      assertEquals("Example.com", a.host);
      assertEquals("inbox", a.path);
      assertEquals("Bob@Example.com/inbox", a.addressWithPath);
      EmailAddress b = new EmailAddress("bob", "example.COM", "sent");
      assertEquals("bob@example.COM", b.address);
      assertEquals(a, b);
      assertEquals(a.hashCode(), b.hashCode());
      assertTrue(Set.of(a).contains(b));
      assertTrue(a.equals("BOB@example.com"));
   }
}
