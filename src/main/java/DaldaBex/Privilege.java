/*
 * Lists twelve privilege kinds, one enum constant for each.
 */
package DaldaBex;

enum Privilege {
    Create_user_priv, Create_priv, Drop_priv, Select_priv, Grant_priv, Insert_priv, Update_priv, Delete_priv, Alter_priv,
    Show_db_priv, Show_view_priv, Execute_priv
}
