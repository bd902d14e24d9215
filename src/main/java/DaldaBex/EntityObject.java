/*
 * Serves two roles: the request side uses name, type, value, children and the navigation fields,
 * and the schema side uses the columnName group and the facet flags. The ColumnDefinition
 * constructor fills the request side from a column's other:* properties, and copyTo copies every
 * public field onto another instance.
 */
package DaldaBex;

import java.util.Hashtable;

/** A property of an entity to write (name, Edm type, value, nested children), or a column of the schema being built. */
public class EntityObject {
  public String name, type, value, alias;
  public Hashtable<String, EntityObject> children;
  public boolean isKey, isRaw, customType;
  // the column as ODataRequestHandler reads it from the schema rows (other:* properties)
  public String internalName, edmType, navEntitySet, navTableName, tableName, schemaNamespace, navIsCollection = "false", navProperty = "";
  public boolean isNullable = true, isNavigation, isCollection;
  public int dataType;
  // the column as TableColumnsBuilder writes it into a schema row
  public String columnName, internalColumnName, internalDataType, entitySetName, description, columnSize, entityName, facet,
      references, navigationEntitySet, parentEntitySet, navigationRefTable, schemaName;
  public boolean internalKey, nullable = true, required, isEnumeration, readOnly, isPseudoColumn, reflectValue, requiredInSelect,
      supportsSelect = true, supportsOrderBy = true, supportsFilter = true;
  public int scale = -1, precision = -1;
  public Hashtable<String, String> attributes = new Hashtable<>();

  public EntityObject() {
  }

  public EntityObject(ColumnDefinition c) {
    name = c.getName();
    internalName = c.getProperty("other:internalcolumnname");
    // type and edmType both take other:internaldatatype, while dataType comes from the column's
    // getDataType.
    edmType = c.getProperty("other:internaldatatype");
    type = edmType;
    dataType = c.getDataType();
    isKey = c.isKey();
    isNullable = c.isNullable();
    tableName = c.getTableName();
    schemaNamespace = c.getProperty("other:schemanamespace");
    // These flags fall back to false through StringUtils.toBoolean.
    isNavigation = StringUtils.toBoolean(c.getProperty("other:isnavigation"), false);
    isCollection = StringUtils.toBoolean(c.getProperty("other:iscollection"), false);
    navEntitySet = c.getProperty("other:navigationentityset");
    navIsCollection = StringUtils.coalesce(c.getProperty("other:naviscollection"), "false");
    // The other:navgationreftable key is read as spelled, with other:childtable through coalesce;
    // the marker NOTEXPOSED leaves navTableName null.
    String ref = StringUtils.coalesce(c.getProperty("other:navgationreftable"), c.getProperty("other:childtable"));
    navTableName = "NOTEXPOSED".equals(ref) ? null : ref;
    navProperty = StringUtils.coalesce(c.getProperty("other:navproperty"), "");
  }

  public void copyTo(EntityObject target) {
    // Reflection covers every public field, so a new public field is copied with no change here;
    // values are assigned by reference, so target shares the children and attributes tables.
    for (java.lang.reflect.Field f : EntityObject.class.getFields()) {
      try {
        f.set(target, f.get(this));
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
