/*
 * Checks the JDK version string and how feature support depends on the server context. Without a
 * context, feature 1 is supported and 9 is not. Under a SERVER_SOFTWARE naming a desktop server
 * this reverses, and 6 is refused as well.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import org.junit.jupiter.api.Test;

class DesktopServerCheckTest {
   @Test
   void jdkVersionAndFeaturesWhenHostedOrNot() {
      assertEquals("JDK" + System.getProperty("java.version"), PlatformConstants.jdkVersion());
      try {
         assertTrue(DesktopServerCheck.isSupportedFeature(1));
         assertFalse(DesktopServerCheck.isSupportedFeature(9));
         // An empty environment does not count as a desktop server.
         ServerContextHolder.set(new ServerContext(Map.of()));
         assertFalse(DesktopServerCheck.isDesktopServer());
         ServerContextHolder.set(new ServerContext(Map.of("SERVER_SOFTWARE", "Examplesoft Desktop Server 2024")));
         assertFalse(DesktopServerCheck.isSupportedFeature(1));
         assertTrue(DesktopServerCheck.isSupportedFeature(9));
         assertFalse(DesktopServerCheck.isSupportedFeature(6));
      } finally {
         // Clears the shared holder even when an assertion fails, so later tests see no context.
         ServerContextHolder.set(null);
      }
   }
}
