/*
 * Checks that AS4ServerWrapper reads and changes settings through config strings, and that it
 * passes each response callback on to its owner while also collecting its own response text and
 * header lines.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AS4ServerWrapperTest {
   /**
    * Turns each callback into one string so the test can compare the order and content of
    * everything forwarded.
    */
   static class Owner implements ResponseListener {
      final List<String> events = new ArrayList<>();
      public void recordHeader(String name, String value) { events.add("header " + name + "=" + value); }
      public void recordResponse(String a, String b, String c, String d) { events.add("response " + d); }
      public void recordBinaryResponse(String a, String b, String c, byte[] data) { events.add("binary " + data.length); }
      public void recordStatus(int code, String text) { events.add("status " + code); }
      public void recordArray(String name, String[] values, String type, boolean[] flags) { events.add("array " + name); }
   }

   @Test
   void propertiesAndForwardedEvents() {
      Owner owner = new Owner();
      AS4ServerWrapper server = new AS4ServerWrapper(owner, null);
      assertEquals("true", server.config("UsePrintWriter"));
      // A name=value string changes the setting and returns an empty string; the name matches in
      // any case.
      assertEquals("", server.config("usePrintWriter=false"));
      assertEquals("false", server.config("UsePrintWriter"));
      server.config("RequestFile=in.mime");
      assertEquals("in.mime", server.config("requestfile"));
      // An unknown name throws a CryptoException instead of being ignored.
      assertThrows(CryptoException.class, () -> server.config("NoSuchSetting"));

      // With this setting on, response bodies are also collected in responseText.
      server.config("responseToString=true");
      server.recordHeader("Content-Type", "application/soap+xml");
      server.recordResponse("id", "type", "", "<Receipt/>");
      server.recordBinaryResponse("id", "type", "", new byte[] {'!'});
      server.recordStatus(200, "OK");
      server.recordArray("parts", new String[0], "", new boolean[0]);
      assertEquals(List.of("header Content-Type=application/soap+xml", "response <Receipt/>", "binary 1", "status 200",
            "array parts"), owner.events);
      // Text and binary bodies are appended in call order: "<Receipt/>" followed by the single
      // byte '!' gives "<Receipt/>!".
      assertEquals("<Receipt/>!", server.responseText);
      // Each header becomes one "Name: value" line ending in CRLF.
      assertEquals("Content-Type: application/soap+xml\r\n", server.responseInfo);
      server.resetState();
      assertEquals("", server.responseText);
   }
}
