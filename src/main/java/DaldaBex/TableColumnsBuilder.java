/*
 * Builds the column rows of a schema table from OData service metadata, committing one row per
 * column. buildSchema configures the handler and calls loadColumns. loadColumns reads connection
 * options, settles how navigation properties and navigation key columns are exposed, executes the
 * metadata request and maps table hrefs and real table names. It then walks entity sets, entity
 * types, base and derived types, complex properties and navigation properties, building an
 * EntityObject per column, usually gathered in a local list so key columns sort first. addColumn
 * writes each one into the row slots registered by initColumnIndexes, while shared scratch
 * builders, usedColumnNames, inNavigation and lastEntitySetName carry state between calls, so
 * tables are built one at a time.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TableColumnsBuilder extends ODataRequestHandler implements UpdateRequest {
   //Input
   protected String linkedPrefix = "Linked";
   /**
    * Read from the "tablename" parameter at the start of loadColumns; when it is non-empty the
    * table hrefs are mapped so mapName can translate entity set names.
    */
   protected String tableName = "";
   /**
    * Falls back to tableName when empty; if the two differ, loadColumns passes it to the request
    * as the "entityset" value.
    */
   protected String entitySetName = "";
   /**
    * Together with entityName this picks the loading path: both empty loads every entity set, both
    * set loads one named entity type, and only this one set loads the entity set of that name.
    */
   protected String navigationName = "";
   protected String entityName = "";
   protected List<ColumnDefinition> columns = new ArrayList<>();
   /**
    * Lower-cased names already taken in the table being built. uniqueName and the pseudo column
    * checks read it, the fixed Id, Etag and ParentReference columns reserve their names directly,
    * and it is cleared after each entity or navigation view so names only need to be unique within
    * one table.
    */
   protected List<String> usedColumnNames = new ArrayList<>();
   /**
    * Maps the last path segment of each table href to that table's name; filled by mapTableHrefs
    * and read by mapName.
    */
   protected Hashtable<String, String> tableNamesByHref = new Hashtable<String, String>();
   /**
    * Maps a table's real name to its exposed name, holding only tables whose two names differ;
    * addColumn and fillReference use it to report the exposed name.
    */
   protected Hashtable<String, String> realTableNames = new Hashtable<String, String>();
   /**
    * Lower-cased schema field name to row slot index; the same map object is handed to the schema
    * table, so its indexes must match the slots addColumn writes.
    */
   protected HashMap columnIndexes = new HashMap<>();
   /**
    * Scratch builder shared by most methods: each use starts with setLength(0) and copies its text
    * out through toText before calling anything else that also resets it, which is why recursive
    * callers read their prefixes before recursing.
    */
   private StringBuilder buffer = new StringBuilder();
   /**
    * Second scratch builder, used by findEntityType so two candidate names can be held at the same
    * time as buffer.
    */
   private StringBuilder altBuffer = new StringBuilder();

   //Options
   protected boolean navigationAsViews = true;
   protected boolean supportsExpand = true;
   protected boolean includeLinkedColumns = true;
   /**
    * Set only while derived-type columns are being built; it makes those columns read-only and not
    * selectable, sortable or filterable, and stops addTypeColumns from adding pseudo columns for
    * them.
    */
   protected boolean inNavigation = false;
   protected boolean includeDerivedColumns = false;
   protected boolean includeNavigationParents = true;
   /**
    * When true, addTypeColumns adds the key columns of each single-valued navigation target;
    * loadColumns recomputes it from the service's data format.
    */
   protected boolean jsonNavigation = true;

   /**
    * Value of the ColumnSize property; when non-empty it overrides every other size source in
    * columnSizeFor.
    */
   private String columnSize = "";
   /**
    * Value of the DefaultColumnSize property, the fallback size when no other rule in
    * columnSizeFor applies.
    */
   private String defaultColumnSize = "";
   /**
    * While true, description() returns null, and because setField skips null values the
    * description slot of each row is left unwritten.
    */
   private boolean hideDescriptions = true;
   /**
    * Entity set of the previously written row; addColumn writes the entity name and namespace
    * slots only when a row's entity set differs from it.
    */
   private String lastEntitySetName = "";
   /**
    * Supplies the default precision for decimal columns that have a scale but no precision.
    */
   private SqlTypeInfo typeMapper = new SqlTypeInfo(null);

   @Override
   public String getSchemaPrefix() {
      return "";
   }

   /**
    * When true, uniqueName and navigation view names pass through StringUtils.simplifyName before
    * use.
    */
   private boolean useSimpleNames = false;
   /**
    * When true, addColumn copies the internal OData type into slot 34 as the system data type.
    */
   private boolean supportNativeDataType = false;
   /**
    * Lower bound applied by columnSizeFor to non-empty sizes of string columns; zero leaves sizes
    * as they are.
    */
   private int minColumnSize = 0;
   /**
    * Set by addNavigationColumns and then preferred by addColumn over getSchemaValue for the
    * schema slot of every later row.
    */
   private String schemaName = null;

   @Override
   public void buildSchema(RequestContext context) throws ODataException {
      configure(context);
      loadColumns(context);
   }

   /**
    * True when the FeedURL property is set; loadColumns then reads feed tables instead of
    * resolving a table descriptor.
    */
   private boolean feedUrlSet = false;

   /**
    * Load columns into the context
    */
   public void loadColumns(RequestContext context) throws ODataException {
      // Options are re-read from the connection on every call, so a reused builder picks up
      // changed properties.
      feedUrlSet = !StringUtils.isEmpty(connection.getProperty("FeedURL"));
      supportNativeDataType = connection.getProperty("SupportNativeDataType", false);
      useSimpleNames = connection.getProperty("UseSimpleNames", false);
      minColumnSize = connection.getProperty("MinimumColumnSize", 0);
      // The "tablename" context parameter is tried before the request property of the same name.
      tableName = StringUtils.coalesce(context.getParameter("tablename"), requestProperties.getValue("tablename"));
      if (StringUtils.isEmpty(entitySetName))
         entitySetName = tableName;

      columns.clear();

      // The index map must be filled before it is handed to the schema table and schema mode is
      // switched on, since addColumn writes rows by those indexes.
      initColumnIndexes();
      this.context.getSchemaTable().setSchemaMode(true);
      this.context.getSchemaTable().setColumnIndexes(columnIndexes);

      includeNavigationParents = connection.getProperty("IncludeNavigationparentColumns", includeNavigationParents);
      includeDerivedColumns = connection.getProperty("IncludeDerivedColumns", includeDerivedColumns);
      // Read from the connection only while still true, so a builder that starts with linked
      // columns off cannot have them switched back on by the property.
      if (includeLinkedColumns)
         includeLinkedColumns = connection.getProperty("IncludeLinkedColumns", includeLinkedColumns);

      // Procedure parameter columns are committed before any entity columns.
      if (connection.getProperty("StoredProceduresAsViews", false))
         addProcedureColumns();


      TableDescriptor tableData = null;
      navigationAsViews = connection.getProperty("NavigationPropertiesAsViews", navigationAsViews);
      supportsExpand = connection.getProperty("SupportsExpand", supportsExpand);

      //also accept the misspelled property name
      if (!navigationAsViews)
         navigationAsViews = connection.getProperty("NavigationProperitesAsViews", false);

      // Four ways to settle the table: a feed URL reads feed tables; no table name or no
      // navigation views decides JSON navigation from the first table; a known schema fetches the
      // table directly; otherwise the table comes from getTableRequest.
      if (feedUrlSet) {
         try {
            // Any exception here, including an empty result that makes data[0] fail, leaves
            // FeedPotentialXpath unset and continues.
            TableDescriptor[] data = connection.getFeedTables(connection.getCatalog(), getSchemaValue(connection, requestProperties), null);
            requestProperties.setValue("FeedPotentialXpath", data[0].getAttribute("other:feedpotentialxpath"));
         } catch (Exception e) {
         }
      } else if (StringUtils.isEmpty(tableName) || !navigationAsViews) {
         jsonNavigation = connection.getProperty("IncludeNavigationKeys", jsonNavigation);
         // Only worth checking when both expand support and navigation keys are still enabled; the
         // first table's format then decides for every table.
         if (supportsExpand && jsonNavigation) {
            try {
               TableDescriptor[] data = connection.getTables(connection.getCatalog(), getSchemaValue(connection, requestProperties), null);
               if (data.length > 0) {
                  jsonNavigation = StringUtils.isEqual(resolveFormat(data[0], connection), "JSON");
               } else {
                  jsonNavigation = false;
               }
            } catch (Exception e) {
               // A failed table lookup turns navigation key columns off rather than aborting the
               // schema load.
               jsonNavigation = false;
            }
         }
      } else if (!StringUtils.isEmpty(getSchemaValue(connection, requestProperties))) {
         tableData = ConnectionUtils.getTable(connection, connection.getCatalog(), getSchemaValue(connection, requestProperties), StringUtils.coalesce(context.getParameter("tablename"), requestProperties.getValue("tablename")), true, false);
         // In both direct-lookup branches a JSON table can switch jsonNavigation on, but a
         // non-JSON table leaves the configured value as it is.
         if (supportsExpand && StringUtils.isEqual(resolveFormat(tableData, connection), "JSON"))
            jsonNavigation = true;
      } else {
         tableData = getTableRequest(connection, context, requestProperties, "", StringUtils.coalesce(context.getParameter("tablename"), requestProperties.getValue("tablename")), true);
         if (supportsExpand && StringUtils.isEqual(resolveFormat(tableData, connection), "JSON"))
            jsonNavigation = true;
      }

      ResponseReader response = new ResponseReader();
      boolean isEntityRequest = false;

      // A non-empty HTTPTestFile asks for feed URL columns to be sorted.
      if (!StringUtils.isEmpty(connection.getProperty("HTTPTestFile")))
         requestProperties.setValue("sortFeedURLColumns", "true");

      // Tables of kind navigation_set or navigation_single mark an entity request, which later
      // blocks the named-entity and named-set paths so only the all-entities path or the
      // navigation views can add columns.
      if ((tableData != null && StringUtils.isEqual(tableData.getAttribute("other:TableKind"), "navigation_set")) ||
              (tableData != null && StringUtils.isEqual(tableData.getAttribute("other:TableKind"), "navigation_single"))) {
         isEntityRequest = true;
         String tableHref = tableData.getAttribute("other:TableHref");
         String parts = tableHref.substring(0, tableHref.lastIndexOf('/'));
         parts.substring(parts.lastIndexOf('/') + 1);
         context.execute(response, requestProperties);
      } else {
         // The entity set is sent only when it differs from the table name, for example table
         // "Orders_Customer" with entity set "Orders".
         if (tableName != null && !tableName.equals(entitySetName)) {
            requestProperties.setValue("entityset", entitySetName);
         }
         context.execute(response, requestProperties);
      }

      // The size options are read after the request runs and before any column is built, since
      // columnSizeFor reads them through the fields.
      columnSize = connection.getProperty("ColumnSize");
      defaultColumnSize = connection.getProperty("DefaultColumnSize");

      // Href mapping is only needed when a specific table was requested.
      if (!StringUtils.isEmpty(tableName))
         mapTableHrefs();

      try {
         // Catalog and schema come from this handler's context parameters, with the schema falling
         // back to getSchemaValue; a failure leaves the real-name map as filled so far.
         TableDescriptor[] realNameCollection = connection.getTables(this.context.getParameter("catalogname"), StringUtils.coalesce(this.context.getParameter("schemaname"), getSchemaValue(connection, requestProperties)), null);
         for (TableDescriptor realTable : realNameCollection) {
            // A table is recorded only when its real name exists and differs from its exposed
            // name, e.g. real "Customer" exposed as "Customers".
            if (!StringUtils.isEmpty(realTable.getAttribute("other:TableRealName")) && !StringUtils.isEqual(realTable.getAttribute("other:TableRealName"), realTable.getName())) {
               realTableNames.put(realTable.getAttribute("other:TableRealName"), realTable.getName());
            }
         }
      } catch (Exception e) {
      }

      Metadata metadata = response.getMetadata();
      // Both names empty means every entity set; an entity name with a navigation name loads one
      // entity type under the navigation name as its set alias; a navigation name alone loads the
      // entity set with that name.
      if (StringUtils.isEmpty(entityName) && StringUtils.isEmpty(navigationName)) {
         addColumnsForEntities(metadata, context);
      } else if (!isEntityRequest && !StringUtils.isEmpty(entityName) && !StringUtils.isEmpty(navigationName)) {
         addColumnsForNamedEntity(metadata, context, entityName, navigationName, null);
      } else if (!isEntityRequest && !StringUtils.isEmpty(navigationName)) {
         addColumnsForSetName(metadata, context, navigationName);
      }

      // Navigation views are added after the main table columns, so their rows follow them in the
      // schema table.
      if (navigationAsViews) {
         addNavigationColumns(metadata, context);
      }

      // The detected version is stored only when no earlier call has set it.
      if (StringUtils.isEmpty(connection.getProperty("_DetectedODataVersion"))) {
         connection.setProperty("_DetectedODataVersion", "" + metadata.version);
      }
   }

   /**
    * Adds one column per parameter of each procedure that returns a collection and takes no
    * complex-type input, using the procedure name as the table name.
    */
   private void addProcedureColumns() {

      try {
         ProcedureDescriptor[] procedures = connection.getProcedures(connection.getCatalog(), getSchemaValue(connection, requestProperties), null);
         for (ProcedureDescriptor procedure : procedures) {
            // The ternary binds after the OR, so valid is true only when returnscollection is true
            // and containsComplexTypeInput is false; for example returnscollection true with
            // complex input true gives false.
            boolean valid = !StringUtils.toBoolean(procedure.getAttribute("other:returnscollection"), false) ||
                    StringUtils.toBoolean(procedure.getAttribute("other:containsComplexTypeInput"), false) ? false : true;
            if (valid) {
               ProcedureParameter[] arguments = ConnectionUtils.getProcedureParameters(connection, procedure.getName());
               for(ProcedureParameter arg : arguments) {
                  EntityObject col = new EntityObject();
                  col.columnName = arg.getName();
                  col.tableName = procedure.getName();
                  col.description = arg.getDescription();
                  col.dataType = arg.getDataType();
                  if (!StringUtils.isEmpty(arg.getAttribute("other:odataparamtype")))
                     col.internalDataType = arg.getAttribute("other:odataparamtype");
                  // Only VARCHAR parameters get a size; others keep the EntityObject default.
                  if (arg.getDataType() == java.sql.Types.VARCHAR)
                     col.columnSize = arg.getSize() + "";
                  // A missing NumericScale gives -1, and precision takes the parameter size only
                  // when a scale exists, so a parameter with scale 2 and size 10 gets precision 10
                  // while one without scale gets -1.
                  col.scale = StringUtils.toInt(arg.getProperty("NumericScale"), -1);
                  col.precision = col.scale > -1 ? arg.getSize() : -1;
                  col.nullable = arg.isNullable();
                  col.required = arg.isRequired();
                  col.attributes = new Hashtable<>();
                  for (String key : arg.getAttributeNames()) {
                     col.attributes.put(key, arg.getAttribute(key));
                  }

                  // Input parameters are filterable and marked to reflect their value, so slot 27
                  // is set for them in addColumn.
                  if (arg.getParameterKind() == java.sql.DatabaseMetaData.procedureColumnIn) {
                     col.supportsFilter = true;
                     col.reflectValue = true;
                  }
                  addColumn(col);
               }
            }
         }
      } catch (Exception e) {
         // Rows already committed for earlier parameters stay in the schema table; the failure is
         // only logged when a logger exists.
         if (connection.getLogger() != null)
           connection.getLogger().log(3, "", StringUtils.describe(e));
      }
   }

   /**
    * Map the last path segment of each table href to the table name.
    */
   private void mapTableHrefs() throws ODataException {
      // Any lookup failure is rethrown as a ValidationException, stopping loadColumns.
      try {
         TableDescriptor[] tables = connection.getTables(connection.getCatalog(), getSchemaValue(connection, requestProperties), null);
         for (TableDescriptor table : tables) {
            String href = table.getAttribute("other:TableHref");
            if (!StringUtils.isEmpty(href)) {
               // One trailing slash is dropped first, then only the last segment is kept:
               // "svc/Customers/" becomes "svc/Customers" and then "Customers", while "Customers"
               // stays as it is.
               if (href.lastIndexOf('/') == href.length() - 1)
                  href = href.substring(0, href.length() - 1);
               if (href.lastIndexOf('/') > -1 && href.lastIndexOf('/') != href.length() - 1)
                  href = href.substring(href.lastIndexOf('/') + 1);
               tableNamesByHref.put(href, table.getName());
            }
         }
      } catch (Exception e) {
         throw new ValidationException(e);
      }
   }

   /**
    * Add All Entity Sets
    */
   protected void addColumnsForEntities(Metadata metadata, RequestContext context) throws ODataException {
      if (metadata == null)
         return;

      // Per entity set the column order is Id, Etag and ParentReference when enabled, then the
      // type's own columns including base types, then derived-type columns; entity sets whose type
      // was not resolved are skipped.
      for (Schema schema : metadata.schemas) {
         for (EntitySet entitySet : schema.entitySets) {
            if (entitySet.entityType != null) {
               if (useIdUrl)
                  addIdColumn(entitySet.entityType.fullName, entitySet.name, entitySet.entityType.namespace);
               if (useEtags)
                  addEtagColumn(entitySet.entityType.fullName, entitySet.name, entitySet.entityType.namespace);
               if (includeReferenceColumn)
                  addParentReferenceColumn(entitySet.entityType.fullName, entitySet.name, entitySet.entityType.namespace);
               addEntityColumns(metadata, context, entitySet.name, entitySet.entityType, schema, entitySet, entitySet.entityType.fullName);
               // inNavigation is raised only around the derived-type walk so those columns come
               // out read-only and without pseudo columns.
               inNavigation = true;
               addDerivedColumns(metadata, context, entitySet.name, entitySet.entityType, schema, entitySet, entitySet.entityType.fullName);
               inNavigation = false;
               // Clearing here lets the next entity set reuse the same column names.
               usedColumnNames.clear();
            }
         }
      }
   }

   /**
    * Add only one entity
    */
   private void addColumnsForNamedEntity(Metadata metadata, RequestContext context, String entityName, String entitySetAlias, EntitySet entitySet) throws ODataException {
      // The named type is looked up in each schema and only the first schema holding it is used;
      // no ParentReference column is added on this path and entitySet is passed along as given.
      if (metadata == null)
         return;

      for (Schema schema : metadata.schemas) {
         EntityType e = null;

         buffer.setLength(0);
         // Tries the bare name first, then the namespace-qualified one, so "Customer" in namespace
         // "NS" also matches a key "NS.Customer".
         buffer.append(schema.namespace).append(".").append(entityName);
         String qualifiedName = buffer.toString();
         if (schema.entityTypes.containsKey(entityName)) {
            e = schema.entityTypes.get(entityName);
         } else if (schema.entityTypes.containsKey(qualifiedName)) {
            e = schema.entityTypes.get(qualifiedName);
         }
         if (e == null)
            continue;

         if (useIdUrl)
            addIdColumn(entityName, entitySetAlias, e.namespace);
         if (useEtags)
            addEtagColumn(entityName, entitySetAlias, e.namespace);
         addEntityColumns(metadata, context, entitySetAlias, e, schema, entitySet, e.fullName);
         inNavigation = true;
         addDerivedColumns(metadata, context, entitySetAlias, e, schema, entitySet, e.fullName);
         inNavigation = false;
         usedColumnNames.clear();
         break;
      }
   }


   /**
    * Add the entity set with the given name
    */
   private void addColumnsForSetName(Metadata metadata, RequestContext context, String entityName) throws ODataException {
      // Finds the first schema with an entity set of this name and builds that set's columns,
      // using the set's declared type name rather than the type's full name.
      if (metadata == null)
         return;

      for (Schema schema : metadata.schemas) {
         EntitySet entitySet = null;
         for (EntitySet set : schema.entitySets) {
            if (StringUtils.isEqual(set.name, entityName)) {
               entitySet = set;
               break;
            }
         }
         if (entitySet != null) {
            if (useIdUrl)
               addIdColumn(entitySet.entityTypeName, entityName, entitySet.entityType.namespace);
            if (useEtags)
               addEtagColumn(entitySet.entityTypeName, entityName, entitySet.entityType.namespace);
            addEntityColumns(metadata, context, entityName, entitySet.entityType, schema, entitySet, entitySet.entityTypeName);
            inNavigation = true;
            addDerivedColumns(metadata, context, entityName, entitySet.entityType, schema, entitySet, entitySet.entityTypeName);
            inNavigation = false;
            usedColumnNames.clear();
            break;
         }
      }

   }

   /**
    * Add the columns of an entity type, including those of its base types
    */
   protected void addEntityColumns(Metadata metadata, RequestContext context, String entityName, EntityType e, Schema schema, EntitySet entitySet, String odataEntityName) throws ODataException {
      // Recursing before adding this type's own columns puts base-type columns first, e.g.
      // Person's columns before those of an Employee derived from it.
      if (e.baseType != null) {
         addEntityColumns(metadata, context, entityName, e.baseType, schema, entitySet, odataEntityName);
      }
      addTypeColumns(metadata, entityName, e, schema, entitySet, odataEntityName);
   }

   /**
    * Add for derived types
    */
   protected void addDerivedColumns(Metadata metadata, RequestContext context, String entityName, EntityType e, Schema schema, EntitySet entitySet, String odataEntityName) throws ODataException {
      // Walks derived types depth-first, each child's columns followed by its own children's, and
      // does nothing unless derived columns are enabled.
      if (!includeDerivedColumns)
         return;
      if (e.derivedTypes != null) {
         for (EntityType child : e.derivedTypes) {
            addTypeColumns(metadata, entityName, child, schema, entitySet, odataEntityName);
            addDerivedColumns(metadata, context, entityName, child, schema, entitySet, odataEntityName);
         }
      }
   }

   /**
    * Add specific type columns.
    */
   protected void addTypeColumns(Metadata metadata, String entityName, EntityType e, Schema schema, EntitySet entitySet, String odataEntityName) throws ODataException {
      // Columns are gathered locally first so addSorted can move key columns ahead of non-key ones
      // before any row is committed; the order is properties, navigation key columns, then linked
      // columns.
      List<EntityObject> subColumns = new ArrayList<>();
      for (int x = 0; x < e.properties.size(); x++) {
         Property p = e.properties.get(x);
         // A fresh uniqueNames table per top-level property means the complex-type recursion guard
         // only spans the walk below that one property.
         addPropertyColumns(subColumns, metadata, entityName, e, p, "", "", true, mapName(encodeName(entityName)), new Hashtable<String, Boolean>(), odataEntityName);
      }

      if (jsonNavigation) {
         addLinkColumns(subColumns, metadata, entityName, e, schema, odataEntityName);
      }
      if (includeLinkedColumns) {
         for (int x = 0; x < e.navigationProperties.size(); x++) {
            NavigationProperty navProp = e.navigationProperties.get(x);
            addLinkedColumn(subColumns, metadata, navProp, entityName, e, entitySet);
         }
      }

      for (EntityObject column : subColumns) {
         addColumn(column);
      }

      // Pseudo columns are added only for the main type, not while derived-type columns are being
      // built.
      if (!inNavigation) {
         addPseudoColumns(stripPrefix(odataEntityName), schema.namespace, entityName);
      }
   }

   /**
    * Add a view definition for each navigation property
    */
   protected void addNavigationColumns(Metadata metadata, RequestContext context) throws ODataException {
      // The schema value is captured once here, and addColumn then uses it for these views and any
      // rows written after them.
      schemaName = getSchemaValue(connection, requestProperties);
      for (Schema schema : metadata.schemas) {
         for (EntitySet entitySet : schema.entitySets) {
            for (int x = 0; x < entitySet.entityType.navigationProperties.size(); x++) {
               NavigationProperty nav = entitySet.entityType.navigationProperties.get(x);
               buffer.setLength(0);
               // The view name is the mapped entity set name, an underscore and the navigation
               // property name, e.g. "Orders" and "Customer" give "Orders_Customer", then
               // optionally simplified and encoded.
               String entityName = mapName(entitySet.name);
               buffer.append(entityName).append("_").append(nav.name);
               String name = toText(buffer);
               name = encodeName(useSimpleNames ? StringUtils.simplifyName(name) : name);
               List<EntityObject> navigationColumns = new ArrayList<>();
               // A navigation property without its own namespace is resolved in the namespace of
               // the entity set's type; if no type is found the view is skipped.
               EntityType e = findEntityType(metadata, nav, StringUtils.isEmpty(nav.typeNamespace) ? entitySet.entityType.namespace : nav.typeNamespace);
               if (e == null)
                  continue;

               // Columns of the target type's base types come first, then the target's own
               // properties, all under the view name.
               addBaseTypeColumns(navigationColumns, metadata, entitySet.name, e, null, "", "", true, name, new Hashtable<String, Boolean>(), e.fullName);
               for (int y = 0; y < e.properties.size(); y++) {
                  Property p = e.properties.get(y);
                  addPropertyColumns(navigationColumns, metadata, entitySet.name, e, p, "", "", true, name, new Hashtable<String, Boolean>(), e.fullName);
               }

               // Views over contained entity sets get no parent columns; others receive the
               // parent's key columns, and non-key ones when expand and parent columns are
               // enabled.
               if (!entitySet.isContained)
                  addInheritedColumns(metadata, entitySet.name, e, name, navigationColumns, entitySet.entityType);

               for (EntityObject column : navigationColumns) {
                  addColumn(column);
               }
               // Each view is its own table, so the used names are reset after it is written.
               usedColumnNames.clear();
            }
         }
      }
   }

   /**
    * Add the columns of the parent entity type, and of its base types, to a navigation view
    */
   protected void addInheritedColumns(Metadata metadata, String navigationEntityName, EntityType navigationEntityType, String name, List<EntityObject> columns, EntityType e) throws ODataException {
      // Walks the parent type e from its base-most type down, while naming and typing the columns
      // after the navigation target.
      if (e.baseType != null)
         addInheritedColumns(metadata, navigationEntityName, navigationEntityType, name, columns, e.baseType);

      for (int x = 0; x < e.properties.size(); x++) {
         Property property = e.properties.get(x);
         EntityObject enty = newPropertyColumn(metadata, navigationEntityName, navigationEntityType, property, "", "", name, navigationEntityType.fullName);
         // Parent key columns are named "<set>_<property>", e.g. "Orders_OrderID", reference
         // "[Orders].[OrderID]" and carry parentEntitySet, which makes addSorted place them ahead
         // of the view's own keys.
         if (enty.internalKey) {
            enty.isKey = true;
            enty.parentEntitySet = navigationEntityName;
            buffer.setLength(0);
            buffer.append(navigationEntityName).append("_").append(enty.internalColumnName);
            enty.columnName = uniqueName(toText(buffer));
            buffer.setLength(0);
            buffer.append("[").append(navigationEntityName).append("].[").append(enty.internalColumnName).append("]");
            enty.references = toText(buffer);
            copyAttributes(enty, property.attributes);
            addSorted(enty, columns);
         } else if (supportsExpand && includeNavigationParents) {
            enty.isKey = false;
            enty.parentEntitySet = navigationEntityName;
            buffer.setLength(0);
            buffer.append(navigationEntityName).append("_").append(enty.internalColumnName);
            enty.columnName = uniqueName(toText(buffer));
            copyAttributes(enty, property.attributes);
            addSorted(enty, columns);
         }
      }
   }

   /**
    * The target's attribute map is created only when the source has at least one key, so a column
    * with no attributes keeps null; existing keys are overwritten.
    */
   private void copyAttributes(EntityObject enty, Hashtable<String, String> attributes) {
      for (Enumeration<String> keys = attributes.keys(); keys.hasMoreElements(); ) {
         if (enty.attributes == null)
            enty.attributes = new Hashtable<>();
         String key = keys.nextElement();
         enty.attributes.put(key, attributes.get(key));
      }
   }

   /**
    * Add the key columns of the target entity type of each navigation property that is not a collection.
    */
   protected void addLinkColumns(List<EntityObject> columns, Metadata metadata, String entityName, EntityType e, Schema schema, String odataEntityName) throws ODataException {
      // Scratch builder handed to addNavigationFields, which reuses it for each reference it
      // writes.
      StringBuilder colList = new StringBuilder();

      for (int x = 0; x < e.navigationProperties.size(); x++) {
         NavigationProperty property = e.navigationProperties.get(x);
         EntityType childEntityType = null;
         // Collection-valued navigation properties get no key columns here.
         if (!property.collection) {
            if (childEntityType == null) {
               //first search by namespace, then by simple.
               if (!StringUtils.isEmpty(property.typeNamespace))
                  childEntityType = lookupEntry(metadata.schemas, property.typeNamespace + "." + property.type);
               if (childEntityType == null)
                  childEntityType = lookupEntry(metadata.schemas, property.type);
            }

            if (childEntityType != null)
               addNavigationFields(columns, childEntityType, property, findEntitySet(metadata, property, e.namespace), colList, entityName);
         }
      }
   }

   /**
    * Add the key columns of a navigation target entity type as navigation columns.
    */
   protected void addNavigationFields(List<EntityObject> columns, EntityType navEntity, NavigationProperty nav, EntitySet navEntitySet, StringBuilder fullReference, String entityName) {
      //base type columns first
      if (navEntity.baseType != null) {
         // Base-type keys are added before the type's own keys, matching the key order of the
         // target type.
         addNavigationFields(columns, navEntity.baseType, nav, navEntitySet, fullReference, entityName);
      }

      //add columns now
      for (int c = 0; navEntity != null && c < navEntity.properties.size(); c++) {
         Property p = navEntity.properties.get(c);
         // Only key properties of the target become columns; non-key properties are skipped.
         if (!p.key)
            continue;

         //construct our context fields.
         EntityObject column = new EntityObject();
         column.internalColumnName = p.name;
         // Named "<navigation>_<key>", e.g. "Customer_ID"; the name does not go through
         // uniqueName, so it neither checks nor reserves an entry in usedColumnNames.
         column.columnName = nav.name + "_" + p.name;
         column.tableName = mapName(encodeName(entityName));
         column.isKey = false;
         column.internalKey = false;
         column.nullable = true;
         column.entitySetName = entityName;
         column.isCollection = false;
         column.readOnly = true;
         column.internalDataType = p.type;
         column.dataType = EdmTypes.toSqlType(p.type, enableUuidType);

         // Without a resolved target entity set the column has no reference and no navigation
         // entity set.
         if (navEntitySet != null) {
            fullReference.setLength(0);
            fullReference.append("[").append(navEntitySet.name).append("].[").append(p.name).append("]");
            column.references = toText(fullReference);
         }

         column.description = null;
         column.columnSize = columnSizeFor(column.internalDataType, columnSize, defaultColumnSize, p.maxLength);
         column.required = false;
         column.scale = p.scale;
         column.precision = p.precision;
         column.entityName = stripPrefix(navEntity.fullName);
         column.schemaNamespace = navEntity.namespace;
         column.facet = p.facet;
         column.navProperty = nav.name;
         column.isNavigation = true;
         if (navEntitySet != null)
            column.navigationEntitySet = navEntitySet.name;
         // Copies the entity set name, so slot 21 and slot 22 are written only when the target set
         // was found.
         column.navigationRefTable = column.navigationEntitySet;
         column.navIsCollection = "false";
         column.supportsSelect = true;
         column.supportsOrderBy = true;
         // Unlike linked columns, these key columns can be selected, sorted and filtered.
         column.supportsFilter = true;

         columns.add(column);
      }
   }

   /**
    * Add the columns of the base type of an entity type.
    */
   protected void addBaseTypeColumns(List<EntityObject> columns, Metadata metadata,
                                     String entityName, EntityType e, Property p,
                                     String property,
                                     String propertyNameFullyQualifiedPrefix,
                                     boolean recursive,
                                     String navigationName,
                                     Hashtable<String, Boolean> uniqueNames, String odataEntityName) throws ODataException {

      // The identity check skips a type that names itself as its base; the walk goes to the
      // base-most type first and emits only the base types' properties, leaving e's own properties
      // to the caller.
      if (e.baseType != null && e != e.baseType) {
         addBaseTypeColumns(columns, metadata, entityName, e.baseType, null, "", "", recursive, navigationName, uniqueNames, odataEntityName);
         for (Property baseProperty : e.baseType.properties) {
            addPropertyColumns(columns, metadata, entityName, e.baseType, baseProperty, "", "", recursive, navigationName, uniqueNames, odataEntityName);
         }
      }
   }

   /**
    * Add a property column, or the columns of its complex type.
    *
    * @param navigationName              Table name of the columns
    */
   public void addPropertyColumns(List<EntityObject> columns, Metadata metadata, String entityName, EntityType e, Property property, String namePrefix, String typePrefix, boolean recursive, String navigationName, Hashtable<String, Boolean> uniqueNames, String odataEntityName) throws ODataException {
      // Non-collection, non-enum complex properties are flattened into their child properties;
      // enums, collections and simple types fall to the else branch and produce one column.
      if (property.complexType != null && !property.collection && !(property.complexType instanceof EnumType)) {
         buffer.setLength(0);
         buffer.append(property.complexType.namespace).append(".").append(property.complexType.name);
         String itemName = toText(buffer);
         // A complex type already expanded in this walk, or any complex type when recursive is
         // false, yields no columns, which stops recursive complex types from looping.
         if (recursive && !uniqueNames.containsKey(itemName)) {
            uniqueNames.put(itemName, true);
            if (property.complexType.properties.size() > 0) {
               for (Property child : property.complexType.properties) {
                  buffer.setLength(0);
                  // Children get a dotted name prefix and a piped type prefix, so City inside
                  // Address of type NS.AddressType gets "Address." and "NS.AddressType|".
                  buffer.append(namePrefix).append(property.name).append(".");
                  String linked = toText(buffer);
                  buffer.setLength(0);
                  buffer.append(typePrefix).append(property.type).append("|");
                  addPropertyColumns(columns, metadata, entityName, e, child, linked, toText(buffer), recursive, navigationName, uniqueNames, odataEntityName);
               }
            } else if (property.complexType.isCollection) {
               buffer.setLength(0);
               buffer.append(namePrefix).append(property.name);
               String childNamePrefix = toText(buffer);
               buffer.setLength(0);
               buffer.append(typePrefix).append(property.type).append("|");
               String childTypePrefix = toText(buffer);

               Property tempProperty = new Property();
               tempProperty.collection = true;
               addPropertyColumns(columns, metadata, entityName, e, tempProperty, childNamePrefix, childTypePrefix, recursive, navigationName, uniqueNames, odataEntityName);
            }
         }
      } else {
         //create our new entry
         EntityObject enty = newPropertyColumn(metadata, entityName, e, property, namePrefix, typePrefix, navigationName, odataEntityName);

         // Attributes are copied before sorting so the inserted column is complete.
         copyAttributes(enty, property.attributes);

         addSorted(enty, columns);
      }
   }

   /**
    * Inserts a key column before the first non-key column, or before the first key column without
    * a parent set when the new one has a parent set; non-key columns are appended. For [K1, N1]
    * adding key K2 gives [K1, K2, N1].
    */
   private void addSorted(EntityObject enty, List<EntityObject> columns) {
      if (enty.isKey && columns.size() > 0) {
         int currentSize = columns.size();
         for (int idx = 0; idx < columns.size(); idx++) {
            EntityObject curr = columns.get(idx);
            if (!curr.isKey) {
               columns.add(idx, enty);
               break;
            } else if (!StringUtils.isEmpty(enty.parentEntitySet) && StringUtils.isEmpty(curr.parentEntitySet)) {
               columns.add(idx, enty);
               break;
            }
         }
         // If no insert point was found, for example every existing column is a key, the size is
         // unchanged and the key is appended.
         if (currentSize == columns.size()) {
            columns.add(enty);
         }
      } else {
         columns.add(enty);
      }
   }

   /**
    * All built names pass through digester.asString rather than StringBuilder.toString.
    */
   private String toText(StringBuilder value) {
      return digester.asString(value);
   }

   /**
    * Create the column entry for an entity property.
    *
    * @param navigationName              Table name of the column
    */
   protected EntityObject newPropertyColumn(Metadata metadata, String entityName, EntityType e, Property property, String namePrefix, String typePrefix, String navigationName, String odataEntityName) throws ODataException {
      // Builds the column for one simple, enum or collection property; the caller decides which
      // list it joins.
      EntityObject enty = new EntityObject();
      buffer.setLength(0);
      // The internal name keeps the dotted prefix while the column name turns dots into
      // underscores before encodeName: prefix "Address." with property "City" gives internal
      // "Address.City" and column "Address_City" before uniqueness is applied.
      buffer.append(namePrefix).append(property.name);
      enty.internalColumnName = toText(buffer);
      buffer.setLength(0);
      buffer.append(encodeName(namePrefix.indexOf('.') > -1 ? namePrefix.replace(".", "_") : namePrefix)).append(property.name);
      enty.columnName = uniqueName(toText(buffer));
      enty.tableName = navigationName;
      // With Id columns on, the entity's own keys are no longer reported as keys, since the Id
      // column is; internalKey still records the OData key.
      enty.isKey = !useIdUrl && property.key;
      enty.internalKey = property.key;
      enty.nullable = property.nullable;
      enty.entitySetName = entityName;
      enty.isCollection = property.collection;

      if (property.complexType != null && (property.complexType instanceof EnumType)) {
         buffer.setLength(0);
         // An enum whose type has no "Edm." part gets ".Edm.String" appended, so "NS.Color"
         // becomes "NS.Color.Edm.String" and columnSizeFor treats it as a string.
         buffer.append(typePrefix).append(property.type).append(property.type.indexOf("Edm.") == -1 ? ".Edm.String" : "");
         enty.internalDataType = toText(buffer);
      } else {
         buffer.setLength(0);
         buffer.append(typePrefix).append(property.type);
         enty.internalDataType = toText(buffer);
      }

      enty.dataType = EdmTypes.toSqlType(property.type, enableUuidType);
      enty.isNavigation = false;
      enty.description = null;
      enty.columnSize = columnSizeFor(enty.internalDataType, columnSize, defaultColumnSize, property.maxLength);
      enty.required = property.required;
      enty.scale = property.scale;
      enty.precision = property.precision;
      // The entity name prefers the OData entity name passed in and drops its leading namespace
      // segment.
      enty.entityName = !StringUtils.isEmpty(odataEntityName) ? stripPrefix(odataEntityName) : stripPrefix(e.fullName);
      enty.schemaNamespace = e.namespace;
      enty.facet = property.facet;

      if (property.complexType != null && (property.complexType instanceof EnumType))
        enty.isEnumeration = true;

      // Only top-level properties are checked against referential constraints; flattened complex
      // children never get references.
      if (StringUtils.isEmpty(namePrefix)) {
         buffer.setLength(0);
         buffer.append(enty.internalColumnName).append(".").append(enty.columnName);
         String linkKey = toText(buffer);
         // Principal-side constraints are keyed by "<internal>.<column>", e.g.
         // "CustomerID.CustomerID".
         Vector<ReferentialConstraint> constraints = e.constraintsByProperty.get(linkKey);
         for (int idx = 0; constraints != null && idx < constraints.size(); idx++) {
            ReferentialConstraint constraint = constraints.get(idx);
            NavigationProperty navEntity = constraint.navigationProperty;
            if (!StringUtils.isEmpty(constraint.principalRole)) {
               ConstraintEnd end = constraint.association;
               String linkEntitySetName = null;
               String linkName = null;
               // The entity set of the constraint end whose role matches the constraint's role is
               // taken as the linked set; the first schema holding that set supplies its name.
               for (ConstraintProperty prop : end.properties) {
                  if (prop.roleName.equals(constraint.roleName)) {
                     linkName = prop.entitySetName;
                     break;
                  }
               }
               for (int ix = 0; ix < metadata.schemas.size() && linkName != null; ix++) {
                  if (metadata.schemas.get(ix).entitySets.containsKey(linkName)) {
                     linkEntitySetName = metadata.schemas.get(ix).entitySets.get(linkName).name;
                     break;
                  }
               }
               // A link back to the column's own entity set is ignored.
               if (linkEntitySetName != null && !linkEntitySetName.equals(enty.entitySetName)) {
                  buffer.setLength(0);
                  buffer.append("[").append(linkEntitySetName).append("].[").append(constraint.referencedProperty).append("]");
                  enty.references = toText(buffer);
                  // A second constraint on the same column appends comma-separated values instead
                  // of replacing them, e.g. navProperty "Customer,Account" and navIsCollection
                  // "false,true".
                  if (enty.navProperty.length() > 0) {
                     buffer.setLength(0);
                     buffer.append(enty.navProperty).append(",").append(navEntity.name);
                     enty.navProperty = toText(buffer);
                     buffer.setLength(0);
                     buffer.append(enty.navigationEntitySet).append(",").append(linkEntitySetName);
                     enty.navigationEntitySet = toText(buffer);
                     buffer.setLength(0);
                     buffer.append(enty.navIsCollection).append(",").append(navEntity.collection);
                     enty.navIsCollection = toText(buffer);
                     continue;
                  }
                  enty.navProperty = navEntity.name;
                  enty.navigationEntitySet = linkEntitySetName;
                  enty.navIsCollection = navEntity.collection ? "true" : "false";
               }
            }
         }

         // Dependent-side constraints are keyed by the bare internal name and point at the
         // principal property of the navigation target's entity set.
         Vector<ReferentialConstraint> linkData = e.constraintsByProperty.get(enty.internalColumnName);
         for (int idx = 0; linkData != null && idx < linkData.size(); idx++) {
            ReferentialConstraint constraint = linkData.get(idx);
            if (!StringUtils.isEmpty(constraint.dependentRole)) {
               NavigationProperty navEntity = constraint.navigationProperty;
               EntitySet entitySet = findEntitySet(metadata, navEntity, e.namespace);
               if (entitySet != null) {
                  buffer.setLength(0);
                  buffer.append("[").append(entitySet.name).append("].[").append(constraint.principalProperty).append("]");
                  enty.references = toText(buffer);
                  if (enty.navProperty.length() > 0) {
                     buffer.setLength(0);
                     buffer.append(enty.navProperty).append(",").append(navEntity.name);
                     enty.navProperty = toText(buffer);
                     buffer.setLength(0);
                     buffer.append(enty.navigationEntitySet).append(",").append(entitySet.name);
                    enty.navigationEntitySet = toText(buffer);
                    buffer.setLength(0);
                    buffer.append(enty.navIsCollection).append(",").append(navEntity.collection);
                    enty.navIsCollection = toText(buffer);
                  } else {
                     enty.navProperty = navEntity.name;
                     enty.navigationEntitySet = entitySet.name;
                     enty.navIsCollection = navEntity.collection ? "true" : "false";
                  }
               }
            }
         }
      }

      // Derived-type columns are read-only and cannot be selected, sorted or filtered.
      if (inNavigation) {
         enty.readOnly = true;
         if (enty.attributes == null)
            enty.attributes = new Hashtable<>();
         enty.supportsSelect = false;
         enty.supportsOrderBy = false;
         enty.supportsFilter = false;
      }
      return enty;
   }

   /**
    * Add a linked column that describes a navigation property.
    */
   public void addLinkedColumn(List<EntityObject> columns, Metadata metadata, NavigationProperty property, String entityName, EntityType e, EntitySet entitySet) {

      // Describes a navigation property as a string column of fixed size 5000 that cannot be
      // selected, sorted or filtered.
      EntityObject enty = new EntityObject();
      enty.internalColumnName = property.name;
      enty.tableName = mapName(encodeName(entityName));
      buffer.setLength(0);
      buffer.append(linkedPrefix).append(property.name);
      enty.columnName = uniqueName(encodeName(buffer.toString()));
      enty.isKey = false;
      enty.nullable = property.nullable;
      enty.entitySetName = entityName;
      enty.isNavigation = true;
      enty.navIsCollection = property.collection ? "true" : "false";
      enty.internalDataType = property.type;
      enty.dataType = java.sql.Types.VARCHAR;
      enty.description = null;
      enty.columnSize = "5000";

      boolean hasNavReference = false;
      // Target set resolution: the property's own target set first, then the entity set's
      // navigation binding for the property name, then a type-based search.
      enty.navigationEntitySet = property.targetEntitySet;

      if (StringUtils.isEmpty(enty.navigationEntitySet) && entitySet != null && entitySet.navigationBindings.containsKey(property.name)) {
         enty.navigationEntitySet = entitySet.navigationBindings.get(property.name);
         if (!StringUtils.isEmpty(enty.navigationEntitySet))
            hasNavReference = true;
      }
      enty.entityName = stripPrefix(e.fullName);
      enty.schemaNamespace = e.namespace;
      enty.isCollection = property.collection;
      // The type-based search also runs when a target set came from the property rather than a
      // binding, and its result then replaces that value.
      if (StringUtils.isEmpty(enty.navigationEntitySet) || !hasNavReference) {
        EntitySet targetSet = findEntitySet(metadata, property, enty.schemaNamespace);
        if (targetSet != null) {
          enty.navigationEntitySet = targetSet.name;
          hasNavReference = true;
        }
      }

      // The reference table is only recorded when a binding or the search confirmed the target
      // set.
      if (!StringUtils.isEmpty(enty.navigationEntitySet) && hasNavReference)
        enty.navigationRefTable = enty.navigationEntitySet;
      enty.supportsSelect = false;
      enty.supportsOrderBy = false;
      enty.supportsFilter = false;
      // May add a "[table].[column]" reference when the target set, association and key can all be
      // resolved.
      fillReference(metadata, property, entitySet, enty);

      if (inNavigation) {
         enty.readOnly = true;
      }

      columns.add(enty);
   }

   /**
    * Only looks in the schema whose namespace equals the property's type namespace; the target set
    * must be keyed there as "<namespace>.<type>" and the relationship must be a known association.
    */
   protected void fillReference(Metadata metadata, NavigationProperty property, EntitySet entitySet, EntityObject enty) {
      Schema targetSchema = null;
      for (Schema schema : metadata.schemas) {
         if (StringUtils.isEqual(schema.namespace, property.typeNamespace)) {
            targetSchema = schema;
            break;
         }
      }

      String simpleNavPropName = property.typeNamespace + "." + property.type;

      if (targetSchema == null || !targetSchema.entitySets.containsKey(simpleNavPropName) || !targetSchema.associations.containsKey(property.relationship))
         return;

      EntitySet targetEntitySet = targetSchema.entitySets.get(simpleNavPropName);
      String refColumn = targetSchema.associations.get(property.relationship).constraint.principalProperty;
      // Without a principal property a key is guessed: the target's only key, or the single target
      // key also found among the parent's keys. Target keys [A, B] with parent keys [B, C] give B,
      // while parent keys [A, B] match twice and give none.
      if (StringUtils.isEmpty(refColumn)) {
         Vector<String> keyNames = targetEntitySet.entityType.keys;
         String keyName = null;
         if (keyNames.size() == 1) {
            keyName = keyNames.get(0);
         } else if (entitySet != null && keyNames.size() > 1) {
            Vector<String> parentKeyNames = entitySet.entityType.keys;
            for (int c = 0; c < parentKeyNames.size(); c++) {
              String col = parentKeyNames.get(c);
              if (keyNames.contains(col)) {
                 if (keyName != null) {
                    keyName = null;
                    break;
                 }
                 keyName = col;
              }
            }
         }

         // Any namespace part of the key name is dropped, so "NS.ID" becomes "ID".
         if (!StringUtils.isEmpty(keyName))
           refColumn = keyName.substring(keyName.lastIndexOf(".") + 1);
      }

      if (StringUtils.isEmpty(refColumn))
         return;

      TableDescriptor td = null;
      try {
         String linkedTable = targetEntitySet.name;
         // The table is looked up by its exposed name, trying the set name and then the entity
         // type name in the real-name map.
         if (realTableNames.containsKey(targetEntitySet.name)) {
           linkedTable = realTableNames.get(targetEntitySet.name);
         } else if (realTableNames.containsKey(targetEntitySet.entityTypeName)) {
           linkedTable = realTableNames.get(targetEntitySet.entityTypeName);
         }

         td = ConnectionUtils.getTable(connection, connection.getCatalog(), getSchemaValue(connection, requestProperties), linkedTable, true, false);
      } catch (ODataException e1) {
         // A failed lookup simply leaves the column without a reference.
         td = null;
      }

      if (td != null)
        enty.references = "[" + td.getName() + "].[" + refColumn + "]";
   }

   /**
    * A dotted type "NS.Order" is split into namespace "NS" and name "Order"; a type starting with
    * a dot is not split. Returns null when the type is empty or no schema has a matching set.
    */
   private EntitySet findEntitySet(Metadata metadata, NavigationProperty navProp, String namespace) {
      EntitySet entitySet = null;
      if (entitySet == null && !StringUtils.isEmpty(navProp.type)) {
         String typeName = navProp.type;
         if (navProp.type.indexOf('.') > 0) {
           namespace = typeName.substring(0, typeName.lastIndexOf('.'));
           typeName = typeName.substring(typeName.lastIndexOf('.') + 1);
         }

        for (Schema schema : metadata.schemas) {
          String qualifiedName = null;
          // A schema matching by namespace or alias is searched by bare name, then
          // namespace-qualified, then alias-qualified name; other schemas are searched by
          // "<namespace>.<type>".
          if (schema.namespace.equals(namespace) || schema.alias.equals(namespace)) {
             buffer.setLength(0);
             buffer.append(schema.namespace).append(".").append(typeName);
             if (schema.entitySets.containsKey(typeName))
               entitySet = schema.entitySets.get(typeName);
             else if (schema.entitySets.containsKey(qualifiedName=toText(buffer)))
               entitySet = schema.entitySets.get(qualifiedName);
             else {
               buffer.setLength(0);
               buffer.append(schema.alias).append(".").append(typeName);
               if (schema.entitySets.containsKey(qualifiedName=toText(buffer)))
                 entitySet = schema.entitySets.get(qualifiedName);
             }
          } else {
             buffer.setLength(0);
             buffer.append(namespace).append(".").append(typeName);
             if (schema.entitySets.containsKey(qualifiedName=toText(buffer)))
               entitySet = schema.entitySets.get(qualifiedName);
          }

          // The first schema that yields a set ends the search.
          if (entitySet != null)
            break;
        }
      }

      return entitySet;
    }

  /**
   * Only schemas whose namespace or alias matches are searched; the candidates are the raw type,
   * "<namespace>.<raw type>", "<schema namespace>.<simple name>" and "<alias>.<simple name>", in
   * that order. Returns null when nothing matches.
   */
  private EntityType findEntityType(Metadata metadata, NavigationProperty navProp, String namespace) {
    EntityType entity = null;
    if (!StringUtils.isEmpty(navProp.type)) {
      String simpleName = navProp.type;
      if (navProp.type.indexOf('.') > 0) {
        namespace = simpleName.substring(0, simpleName.lastIndexOf('.'));
        simpleName = simpleName.substring(simpleName.lastIndexOf('.') + 1);
      }

      for (Schema schema : metadata.schemas) {
         String qualifiedName = null;
         if (!schema.namespace.equals(namespace) && !schema.alias.equals(namespace))
           continue;

        buffer.setLength(0);
        buffer.append(namespace).append(".").append(navProp.type);
        String schemaName = toText(buffer);

        // altBuffer is used because buffer still holds nothing that must survive, but both names
        // are needed at once below.
        altBuffer.setLength(0);
        altBuffer.append(schema.namespace).append(".").append(simpleName);
        String aliasName = toText(altBuffer);

        if (schema.entityTypes.containsKey(navProp.type))
          return schema.entityTypes.get(navProp.type);
        else if (schema.entityTypes.containsKey(qualifiedName=schemaName))
          return schema.entityTypes.get(qualifiedName);
        else if (schema.entityTypes.containsKey(qualifiedName=aliasName))
          return schema.entityTypes.get(qualifiedName);
        else {
          buffer.setLength(0);
          buffer.append(schema.alias).append(".").append(simpleName);
          if (schema.entityTypes.containsKey(qualifiedName=toText(buffer)))
            return schema.entityTypes.get(qualifiedName);
        }
      }
    }

    return entity;
  }

   /**
    * Cuts everything through the first dot: "NS.Customer" gives "Customer" and "A.B.C" gives
    * "B.C"; text with no dot, or only a leading dot, is returned unchanged.
    */
   private String stripPrefix(String text) {
      //split on the . of the namespace
      if (text.indexOf('.') > 0) {
         return text.substring(text.indexOf('.') + 1);
      }
      return text;
   }

   /**
    * Add ID column
    */
   private void addIdColumn(String entityTypeName, String entitySetName, String namespace) throws ODataException {
      // The Id column is a non-null, read-only string key with a fixed internal name.
      EntityObject enty = new EntityObject();

      enty.internalColumnName = "CData.Id";
      enty.nullable = false;
      enty.columnName = "Id";
      enty.isKey = true;
      enty.dataType = java.sql.Types.VARCHAR;
      enty.internalDataType = "Edm.String";
      enty.readOnly = true;
      enty.description = description("The Id of the Entity.");
      enty.entityName = stripPrefix(entityTypeName);
      enty.entitySetName = entitySetName;
      enty.tableName = mapName(entitySetName);
      enty.schemaNamespace = namespace;

      // The name is reserved without going through uniqueName, so a later property named "Id"
      // becomes "Id2".
      usedColumnNames.add("id");
      addColumn(enty);
   }

   /**
    * Add Etag column
    */
   private void addEtagColumn(String entityTypeName, String entitySetName, String namespace) throws ODataException {
      EntityObject enty = new EntityObject();

      // Etag is read-only and not sortable; its reserved name makes a property named "Etag" come
      // out as "Etag2".
      enty.internalColumnName = "CData.Etag";
      enty.columnName = "Etag";
      enty.dataType = java.sql.Types.VARCHAR;
      enty.internalDataType = "Edm.String";
      enty.readOnly = true;
      enty.description = description("The Etag of the Entity.");
      enty.supportsOrderBy = false;
      enty.entityName = stripPrefix(entityTypeName);
      enty.entitySetName = entitySetName;
      enty.tableName = mapName(entitySetName);
      enty.schemaNamespace = namespace;

      usedColumnNames.add("etag");
      addColumn(enty);
   }

   /**
    * Add an parent Id Reference column
    */
   protected void addParentReferenceColumn(String entityTypeName, String entitySetName, String namespace) throws ODataException {
      // ParentReference is reserved like Id and Etag and is only added on the all-entities path
      // when includeReferenceColumn is set.
      EntityObject enty = new EntityObject();

      enty.internalColumnName = "CData.ParentReference";
      enty.columnName = "ParentReference";
      enty.dataType = java.sql.Types.VARCHAR;
      enty.internalDataType = "Edm.String";
      enty.readOnly = true;
      enty.description = description("Reference column (Input Only) for bulk inserts.");
      enty.supportsOrderBy = false;
      enty.entityName = stripPrefix(entityTypeName);
      enty.entitySetName = entitySetName;
      enty.tableName = mapName(entitySetName);
      enty.schemaNamespace = namespace;

      usedColumnNames.add("parentreference");
      addColumn(enty);
   }

   /**
    * Size precedence: ColumnSize property, a numeric maxLength, 60 for time types, 36 for Guid,
    * otherwise DefaultColumnSize or empty. The type is tested with endsWith so prefixed types such
    * as "NS.Addr|Edm.Guid" match too.
    */
   private String columnSizeFor(String dataType, String columnSize, String defaultColumnSize, String maxLength) {
      String size = StringUtils.isEmpty(defaultColumnSize) ? "" : defaultColumnSize;
      if (!StringUtils.isEmpty(columnSize))
         size = columnSize;
      else if (!StringUtils.isEmpty(maxLength) && StringUtils.isNumeric(maxLength))
         size = maxLength;
      else if (dataType.endsWith("Edm.Time") || dataType.endsWith("Edm.TimeOfDay"))
         size = "60";
      else if (dataType.endsWith("Edm.Guid"))
         size = "36";

      // Only non-empty string sizes are raised to the minimum: maxLength "10" with
      // MinimumColumnSize 50 becomes "50", while an empty size stays empty.
      if (dataType.endsWith("Edm.String") && !StringUtils.isEmpty(size)) {
         try {
            if (StringUtils.toInt(size, 0) < minColumnSize)
               size = String.valueOf(minColumnSize);
         } catch (Exception e) {
            if (connection.getLogger() != null)
               connection.getLogger().log(3, "", "Could not configure minimum value for column size.");
         }
      }

      return size;
   }

   /**
    * Add the pseudo columns when the pseudocolumns property contains "*".
    */
   protected void addPseudoColumns(String entityName, String namespace, String entitySetName) throws ODataException {
      //now check to see if filter needs to be added
      String pseudoColumns = connection.getProperty("pseudocolumns");
      if (StringUtils.isEmpty(pseudoColumns))
         return;

      // Pseudo columns are only added when the pseudocolumns property contains "*"; each is
      // skipped if its name is already taken, keeps its fixed name and then reserves it.
      if (pseudoColumns.contains("*")) {
         if (!usedColumnNames.contains("filter")) {
            //add filter column.
            EntityObject c = newPseudoColumn("Filter", entityName, namespace);
            c.description = description("An optional custom filter that can be used instead of the one generated from the Query. Only used when selecting data.");
            c.isPseudoColumn = true;
            c.entitySetName = entitySetName;
            c.tableName = mapName(entitySetName);
            addColumn(c);
            usedColumnNames.add(c.columnName.toLowerCase());
         }

         if (!usedColumnNames.contains("directurl")) {
            //direct url
            EntityObject c = newPseudoColumn("DirectURL", entityName, namespace);
            c.description = description("A direct URL to get data from. Overrides all other inputs and gets data from this URL during a SELECT.");
            c.isPseudoColumn = true;
            c.entitySetName = entitySetName;
            c.tableName = mapName(entitySetName);
            addColumn(c);
            usedColumnNames.add(c.columnName.toLowerCase());
         }

         if (!usedColumnNames.contains("httpmethod")) {
            //http method
            EntityObject c = newPseudoColumn("HTTPMethod", entityName, namespace);
            c.description = description("The http method to use when executing this request. It is an override for unique circumstances and should not normally need to be set.");
            c.isPseudoColumn = true;
            c.entitySetName = entitySetName;
            c.tableName = mapName(entitySetName);
            addColumn(c);
            usedColumnNames.add(c.columnName.toLowerCase());
         }

         if (!usedColumnNames.contains("urltype")) {
            //url type
            EntityObject c = newPseudoColumn("URLType", entityName, namespace);
            c.description = description("The type of url being submitted when specifying the directurl. In general this should never be specified.");
            c.isPseudoColumn = true;
            c.entitySetName = entitySetName;
            c.tableName = mapName(entitySetName);
            addColumn(c);
            usedColumnNames.add(c.columnName.toLowerCase());
         }
      }
   }

   /**
    * Take a column name and make sure it is unique. Uniqueness ignores casing.
    */
   protected String uniqueName(String name) {
      // Simplifying happens before the check, so two names that simplify to the same text are
      // treated as one.
      if (useSimpleNames)
         name = StringUtils.simplifyName(name);

      String lowercaseName = name.toLowerCase();
      //unique name
      if (usedColumnNames.contains(lowercaseName)) {
         for (int x = 2; ; x++) {
            if (!usedColumnNames.contains(lowercaseName + x)) {
               name = name + x;
               break;
            }
         }
      }
      usedColumnNames.add(name.toLowerCase());
      return name;
   }

   /**
    * Pseudo columns are read-only strings with an empty size and a fixed internal name built from
    * the column name.
    */
   private EntityObject newPseudoColumn(String name, String entityName, String namespace) {
      EntityObject column = new EntityObject();
      column.internalColumnName = "CData." + name;
      column.columnName = name;
      column.internalDataType = "String";
      column.dataType = java.sql.Types.VARCHAR;
      column.readOnly = true;
      column.entityName = entityName;
      column.schemaNamespace = namespace;
      column.columnSize = "";
      return column;
   }

   /**
    * Entity set names with no href mapping are returned as given.
    */
   private String mapName(String entitySetName) {
      if (tableNamesByHref.containsKey(entitySetName))
         return tableNamesByHref.get(entitySetName);
      return entitySetName;
   }

   /**
    * Add a column based on the object passed in.
    */
   protected void addColumn(EntityObject enty) throws ODataException {
      // Writes one row for the column into the schema table's current row and commits it; capacity
      // 35 covers slots 0 to 34.
      Vector fields = context.getSchemaTable().getCurrentRow();
      if (fields.capacity() < 35)
         fields.ensureCapacity(35);

      // The exposed name replaces a real table name before the table slot is written.
      if (realTableNames.containsKey(enty.tableName))
         enty.tableName = realTableNames.get(enty.tableName);

      // The schema set by addNavigationColumns wins, then getSchemaValue, then the column's own
      // schema name through coalesce.
      String schemaName = !StringUtils.isEmpty(this.schemaName) ? this.schemaName : getSchemaValue(connection, requestProperties);

      setField(0, connection.getCatalog(), fields);
      setField(1, StringUtils.coalesce(schemaName, enty.schemaName), fields);
      setField(2, encodeName(enty.tableName), fields);
      setField(3, encodeName(enty.columnName), fields);
      setField(4, enty.isKey ? "true" : "false", fields);
      // Only a non-nullable column writes slot 5; nullable ones leave it unwritten.
      if (!enty.nullable)
         setField(5, "false", fields);

      String dataTypeAlias = null;
      // Collection columns are always reported as strings, whatever their element type.
      if (!enty.isCollection) {
         dataTypeAlias = getEdmTypeAlias(enty.dataType);
         setField(6, getEdmTypeAlias(enty.dataType), fields);
      } else {
         dataTypeAlias = "string";
         setField(6, "string", fields);
      }

      setField(7, enty.readOnly ? "true" : "false", fields);
      // Size is only reported for string and binary columns.
      if (StringUtils.isEqual(dataTypeAlias, "string") || StringUtils.isEqual(dataTypeAlias, "binary")) {
         setField(8, StringUtils.normalize(enty.columnSize), fields);
      }
      // Scale 0 on a type other than Edm.Decimal or a string writes an empty value, which setField
      // ignores. Otherwise any scale from 0 up is written, and a decimal with scale -1 but a
      // precision gets "0".
      if (enty.scale == 0 && !enty.internalDataType.equals("Edm.Decimal") && !enty.internalDataType.endsWith("Edm.String")) {
         setField(9, "", fields);
      } else if (enty.scale > -1) {
         setField(9, StringUtils.valueOf(enty.scale), fields);
      } else if (enty.internalDataType.equals("Edm.Decimal") && enty.precision > -1) {
         setField(9, "0", fields);
      }
      // A decimal with a scale but no precision gets the type's default precision from typeMapper.
      if (enty.precision > -1) {
         setField(10, StringUtils.valueOf(enty.precision), fields);
      } else if (enty.internalDataType.equals("Edm.Decimal") && enty.precision == -1 && enty.scale > -1) {
         setField(10, typeMapper.getPrecision(enty.dataType) + "", fields);
      }
      if (enty.description == null)
         enty.description = description("This field is dynamic and maps to the OData column with the same name.");

      setField(11, enty.description, fields);
      setField(12, enty.references, fields);
      setField(13, enty.required ? "true" : "false", fields);

      // Entity name and namespace are written only on the first row of each run of rows from the
      // same entity set.
      if (!StringUtils.isEqual(lastEntitySetName, enty.entitySetName)) {
         setField(14, enty.entityName, fields);
         setField(15, enty.schemaNamespace, fields);
         lastEntitySetName = enty.entitySetName;
      }
      setField(16, enty.internalColumnName, fields);
      setField(17, enty.internalDataType, fields);

      if (supportNativeDataType && !StringUtils.isEmpty(enty.internalDataType)) {
         setField(34, enty.internalDataType, fields);
      }

      if (enty.internalKey)
         setField(18, "true", fields);

      if (enty.isNavigation)
         setField(19, "true", fields);

      if (!StringUtils.isEmpty(enty.navigationEntitySet)) {
        setField(20, enty.navigationEntitySet, fields);
      }

      // A known reference table fills slots 21 and 22; a navigation set without one marks slot 22
      // as "NOTEXPOSED".
      if (!StringUtils.isEmpty(enty.navigationRefTable)) {
        setField(21, enty.navigationRefTable, fields);
        setField(22, enty.navigationRefTable, fields);
      } else if (!StringUtils.isEmpty(enty.navigationEntitySet)) {
        setField(22, "NOTEXPOSED", fields);
      }

      // Anything other than exactly "false" is written, including comma lists such as
      // "false,true"; a null value is skipped by setField.
      if (!StringUtils.isEqual(enty.navIsCollection, "false")) {
        setField(23, enty.navIsCollection, fields);
      }

      if (enty.isEnumeration) {
        setField(24, "true", fields);
      }

      if (enty.isCollection) {
        setField(25, "true", fields);
      }

      if (enty.isPseudoColumn) {
        setField(26, "true", fields);
      }

      if (enty.reflectValue) {
        setField(27, "true", fields);
      }

      if (!StringUtils.isEmpty(enty.parentEntitySet)) {
        setField(28, enty.parentEntitySet, fields);
      }

      if (!StringUtils.isEmpty(enty.navProperty)) {
        setField(29, enty.navProperty, fields);
      }

      // Etag columns are marked filterable when etags are on; otherwise only a column that does
      // not support filtering writes "false".
      if (useEtags && StringUtils.isEqual(enty.columnName, "etag")) {
        setField(30, "true", fields);
      } else if (!enty.supportsFilter)
          setField(30, "false", fields);

      if (!enty.supportsOrderBy)
        setField(31, "false", fields);

      if (!enty.supportsSelect)
        setField(32, "false", fields);

      if (enty.requiredInSelect)
        setField(33, "true", fields);

      // Commits the row; values never written above stay as the current row supplied them.
      context.commitRow();
   }

   /**
    * Initialize the index collection so we know where to put things.
    */
   protected void initColumnIndexes() {
      // Keys are lower-cased and each index must match the slot number used in addColumn.
      columnIndexes.put("BaseSchemaName".toLowerCase(), 1);
      columnIndexes.put("BaseCatalogName".toLowerCase(), 0);
      columnIndexes.put("TableName".toLowerCase(), 2);
      columnIndexes.put("ColumnName".toLowerCase(), 3);
      columnIndexes.put("IsKey".toLowerCase(), 4);
      columnIndexes.put("IsNullable".toLowerCase(), 5);
      columnIndexes.put("DataTypeName".toLowerCase(), 6);
      columnIndexes.put("IsReadOnly".toLowerCase(), 7);
      columnIndexes.put("ColumnSize".toLowerCase(), 8);
      columnIndexes.put("NumericScale".toLowerCase(), 9);
      columnIndexes.put("NumericPrecision".toLowerCase(), 10);
      columnIndexes.put("Description".toLowerCase(), 11);
      columnIndexes.put("References".toLowerCase(), 12);
      columnIndexes.put("required".toLowerCase(), 13);
      columnIndexes.put("other:entityname".toLowerCase(), 14);
      columnIndexes.put("other:schemanamespace".toLowerCase(), 15);
      columnIndexes.put("other:internalcolumnname".toLowerCase(), 16);
      columnIndexes.put("other:internaldatatype".toLowerCase(), 17);
      columnIndexes.put("other:internalkey".toLowerCase(), 18);
      columnIndexes.put("other:isnavigation".toLowerCase(), 19);
      columnIndexes.put("other:navigationentityset".toLowerCase(), 20);
      columnIndexes.put("other:navgationreftable".toLowerCase(), 21);
      columnIndexes.put("other:childtable".toLowerCase(), 22);
      columnIndexes.put("other:naviscollection".toLowerCase(), 23);
      columnIndexes.put("other:isenumeration".toLowerCase(), 24);
      columnIndexes.put("other:iscollection".toLowerCase(), 25);
      columnIndexes.put("ispseudocolumn".toLowerCase(), 26);
      columnIndexes.put("other:reflectvalue".toLowerCase(), 27);
      columnIndexes.put("other:parententityset".toLowerCase(), 28);
      columnIndexes.put("other:navproperty".toLowerCase(), 29);
      columnIndexes.put("other:supportsfilter".toLowerCase(), 30);
      columnIndexes.put("other:supportsorderby".toLowerCase(), 31);
      columnIndexes.put("other:supportsselect".toLowerCase(), 32);
      columnIndexes.put("other:requiredinselect".toLowerCase(), 33);
      columnIndexes.put("systemdatatype".toLowerCase(), 34);
   }

   /**
    * Pads the row with nulls up to the index before appending: with size 3 and index 5, slots 3
    * and 4 get null and slot 5 the value. Null or empty values are ignored, so this cannot clear a
    * slot.
    */
   private static void setField(int index, String value, Vector fields) {
      if (StringUtils.isEmpty(value))
         return;

      if (index >= fields.size()) {
         while (fields.size() < index)
            fields.add(null);
         fields.add(value);
      } else {
         fields.setElementAt(value, index);
      }
   }

   /**
    * Returns null while descriptions are hidden, which leaves the description slot unwritten.
    */
   private String description(String descriptionText) {
      return hideDescriptions ? null : descriptionText;
   }
}
