/*
 * Builds a result table with one row per configured user account, listing the stored password hash
 * and a Y/N flag for each privilege.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.List;

/**
 * Table builder for showing the current set of user privileges.
 */
final class UserPrivilegeTableBuilder extends AbstractTableBuilder {

    private final AccountConfig accountConfig;

    public UserPrivilegeTableBuilder(AccountConfig accountConfig, ColumnInfo[] defaultColumns) {
        super(null, defaultColumns);
        this.accountConfig = accountConfig;
    }

    @Override
    public QueryResult buildResult() throws Exception {
        List rows = new ArrayList();
        // Rows follow the order in which getUserNames returns the accounts.
        String[] usernames = accountConfig.getUserNames();
        // One builder is reused for every row; each pass sets the same full set of columns, so no
        // value from a previous user carries over.
        RowBuilder builder = new MapRowBuilder();
        for (String username : usernames) {
            UserAccount user = accountConfig.getUser(username);
            String hash = user.getPasswordHash();
            // A known scheme prefix, "SHA1SHA1:" or "aes256pk:", is removed so
            // authentication_string holds only the hash text; other hashes are shown unchanged.
            if (hash.startsWith("SHA1SHA1:")) {
                hash = hash.substring("SHA1SHA1:".length()); //$NON-NLS-1$
            } else if(hash.startsWith("aes256pk:")) {
                hash = hash.substring("aes256pk:".length());
            }
            // Each privilege column is "Y" when the account has that privilege and "N" otherwise.
            builder.set("User", username).set("authentication_string", hash).set("Create_user_priv", user.hasPrivilege(Privilege.Create_user_priv) ? "Y" : "N").set("Create_priv", user.hasPrivilege(Privilege.Create_priv) ? "Y" : "N").set("Drop_priv", user.hasPrivilege(Privilege.Drop_priv) ? "Y" : "N").set("Select_priv", user.hasPrivilege(Privilege.Select_priv) ? "Y" : "N").set("Insert_priv", user.hasPrivilege(Privilege.Insert_priv) ? "Y" : "N").set("Update_priv", user.hasPrivilege(Privilege.Update_priv) ? "Y" : "N").set("Delete_priv", user.hasPrivilege(Privilege.Delete_priv) ? "Y" : "N").set("Alter_priv", user.hasPrivilege(Privilege.Alter_priv) ? "Y" : "N").set("Show_db_priv", user.hasPrivilege(Privilege.Show_db_priv) ? "Y" : "N").set("Show_view_priv", user.hasPrivilege(Privilege.Show_view_priv) ? "Y" : "N").set("Execute_priv", user.hasPrivilege(Privilege.Execute_priv) ? "Y" : "N").set("Grant_priv", user.hasPrivilege(Privilege.Grant_priv) ? "Y" : "N");
            rows.add(builder.build());
        }
        return new RowListQueryResult(rows, columns);
    }

}
