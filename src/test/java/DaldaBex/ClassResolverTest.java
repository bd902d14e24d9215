/*
 * Checks that the resolver loads classes by name, failing with an ODataException on unknown names.
 * It also checks object lookup through the given settings: null while the settings have no lookup,
 * the registered object once they do (with surrounding spaces in the name trimmed), and an
 * ODataException naming any unregistered key.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClassResolverTest {
   @Test
   void findsClassesAndTheConnectionsObjects() throws Exception {
      ClassResolver resolver = new ClassResolver();
      assertSame(java.util.ArrayList.class, resolver.findClass("java.util.ArrayList"));
      assertThrows(ODataException.class, () -> resolver.findClass("no.such.Type"));

      ConnectionSettings settings = new ConnectionSettings();
      resolver.setContext(settings);
      assertNull(resolver.lookupObject("pool"));
      ObjectLookup lookup = new ObjectLookup();
      Object pool = new Object();
      lookup.register("pool", pool);
      settings.setObjectLookup(lookup);
      assertSame(pool, resolver.lookupObject(" pool "));
      ODataException e = assertThrows(ODataException.class, () -> resolver.lookupObject("cache"));
      assertEquals("No object registered under the name cache.", e.getMessage());
   }
}
