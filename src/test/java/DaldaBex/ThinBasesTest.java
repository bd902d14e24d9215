/*
 * Checks that the default classes extend their bases and that ConnectionHelper and
 * AbstractRequestContext keep what they are given. It also checks that an empty
 * AbstractTableSubmitter subclass creates a submission without throwing.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ThinBasesTest {
   @Test
   void basesExistAndBuild() {
      assertInstanceOf(BaseComponent.class, new DefaultComponent());
      assertInstanceOf(BaseSettings.class, new DefaultSettings());
      assertInstanceOf(ExtraFunctionsBase.class, new ExtraFunctions());
      Connection connection = new Connection();
      assertSame(connection, new ConnectionHelper(connection).connection);
      ConnectionSettings settings = new ConnectionSettings();
      // getConfig gives back the settings held by the ProviderConnection, even with the other
      // three arguments null.
      assertSame(settings, new AbstractRequestContext(new ProviderConnection(settings), null, null, null) { }.getConfig());
      AbstractTableSubmitter submitter = new AbstractTableSubmitter(new TableRequest(), null) { };
      assertDoesNotThrow(() -> submitter.createSubmission(new SubmitContext(), submitter.request, true));
   }
}
