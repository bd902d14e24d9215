/*
 * Answers JDBC metadata calls for a connection whose tables, views, columns and procedures are
 * read from its ConnectionSettings. Catalog and schema filters go through inSchema, name patterns
 * through like, and each catalog listing is built as a list of Object arrays that rows turns into
 * a ResultSet, using a spec string for column names and types. The fixed capability answers report
 * one catalog and one schema, no transactions, forward-only read-only cursors, and no subqueries,
 * unions or outer joins.
 */
package coreapi;

import DaldaBex.ColumnDefinition;
import DaldaBex.ConnectionSettings;
import DaldaBex.ProcedureDescriptor;
import DaldaBex.ProcedureParameter;
import DaldaBex.StringUtils;
import DaldaBex.TableDescriptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

// Capabilities and catalog of the connection; the tables and columns come from ConnectionSettings
public abstract class BaseDatabaseMetaData implements DatabaseMetaData {

    /**
     * Supplies the settings, literals, catalog and schema names, and the class factory that builds
     * each result set.
     */
    protected final BaseConnection connection;

    /**
     * Stores only the connection; each metadata call asks it for settings and literals when that
     * call runs.
     */
    public BaseDatabaseMetaData(BaseConnection connection) {
        this.connection = connection;
    }

    // columns are given as NAME or NAME:TYPE with i = INTEGER, s = SMALLINT, b = BOOLEAN
    protected ResultSet rows(String columns, List<Object[]> rows) throws SQLException {
        String[] names = columns.split(",");
        ColumnDefinition[] defs = new ColumnDefinition[names.length];
        for(int i = 0; i < names.length; i++) {
            String[] nameAndType = names[i].split(":");
            // Examples: "ORDINAL_POSITION:i" gives INTEGER, "KEY_SEQ:s" gives SMALLINT,
            // "TABLE_NAME" gives VARCHAR; any type letter other than i or s becomes BOOLEAN.
            int type = nameAndType.length == 1 ? Types.VARCHAR : nameAndType[1].equals("i") ? Types.INTEGER : nameAndType[1].equals("s") ? Types.SMALLINT : Types.BOOLEAN;
            // VARCHAR columns get a declared size of 255; every other type gets 0.
            defs[i] = new ColumnDefinition(nameAndType[0], type, type == Types.VARCHAR ? 255 : 0);
        }
        // Each row array must hold one value per spec column, in the same order as the spec.
        return connection.getClassFactory().createResultSet(new QueryResults(new ListResult(defs, rows)), connection);
    }

    // a JDBC name pattern: % any text, _ one character, \ escapes; null matches all
    protected static boolean like(String pattern, String name) {
        // Translates the pattern to a regex one character at a time, quoting every literal so
        // regex metacharacters in names match only themselves. Example: "A\_%" becomes a quoted A,
        // a quoted underscore and ".*", matching "A_1" but not "AB1".
        if(null == pattern) return true;
        StringBuilder regex = new StringBuilder();
        for(int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A backslash as the last character has nothing to escape and is matched as a literal
            // backslash.
            if(c == '\\' && i + 1 < pattern.length()) regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if(c == '%') regex.append(".*");
            else if(c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        // Matching ignores case and lets the dot cross line breaks; a null name never matches a
        // non-null pattern.
        return null != name && Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
    }

    /**
     * A null catalog matches any; otherwise it must equal the settings catalog ignoring case, and
     * the schema pattern must match the default schema, so every object lives in that one schema.
     */
    private boolean inSchema(String catalog, String schemaPattern) {
        ConnectionSettings settings = connection.getSettings();
        return (null == catalog || catalog.equalsIgnoreCase(settings.getCatalog())) && like(schemaPattern, settings.getDefaultSchema());
    }

    /**
     * Returns the settings' table names that pass the name pattern, or an empty list when catalog
     * or schema does not match; any failure while reading the settings becomes a SQLException.
     */
    private List<String> tables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        List<String> names = new ArrayList<>();
        try {
            if(inSchema(catalog, schemaPattern)) {
                for(String name : connection.getSettings().getTableNames()) {
                    if(like(tableNamePattern, name)) names.add(name);
                }
            }
        } catch(Exception ex) {
            throw ExceptionUtil.toSQLException(ex);
        }
        return names;
    }

    /**
     * Columns come in the order the settings give them, which getColumns and getPrimaryKeys rely
     * on for positions and key sequence.
     */
    private ColumnDefinition[] columns(String table) throws SQLException {
        try {
            return connection.getSettings().getTableColumns(table);
        } catch(Exception ex) {
            throw ExceptionUtil.toSQLException(ex);
        }
    }

    /**
     * View names are fetched first so each table can be typed VIEW or TABLE; a null types array
     * keeps both, otherwise only types listed exactly, compared case-sensitively, remain.
     */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String types[]) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        List<String> views = new ArrayList<>();
        try {
            ConnectionSettings settings = connection.getSettings();
            // Views are looked up in the settings' own catalog and default schema with no name
            // pattern, so the arguments do not narrow this list; only tables that also pass
            // tables() are reported.
            for(TableDescriptor view : settings.getViews(settings.getCatalog(), settings.getDefaultSchema(), null)) views.add(view.getTableName());
        } catch(Exception ex) {
            throw ExceptionUtil.toSQLException(ex);
        }
        for(String table : tables(catalog, schemaPattern, tableNamePattern)) {
            String type = views.contains(table) ? "VIEW" : "TABLE";
            if(null == types || java.util.Arrays.asList(types).contains(type)) {
                // Ten values for the ten spec columns; catalog and schema come from the
                // connection, not from the arguments.
                rows.add(new Object[] { connection.getCatalog(), connection.getSchema(), table, type, null, null, null, null, null, null });
            }
        }
        return rows("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION", rows);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Fetched once per call and shared by every row for type names and precisions.
        SqlLiterals literals = connection.getLiterals();
        for(String table : tables(catalog, schemaPattern, tableNamePattern)) {
            // Position counts every column before the pattern filter, so ORDINAL_POSITION stays
            // the column's place in the table: with columns A, B, C and pattern "C", the single
            // row has position 3.
            int position = 0;
            for(ColumnDefinition c : columns(table)) {
                position++;
                if(!like(columnNamePattern, c.getName())) continue;
                int type = c.getDataType();
                // A column reporting size 0 or less gets the precision SqlLiterals gives for its
                // type; a positive size is kept as is.
                int size = c.getSize() > 0 ? c.getSize() : literals.getPrecision(type);
                // DECIMAL_DIGITS comes from the NumericScale property, with 0 as the default
                // passed to StringUtils.toInt; the radix is always 10 and CHAR_OCTET_LENGTH
                // repeats the size.
                rows.add(new Object[] { connection.getCatalog(), connection.getSchema(), table, c.getName(), type, literals.getTypeName(type), size, null, StringUtils.toInt(c.getProperty("NumericScale"), 0), 10,
                    c.isNullable() ? columnNullable : columnNoNulls, null, null, null, null, size, position, c.isNullable() ? "YES" : "NO", null, null, null, null, "NO", "NO" });
            }
        }
        return rows("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:i,TYPE_NAME,COLUMN_SIZE:i,BUFFER_LENGTH:i,DECIMAL_DIGITS:i,NUM_PREC_RADIX:i,NULLABLE:i,REMARKS,"
            + "COLUMN_DEF,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:s,"
            + "IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", rows);
    }

    /**
     * The schema and table arguments are used as patterns through tables; KEY_SEQ numbers each
     * table's key columns from 1 in column order, so key columns Id and Line get 1 and 2.
     */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Because the table name is a pattern, a name holding _ or % can match other tables too:
        // ORDER_1 also matches ORDERX1.
        for(String name : tables(catalog, schema, table)) {
            short seq = 0;
            for(ColumnDefinition c : columns(name)) {
                if(c.isKey()) rows.add(new Object[] { connection.getCatalog(), connection.getSchema(), name, c.getName(), ++seq, null });
            }
        }
        return rows("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ:s,PK_NAME", rows);
    }

    /**
     * The pattern is passed to getProcedures and then checked again with like, so the result
     * follows JDBC pattern rules whatever the settings do with it.
     */
    private List<ProcedureDescriptor> procedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        List<ProcedureDescriptor> found = new ArrayList<>();
        try {
            if(inSchema(catalog, schemaPattern)) {
                ConnectionSettings settings = connection.getSettings();
                // The settings' own catalog and default schema are passed here, since inSchema has
                // already checked the arguments against them.
                for(ProcedureDescriptor p : settings.getProcedures(settings.getCatalog(), settings.getDefaultSchema(), procedureNamePattern)) {
                    if(like(procedureNamePattern, p.getName())) found.add(p);
                }
            }
        } catch(Exception ex) {
            throw ExceptionUtil.toSQLException(ex);
        }
        return found;
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for(ProcedureDescriptor p : procedures(catalog, schemaPattern, procedureNamePattern)) {
            // Every procedure is reported as returning a result and uses its own name as
            // SPECIFIC_NAME.
            rows.add(new Object[] { connection.getCatalog(), connection.getSchema(), p.getName(), null, null, null, null, (short) procedureReturnsResult, p.getName() });
        }
        return rows("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,PROCEDURE_TYPE:s,SPECIFIC_NAME", rows);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        SqlLiterals literals = connection.getLiterals();
        for(ProcedureDescriptor p : procedures(catalog, schemaPattern, procedureNamePattern)) {
            int position = 0;
            // Numbered like getColumns: every parameter counts toward position, filtered out or
            // not.
            for(ProcedureParameter c : p.parameters) {
                position++;
                if(!like(columnNamePattern, c.getName())) continue;
                int type = c.getDataType();
                int size = c.getSize() > 0 ? c.getSize() : literals.getPrecision(type);
                // COLUMN_TYPE is the parameter kind as a short; SCALE stays null when the
                // parameter has no NumericScale property, and PRECISION and LENGTH both take the
                // size.
                rows.add(new Object[] { connection.getCatalog(), connection.getSchema(), p.getName(), c.getName(), (short) c.getParameterKind(), type, literals.getTypeName(type), size, size, null == c.getProperty("NumericScale") ? null : (short) StringUtils.toInt(c.getProperty("NumericScale"), 0), (short) 10,
                    (short) (c.isNullable() ? procedureNullable : procedureNoNulls), null, null, null, null, null, position, c.isNullable() ? "YES" : "NO", p.getName() });
            }
        }
        return rows("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE:s,DATA_TYPE:i,TYPE_NAME,PRECISION:i,LENGTH:i,SCALE:s,RADIX:s,NULLABLE:s,REMARKS,"
            + "COLUMN_DEF,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,IS_NULLABLE,SPECIFIC_NAME", rows);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // At most one row, holding the connection's schema and catalog, and only when the filters
        // match.
        if(inSchema(catalog, schemaPattern)) rows.add(new Object[] { connection.getSchema(), connection.getCatalog() });
        return rows("TABLE_SCHEM,TABLE_CATALOG", rows);
    }

    /**
     * Null filters pass inSchema, so this always returns the one schema row.
     */
    public ResultSet getSchemas() throws SQLException { return getSchemas(null, null); }

    public ResultSet getCatalogs() throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // The connection exposes a single catalog, so this listing always has one row.
        rows.add(new Object[] { connection.getCatalog() });
        return rows("TABLE_CAT", rows);
    }

    public ResultSet getTableTypes() throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // The only two types getTables produces.
        rows.add(new Object[] { "TABLE" });
        rows.add(new Object[] { "VIEW" });
        return rows("TABLE_TYPE", rows);
    }

    public ResultSet getTypeInfo() throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        SqlLiterals literals = connection.getLiterals();
        // One row per type that SqlLiterals lists; UNSIGNED_ATTRIBUTE is the negation of isSigned,
        // and searchable types report typeSearchable, others typePredNone.
        for(int type : literals.getTypes()) {
            rows.add(new Object[] { literals.getTypeName(type), type, literals.getPrecision(type), literals.getLiteralPrefix(type), literals.getLiteralSuffix(type), null, (short)typeNullable,
                literals.isCaseSensitive(type), (short)(literals.isSearchable(type) ? typeSearchable : typePredNone), !literals.isSigned(type), false, false, null, (short)0, (short)0, null, null, 10 });
        }
        return rows("TYPE_NAME,DATA_TYPE:i,PRECISION:i,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE:s,CASE_SENSITIVE:b,SEARCHABLE:s,UNSIGNED_ATTRIBUTE:b,"
            + "FIXED_PREC_SCALE:b,AUTO_INCREMENT:b,LOCAL_TYPE_NAME,MINIMUM_SCALE:s,MAXIMUM_SCALE:s,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,NUM_PREC_RADIX:i", rows);
    }

    public boolean allProceduresAreCallable() throws SQLException { return false; }
    public boolean allTablesAreSelectable() throws SQLException { return true; }
    /**
     * No URL is kept, so getURL returns null.
     */
    public String getURL() throws SQLException { return null; }
    /**
     * The user name is the "User" connection setting.
     */
    public String getUserName() throws SQLException { return connection.getSettings().get("User"); }
    public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    /**
     * Nulls are reported to sort low, as if smaller than any other value.
     */
    public boolean nullsAreSortedLow() throws SQLException { return true; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    /**
     * Metadata comes from the settings, not from local files.
     */
    public boolean usesLocalFiles() throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    /**
     * Identifiers, quoted or not, are reported as stored as written, never folded to upper or
     * lower case.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return true; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
    /**
     * Identifiers are quoted with double quotes.
     */
    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    /**
     * No extra SQL keywords or scalar function names are advertised; each list is empty.
     */
    public String getSQLKeywords() throws SQLException { return ""; }
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    /**
     * The backslash returned here is the escape that like honors in name patterns.
     */
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    public String getExtraNameCharacters() throws SQLException { return ""; }
    /**
     * No form of ALTER TABLE is reported.
     */
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    public boolean supportsColumnAliasing() throws SQLException { return true; }
    /**
     * Any arithmetic with a null operand yields null.
     */
    public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
    public boolean supportsConvert() throws SQLException { return false; }
    public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { return true; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    /**
     * ORDER BY and GROUP BY may use expressions and columns absent from the select list.
     */
    public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
    public boolean supportsOrderByUnrelated() throws SQLException { return true; }
    public boolean supportsGroupBy() throws SQLException { return true; }
    public boolean supportsGroupByUnrelated() throws SQLException { return true; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
    public boolean supportsLikeEscapeClause() throws SQLException { return true; }
    /**
     * One result per execution: no multiple or parallel result sets and no multiple transactions.
     */
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    public boolean supportsMultipleTransactions() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return true; }
    /**
     * Grammar support stops at minimum SQL and ANSI-92 entry level.
     */
    public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    /**
     * No outer join of any kind is reported.
     */
    public boolean supportsOuterJoins() throws SQLException { return false; }
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
    public String getSchemaTerm() throws SQLException { return "schema"; }
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    /**
     * A qualified name starts with the catalog, separated by a dot.
     */
    public boolean isCatalogAtStart() throws SQLException { return true; }
    public String getCatalogSeparator() throws SQLException { return "."; }
    /**
     * Schema and catalog names may qualify tables in data manipulation and procedure calls, but
     * not in table, index or privilege definitions.
     */
    public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return true; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return true; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return true; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    public boolean supportsStoredProcedures() throws SQLException { return true; }
    /**
     * No subquery form is reported, correlated or not.
     */
    public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
    public boolean supportsSubqueriesInExists() throws SQLException { return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { return false; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    /**
     * Neither UNION nor UNION ALL is reported.
     */
    public boolean supportsUnion() throws SQLException { return false; }
    public boolean supportsUnionAll() throws SQLException { return false; }
    /**
     * Cursors do not survive a commit or rollback, while statements do.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
    /**
     * Zero means no limit is stated or the limit is unknown; every getMax method here returns it.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }
    /**
     * Transactions are not supported: the default isolation is TRANSACTION_NONE, the only level
     * accepted.
     */
    public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
    public boolean supportsTransactions() throws SQLException { return false; }
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == Connection.TRANSACTION_NONE; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    /**
     * These eight catalog calls, for privileges, row identifiers, version columns, keys and index
     * information, throw SQLFeatureNotSupportedException.
     */
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Only forward-only, read-only result sets are supported, and no insert, update or delete is
     * visible or detected through them.
     */
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean updatesAreDetected(int type) throws SQLException { return false; }
    public boolean deletesAreDetected(int type) throws SQLException { return false; }
    public boolean insertsAreDetected(int type) throws SQLException { return false; }
    /**
     * Batch updates are reported as supported.
     */
    public boolean supportsBatchUpdates() throws SQLException { return true; }
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Returns the same connection this object was built with.
     */
    public Connection getConnection() throws SQLException { return connection; }
    public boolean supportsSavepoints() throws SQLException { return false; }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    /**
     * Neither generated keys nor savepoints are offered.
     */
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Cursors close at commit, the only holdability accepted.
     */
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    /**
     * Reports JDBC 4.3 and SQLSTATE codes in the SQL standard form.
     */
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 3; }
    public int getSQLStateType() throws SQLException { return sqlStateSQL; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    /**
     * Row identifiers are not supported.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return true; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    /**
     * Returns this object cast to the interface when isWrapperFor holds and otherwise throws; no
     * wrapped delegate is consulted.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { if(isWrapperFor(iface)) return iface.cast(this); throw new SQLException("Not a wrapper for " + iface.getName()); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
