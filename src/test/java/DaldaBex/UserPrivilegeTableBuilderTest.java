/*
 * Builds the user privilege table from an AccountConfig with two users and checks its rows. There
 * is one row per user, holding the user name, the stored password text after its prefix and colon,
 * and Y or N in each privilege column by whether the user holds that Privilege.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import org.junit.jupiter.api.Test;

class UserPrivilegeTableBuilderTest {
   /**
    * Order matters: the first two names are the user and password columns, and each later name
    * matches a Privilege constant.
    */
   static final String[] NAMES = { "User", "authentication_string", "Create_user_priv", "Create_priv", "Drop_priv",
         "Select_priv", "Insert_priv", "Update_priv", "Delete_priv", "Alter_priv", "Show_db_priv", "Show_view_priv",
         "Execute_priv", "Grant_priv" };

   @Test
   void oneRowPerUserWithYesNoPrivileges() throws Exception {
      AccountConfig accounts = new AccountConfig();
      accounts.addUser("admin", new UserAccount("SHA1SHA1:ab12", EnumSet.allOf(Privilege.class)));
      accounts.addUser("reader", new UserAccount("aes256pk:cd34", EnumSet.of(Privilege.Select_priv, Privilege.Show_db_priv)));
      ColumnInfo[] columns = new ColumnInfo[NAMES.length];
      // Every column gets type 12, which is java.sql.Types.VARCHAR, and size 255.
      for (int i = 0; i < NAMES.length; i++) columns[i] = new ColumnInfo(NAMES[i], 12, 255);

      QueryResult result = new UserPrivilegeTableBuilder(accounts, columns).buildResult();
      List<String> rows = new ArrayList<>();
      result.moveTo(-1);
      while (result.next()) {
         StringBuilder row = new StringBuilder();
         for (int i = 0; i < result.getColumnCount(); i++) row.append(result.getValue(i)).append(' ');
         rows.add(row.toString().trim());
      }
      // admin holds every Privilege, so all twelve flags are Y. reader holds Select_priv and
      // Show_db_priv, the fourth and ninth flags.
      assertEquals(List.of("admin ab12 Y Y Y Y Y Y Y Y Y Y Y Y", "reader cd34 N N N Y N N N N Y N N N"), rows);
      assertEquals(2, result.getRowCount());
   }
}
