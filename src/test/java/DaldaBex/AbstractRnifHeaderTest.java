/*
 * Parses an XML header document into a header subclass and checks the line its buildHeader writes.
 * A complete document must give a pipe-separated line. A document missing a required field, or
 * left unclosed, must make setValue throw a CryptoException.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AbstractRnifHeaderTest {
   /**
    * Minimal subclass. The assertions show that setValue runs buildHeader, whose writes collect in
    * out, and that writeFieldWithValue joins Name and Value with no separator.
    */
   static class Preamble extends AbstractRnifHeader {
      final TextBuilder out = new TextBuilder();

      Preamble() {
         super(null, "Preamble");
      }

      @Override
      protected void buildHeader() throws CryptoException {
         writeField(out, "/Preamble/standardName/GlobalAdministeringAuthorityCode", true);
         writeText(out, "|");
         writeFieldWithValue(out, "/Preamble/VersionIdentifier/Name", "/Preamble/VersionIdentifier/Value", true);
         writeText(out, "|");
         writeField(out, "/Preamble/Optional", false);
         // The expected trailing Yes implies getRnifVersion() is 1 for the good document. The
         // absent optional field adds nothing to the line.
         writeYesNo(out, getRnifVersion() == 1);
      }
   }

   @Test
   void readsAGoodHeaderAndRefusesAMissingField() {
      Preamble good = new Preamble();
      good.setValue("<!DOCTYPE Preamble SYSTEM \"Preamble_MS_V02_00.dtd\"><Preamble><standardName>"
            + "<GlobalAdministeringAuthorityCode>RosettaNet</GlobalAdministeringAuthorityCode></standardName>"
            + "<VersionIdentifier><Name>V</Name><Value>02.00</Value></VersionIdentifier></Preamble>", true);
      assertEquals("RosettaNet|V02.00|Yes", good.out.value());

      Preamble bad = new Preamble();
      CryptoException e = assertThrows(CryptoException.class,
            () -> bad.setValue("<Preamble><standardName/></Preamble>", false));
      assertEquals(3007, e.getCode());
      assertTrue(e.getMessage().startsWith("Preamble header is missing the required field"));
      // An unclosed root element must also fail as a CryptoException, not as a raw parser
      // exception.
      assertThrows(CryptoException.class, () -> new Preamble().setValue("<Preamble>", true));
   }
}
