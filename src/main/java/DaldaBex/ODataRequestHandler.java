/*
 * Turns insert, update and read requests on entity sets into OData service calls: it builds key
 * predicates, entry payloads, navigation bind links and request properties. configure must run
 * first, because it fills the shared context, requestProperties, date formats, time zone and
 * binding flags that almost every later method reads. Payloads flow from column maps (mapColumns
 * or mapReturnedColumns) through collectEntries and buildEntries, which route each navigation
 * value into a bind link, an id link or an inline entry rendered by buildLinkPayload. Responses
 * are flattened back into rows by writeEntryProperties and normalizeDates. Query and update
 * execution is wrapped by a CSRF token step that retries once after a 403 response.
 */
package DaldaBex;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
* This class centralizes the logic for handling OData requests.
* It handles configuration, metadata loading, key predicates
* and payload and URL generation.
**/
public class ODataRequestHandler
{
  /**
   * Gathers every column that binds to one navigation property, so appendLinkGroups emits a single
   * bind for it. buildBindings joins the members into one key predicate, and isCollection picks
   * the array form or the single-value form.
   */
  class LinkGroup
  {
    public String entitySet = "";
    public String navProperty = "";
    public boolean isCollection = false;
    /**
     * Kept in insertion order, which becomes the order of the parts of a composite key in the bind
     * URL.
     */
    public ArrayList<EntityObject> members = new ArrayList<EntityObject>();
    
    public LinkGroup(String entitySet, String navProperty, boolean isCollection)
    {
      this.entitySet = entitySet; 
      this.navProperty = navProperty; 
      this.isCollection = isCollection;
    }  
  }
  
    //Example: 2011-12-13T14:34:32.467-07:00
  private String dateTimeOffsetFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    //Example: 2011-12-13T14:34:32
  private String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
    //Example: 2011-12-13
  private String dateFormat = "yyyy-MM-dd";
  /**
   * Set by configure. Methods that read this.context or requestProperties rely on configure having
   * run first.
   */
  protected RequestContext context = null;
  /**
   * Property bag sent with the native request. configure seeds it, and later steps add property,
   * link, id, etag and header entries to it.
   */
  protected ConnectionProperties requestProperties = null;
  /**
   * Base URL with a trailing '/'. configure fills it from the Url setting only while it is still
   * empty, so a value set before configure is kept.
   */
  protected String serviceRoot = ""; 
  protected boolean countEnabled = false;
  /**
   * When true, links use the entity's id URL instead of a key predicate built from column values,
   * and buildBindingsForSet refuses to build binds.
   */
  protected boolean useIdUrl = false;
  protected boolean useLinksOnly = false;
  protected boolean useEtags = true;
  protected boolean includeReferenceColumn = false;
  /**
   * Name of the pseudo-column whose value ties child rows to a parent row; it is used only when
   * includeReferenceColumn is true.
   */
  protected String parentReferenceKey = "ParentReference";
  protected boolean excludeType = false;
  protected ConnectionSettings connection = null;
  /**
   * When non-empty, overrides every detection step in resolveODataVersion.
   */
  protected String odataVersionSetting = "";
  /**
   * When non-empty, takes precedence over table and connection formats in resolveFormat,
   * writeFormat and resolveContentType.
   */
  protected String contentFormat = "";
  /**
   * Zone passed to literal formatting and used by normalizeDates; it stays null until
   * ServerTimeZone is configured.
   */
  protected String timeZone = null;
  protected boolean includeSelect = true;
  protected boolean useLegacyDates = false;
  /**
   * Lets columns that carry an explicit navigation property name become bind links; see
   * addLinkGroups and loadEntityMetadata.
   */
  protected boolean bindOnNavigations = false;
  /**
   * When true, bind-capable columns are sent only as links and are removed from the plain property
   * list.
   */
  protected boolean onlyBindOnNavigations = false;
  /**
   * Sorts the parts of a composite key so predicates come out in a fixed order; otherwise they
   * follow Hashtable enumeration order, which is unspecified.
   */
  protected boolean sortKeysInUrl = false;
  /**
   * When false, navigation values are sent as inline entries keyed by the target's first key
   * column instead of as bind links.
   */
  protected boolean supportsBinds = true;
  protected boolean useCsrfToken = false;
  protected boolean enableAtomicBatch = true;
  protected boolean enableUuidType = false;
  /**
   * Created on the first writeResultRows call and reused afterwards, so the first call fixes its
   * column layout.
   */
  protected RowWriter resultWriter;

  protected StringHasher digester = new StringHasher();
  /**
   * When true, isValidValue accepts an empty string as a key value.
   */
  protected boolean allowEmptyKeyUpdate = false;
  
  protected void configure(RequestContext context) throws ODataException
  {
    // Order matters here: properties are created, context setup runs, defaults are filled, and
    // request info is merged before any connection setting is read.
    this.context = context;
    this.requestProperties = context.createProperties();
    this.connection = (ConnectionSettings)context.getAttribute("connection");
    
    ContextSetup.initialize(context, this.requestProperties, connection);
    
    StringUtils.applyDefaults(this.requestProperties, EdmConstants.ARGUMENT_NAMES, EdmConstants.ARGUMENT_VALUES);
  
    StringUtils.mergeInto(context.getRequestInfo(), requestProperties, false);    
      
    // A configured HTTP test file turns on key sorting so generated URLs have a fixed key order.
    if(!this.sortKeysInUrl && !StringUtils.isNullOrEmpty(connection.getProperty("HTTPTestFile")))
    {
      this.sortKeysInUrl = true;
    }
    
    // Each date setter also writes its format into requestProperties. The three set calls further
    // down write the final values again, which covers the defaults when no setting is given.
    if(!StringUtils.isNullOrEmpty(connection.getProperty("DateTimeFormat")))
    {
      this.setDateTimeFormat(connection.getProperty("DateTimeFormat"));
    }
    
    if(!StringUtils.isNullOrEmpty(connection.getProperty("DateFormat")))
    {
      this.setDateFormat(connection.getProperty("DateFormat"));
    }

    if(!StringUtils.isNullOrEmpty(connection.getProperty("DateTimeOffsetFormat")))
    {
      this.setDateTimeOffsetFormat(connection.getProperty("DateTimeOffsetFormat"));
    }

    if(!StringUtils.isNullOrEmpty(connection.getProperty("ServerTimeZone")))
    {
      this.setConvertToTimezone(connection.getProperty("ServerTimeZone"));
    }
    
    // Read from the connection only while the flag is still false, so a flag already set true
    // before configure is kept.
    if(!this.bindOnNavigations)
    {
      this.bindOnNavigations = connection.getBoolean("BindOnNavigations", false);
    }
    
    if(!this.onlyBindOnNavigations)
    {
      this.onlyBindOnNavigations = connection.getBoolean("OnlyBindOnNavigations", false);
    }
    
    // Unlike the two flags above, these take the connection value whenever one is given, using the
    // current field as the default.
    this.supportsBinds = connection.getBoolean("SupportsBinds", this.supportsBinds);

    this.allowEmptyKeyUpdate = connection.getBoolean("AllowEmptyKeyUpdate", allowEmptyKeyUpdate);
    
    this.requestProperties.set("datetimeoffsetformat", this.dateTimeOffsetFormat);
    this.requestProperties.set("datetimeformat", this.dateTimeFormat);
    this.requestProperties.set("dateformat", this.dateFormat);

    // Example: Url "svc/$metadata" becomes "svc/", and "svc" becomes "svc/". A null Url leaves
    // serviceRoot null.
    if (StringUtils.isNullOrEmpty(this.serviceRoot))
    {
      this.serviceRoot = connection.getProperty("Url");
      
      if (serviceRoot != null && 
          (this.serviceRoot.endsWith("$metadata") || this.serviceRoot.endsWith("$metadata/")))
      {
        // Cuts at the first "$metadata", so a trailing "/" after it is dropped as well.
        this.serviceRoot = this.serviceRoot.substring(0, this.serviceRoot.indexOf("$metadata"));
      }
      else if (this.serviceRoot != null && this.serviceRoot.lastIndexOf("/") != this.serviceRoot.length() - 1)
      {
        this.serviceRoot = (this.serviceRoot + "/");
      }
    }

    this.useIdUrl = connection.getBoolean("useidurl", this.useIdUrl);
    this.useEtags =  connection.getBoolean("useetags", this.useEtags);
    this.includeReferenceColumn = connection.getBoolean("IncludeReferenceColumn", this.includeReferenceColumn);
    // ExcludeSelect is inverted: setting it true turns includeSelect off.
    this.includeSelect = !connection.getBoolean("ExcludeSelect", false);    
    this.useCsrfToken = connection.getBoolean("UseCSRFToken", this.useCsrfToken);
    // Read from requestProperties rather than the connection, so a value supplied with the request
    // can switch atomic batches off; the default is true.
    this.enableAtomicBatch = StringUtils.toBoolean(this.requestProperties.get("EnableAtomicBatchOperations"), true);
    this.enableUuidType = connection.getBoolean("EnableUUIDDataType", false);
      
    QueryRequest queryRequest = (QueryRequest)context.getAttribute("query");

    // With CSRF enabled, a token is fetched up front only for update, insert, upsert, delete or
    // batch requests; reads go out without one.
    if(this.useCsrfToken == true && queryRequest != null && queryRequest.getOperation() != null && (queryRequest.getOperation() == OperationType.UPDATE || queryRequest.getOperation() == OperationType.INSERT || queryRequest.getOperation() == OperationType.UPSERT || queryRequest.getOperation() == OperationType.DELETE || queryRequest.isBatch()))
    {
      ensureCsrfToken();
    }

    // For updates, each column set to empty or to "null" that maps to a single-valued navigation
    // property is also sent as "<navproperty>@odata.bind". The bind value is "null" for a null
    // value, otherwise the given text.
    if (queryRequest != null && queryRequest.getOperation() == OperationType.UPDATE)
    {
      EntityMetadata entityMetadata = ConnectionUtils.getMetadata(context, connection.getCatalog(), getSchemaValueOrDefault(this.connection, this.requestProperties, queryRequest.getStatement().getParentQuery()), queryRequest.getStatement().getTableName());
  
      for (PropertyExpression p : queryRequest.getStatement().getColumns())
      {
        ColumnDefinition column = entityMetadata.getColumn(p.getName());
  
        // A null expression short-circuits to null; otherwise the value is looked up by column
        // name among the statement's columns.
        String expandValue = p.isNull() ? null : ConnectionUtils.findValue(queryRequest.getStatement().getColumns(), p.getName());
  
        if ((StringUtils.isNullOrEmpty(expandValue) || StringUtils.equalsIgnoreCase(expandValue, "null")) && 
              !StringUtils.isNullOrEmpty(column.getProperty("other:navproperty")) && !StringUtils.toBoolean(column.getProperty("other:iscollection"), false))
        {
          this.requestProperties.set("propertyname#", column.getProperty("other:navproperty") + "@odata.bind");                              
          this.requestProperties.set("propertyvalue#", expandValue == null ? "null" : expandValue);
          this.requestProperties.set("propertyisnull#", (expandValue == null) + "");
          this.requestProperties.set("propertytype#", column.getProperty("other:internaldatatype"));              
        }
      }
    }
  
  }

  public String getDateTimeFormat() {
    return this.dateTimeFormat;
  }

  public String getDateFormat() {
    return this.dateFormat;
  }

  public String getDateTimeOffsetFormat() {
    return this.dateTimeOffsetFormat;
  }
  
	/**
	 * Each setter keeps the field and its request property in step. Because they write to
	 * requestProperties, they work only after configure has created it.
	 */
	public void setDateTimeOffsetFormat(String format) throws ODataException {
    this.dateTimeOffsetFormat = format;
    this.requestProperties.set("datetimeoffsetformat", format);
	}

  public void setDateTimeFormat(String format) throws ODataException {
    this.dateTimeFormat = format;
    this.requestProperties.set("datetimeformat", format);
  }

  public void setDateFormat(String format) throws ODataException {
    this.dateFormat = format;
    this.requestProperties.set("dateformat", format);
  }

  /**
   * Stores the zone used by literal formatting and date normalization, and publishes it as
   * convertToTimezone.
   */
  public void setConvertToTimezone(String timeZone) throws ODataException {
    this.timeZone = timeZone;
    this.requestProperties.set("convertToTimezone", timeZone);
  }
  
  /**
   * Appends value to a comma-separated list. A null cache turns off duplicate checks. Example:
   * urlQuery "a", value "b" gives "a,b"; calling again with "a" leaves it unchanged once "a" is in
   * the cache.
   */
  public static void appendUnique(String value, StringBuilder urlQuery, List<String> uniqueValueCache)
  {
    if(uniqueValueCache == null || (!uniqueValueCache.contains(value)))
    {
      if(uniqueValueCache != null)
      {
        uniqueValueCache.add(value);
      }
      
      if(urlQuery.length() > 0)
      {
        urlQuery.append(",");
      }
      
      urlQuery.append(value);
    }
  }
  
  protected void writeODataVersion(ConnectionProperties props) throws ODataException
  {
    // Writes the resolved version string as given, for example "4.0", or "3.0" when nothing is
    // detected.
    props.set("odataversion", getODataVersion() + "");
  }
  
  /**
   * Precedence: contentFormat first, then the connection's DataFormat, except that an empty
   * DataFormat or "AUTO" falls back to the table's other:ContentType.
   */
  protected String resolveFormat(TableDescriptor t, ConfigSource props)
  {
    String format = "";
    
    if(!StringUtils.isNullOrEmpty(this.contentFormat))
    {
      format = this.contentFormat;
    }
    else if(StringUtils.isNullOrEmpty(props.getProperty("DataFormat")) == true || StringUtils.equalsIgnoreCase(props.getProperty("DataFormat"), "AUTO") == true)
    {
      format = t.getProperty("other:ContentType");
    }
    else
    {
      format = props.getProperty("DataFormat");
    }
    
    return format;
  }
  
  /**
   * Unlike resolveFormat, this ignores the connection's DataFormat and leaves "format" unset when
   * neither contentFormat nor the table supplies a value.
   */
  protected void writeFormat(ConnectionProperties props, TableDescriptor t) throws ODataException
  {
    if(StringUtils.isNullOrEmpty(this.contentFormat) == false)
    {
      props.set("format", this.contentFormat);
    }
    else if(StringUtils.isNullOrEmpty(t.getProperty("other:ContentType")) == false)
    {
      props.set("format", t.getProperty("other:ContentType"));
    }
  }
  
  protected String getODataVersion() throws ODataException
  {
    return resolveODataVersion(this.odataVersionSetting, this.connection);
  }
  
  /**
   * Resolution order: explicit version, then the ODataVersion setting unless it is "AUTO", then a
   * version detected from response headers, then the version read from the test file or from the
   * Url's metadata, then the first version found in table metadata. The result defaults to "3.0".
   */
  public static String resolveODataVersion(String version, ConfigSource props) throws ODataException
  {
    String defaultVersion = "3.0";
    
    if (!StringUtils.isNullOrEmpty(version))
    {
      defaultVersion = version;
    }
    else if(!StringUtils.isNullOrEmpty(props.getProperty("ODataVersion")) && !props.getProperty("ODataVersion").toUpperCase().equals("AUTO"))
    {
      defaultVersion = props.getProperty("ODataVersion");
    }
    else if (!StringUtils.isNullOrEmpty(props.getProperty("_DetectedODataVersion")))
    {
      defaultVersion = props.getProperty("_DetectedODataVersion");
    }
    else if (!StringUtils.isNullOrEmpty(props.getProperty("HTTPTestFile")))
    {
      // MetadataParser.getVersion is called twice, once to test for a value and once to read it.
      if (!StringUtils.isNullOrEmpty(MetadataParser.getVersion(props.getProperty("HTTPTestFile"))))
      {
        defaultVersion = MetadataParser.getVersion(props.getProperty("HTTPTestFile"));
      }
    }
    else if (!StringUtils.isNullOrEmpty(props.getProperty("Url")))
    {
      if (!StringUtils.isNullOrEmpty(MetadataParser.getVersion(props.getProperty("Url"))))
      {
        defaultVersion = MetadataParser.getVersion(props.getProperty("Url"));
      }
      else
      {
        // As a last resort, scans table and view metadata rows and returns the first non-empty
        // other:odataversion. Any failure is only logged, and the "3.0" default is kept.
        try
        {
          MetadataReader reader = new MetadataReader();
          reader.load(props.getTables(null, null, null));
          reader.load(props.getViews(null, null, null));

          for (int row = 0; row < reader.getRowCount(); row++)
          {
            String odataVersion = reader.getValue(row, "other:odataversion");

            if (!StringUtils.isNullOrEmpty(odataVersion))
            {
              return odataVersion;
            }
          }
        }
        catch (Exception e)
        {
          ((ConnectionSettings)props).log("Unable to detect odata version from tables metadata.", 3, "PROVIDER", "CORE");
        }
      }
    }

    return defaultVersion;
  }

  /**
   * Wraps one column in a one-entry map and lets buildKeyPredicate render it. Because props is
   * null, the value argument supplies the key. The column must have isKey set, or the result is
   * empty.
   */
  protected String buildSingleKey(EntityObject idCol, String parentSet, double serviceVersion, String value) throws ODataException
  {
    Hashtable<String, EntityObject> t = new Hashtable<String, EntityObject>();

    t.put(idCol.name, idCol);
    return buildKeyPredicate(t, parentSet, serviceVersion, false, null, value);
  }

  /**
   * Resolves the descriptor for parentSet with an empty schema, creating it if absent.
   * requestProperties are used for the lookup when props is null, but the original props, possibly
   * null, is passed on.
   */
  protected String buildKeyPredicate(Hashtable<String, EntityObject> columns, String parentSet, double serviceVersion, boolean createRequest, ConnectionProperties props, String value)
    throws ODataException
  {
    TableDescriptor keyTable = getTableRequest(null, context, (props == null) ? this.requestProperties : props, "", parentSet, true);

    return buildKeyPredicateFromTable(columns, keyTable, serviceVersion, createRequest, props, value);
  }

  /**
   * Builds "<TableHref>(key)" in one of three modes: the stored id URL (useIdUrl, non-create,
   * props given); columns taken from subColumns; or key columns read from table metadata with
   * values from props. If no key value survives, the result is "".
   */
  protected String buildKeyPredicateFromTable(Hashtable<String, EntityObject> subColumns, TableDescriptor keyTable, double serviceVersion, boolean createRequest, ConnectionProperties props, String value) throws ODataException
  {
    StringBuilder url = new StringBuilder();
    int keyCount = 0;
    String tableName = keyTable.getProperty("other:TableHref");


    // In id-URL mode, the "id" property is used whole, with no parentheses added.
    if ((this.useIdUrl) && (!createRequest) && (props != null))
    {
      url.append(props.get("id"));
    }
    else if (subColumns != null)
    {
      // The first pass counts key columns so the second pass knows whether to write bare or
      // name=value parts. Keys later rejected by isValidValue still count.
      Enumeration<String> e = subColumns.keys();
      while (e.hasMoreElements())
      {
        String colName = e.nextElement();

        EntityObject col = subColumns.get(colName);
        if (!col.isKey) {
          continue;
        }
        keyCount++;
      }

      e = subColumns.keys();

      int keys = 0;
      String[] keyArray = null;
      // Sized to the key count; slots stay null for keys that are skipped.
      if (this.sortKeysInUrl)
      {
        keyArray = new String[keyCount];
      }

      while (e.hasMoreElements())
      {
        String colName = e.nextElement();

        EntityObject col = subColumns.get(colName);
        if (!col.isKey) {
          continue;
        }
        String columnName = col.internalName;
        if (StringUtils.isNullOrEmpty(columnName))
        {
          columnName = col.name;
        }
        String internalDataType = col.edmType;
        if (StringUtils.isNullOrEmpty(internalDataType))
        {
          internalDataType = getEdmTypeName(col.dataType);
        }
        String keyValue = "";

        // Value lookup tries the internal name first, then the display name when that gave null.
        // Without props, every key takes the same value argument.
        if (props != null)
        {
          if (!StringUtils.isNullOrEmpty(col.internalName))
          {
            keyValue = props.get(col.internalName);
          }
          if (keyValue == null)
          {
            keyValue = props.get(col.name);
          }
        }
        else
        {
          keyValue = value;
        }
        // Invalid values are skipped entirely. If none survive, the URL stays empty and no
        // parentheses are added.
        if (this.isValidValue(col, keyValue))
        {
          String odataValue = ODataValueFormatter.toODataLiteralWithFormats(internalDataType, keyValue, serviceVersion, "", false, this.dateFormat, this.dateTimeFormat, this.dateTimeOffsetFormat, this.timeZone, true);

          if (url.length() == 0)
          {
            url.append(tableName + "(");
          }

          // With two or more keys, each part is "name=literal", e.g. keys A and B give
          // "Orders(A=...,B=...)". Names go through StringUtils.encodeKey.
          if (keyCount > 1)
          {
            if (!this.sortKeysInUrl)
            {
              url.append(keys > 0 ? "," : "").append(StringUtils.encodeKey(columnName) + "=" + odataValue);
              keys++;
            }
            else
            {
              keyArray[(keys++)] = (StringUtils.encodeKey(columnName) + "=" + odataValue);
            }
          }
          else
          {
            // With a single key, only the literal produced by ODataValueFormatter is written, with
            // no name.
            url.append(odataValue);
          }
        }
      }

      // Joining after the sort relies on filled slots coming first, so the test k > 0 marks every
      // part after the first.
      if (this.sortKeysInUrl)
      {
        // skipped keys leave empty slots, which sort to the end
        Arrays.sort(keyArray, Comparator.nullsLast(Comparator.<String>naturalOrder()));

        for (int k = 0; k < keyArray.length; k++)
        {
          if (keyArray[k] != null)
          {
            url.append(k > 0 ? "," : "").append(keyArray[k]);
          }
        }
      }
      if(url.length() > 0)
      {
        url.append(")");
      }
    }
    else if (props != null)
    {
      ColumnDefinition[] columns = ConnectionUtils.getColumns(this.context, keyTable.getCatalog(), keyTable.getSchema(), keyTable.getTableName());

      // Counting stops at two; only whether there is more than one key matters for the name=value
      // form.
      for (int j = 0; j < columns.length; j++)
      {
        if (StringUtils.toBoolean(columns[j].getProperty("other:internalkey"), false))
        {
          keyCount++;
        }

        if (keyCount > 1)
        {
          break;
        }
      }

      for (int j = 0; j < columns.length; j++)
      {
        ColumnDefinition col = columns[j];

        boolean key = StringUtils.toBoolean(col.getProperty("other:internalkey"), false);

        String columnName = col.getProperty("other:internalcolumnname");
        if (StringUtils.isNullOrEmpty(columnName))
        {
          columnName = col.getName();
        }
        String internalDataType = col.getProperty("other:internaldatatype");
        if (StringUtils.isNullOrEmpty(internalDataType))
        {
          internalDataType = getEdmTypeName(col.getDataType());
        }

        String keyValue = props.get(columnName);

        if(createRequest)
        {
          keyValue = props.get(columnName);
        }

        // A missing string key becomes the empty literal instead of being skipped; other missing
        // keys are left out of the predicate.
        if ((key) && (keyValue == null) && (internalDataType.equals("Edm.String")))
        {
          keyValue = "";
        }

        if (key)
        {
          if (keyValue == null)
          {
            continue;
          }

          String odataValue = ODataValueFormatter.toODataLiteralWithFormats(internalDataType, keyValue, serviceVersion, "", false, this.dateFormat, this.dateTimeFormat, this.dateTimeOffsetFormat, this.timeZone, true);

          if (url.length() == 0)
          {
            url.append(tableName + "(");
          }
          else
          {
            url.append(",");
          }

          if (keyCount > 1)
          {
            url.append(StringUtils.encodeKey(columnName) + "=" + odataValue);
          }
          else
          {
            url.append(odataValue);
          }
        }
      }

      if(url.length() > 0)
      {
        url.append(")");
      }
    }

    return url.toString();
  }

  /**
   * Builds the key predicate of an existing record from a result row, reading values by column
   * name. A null row gives "".
   */
  protected String buildKeyFromResult(RecordSource rs, TableDescriptor keyTable, double serviceVersion) throws ODataException
  {
    if (rs == null)
    {
      return "";
    }

    StringBuilder url = new StringBuilder();
    int keyCount = 0;
    String tableName = keyTable.getProperty("other:TableHref");

    String parentSet = null;

    String tableType = keyTable.getProperty("other:TableKind");

    // For navigation tables the key belongs to the parent entity set, so the predicate is built on
    // the parent's href using only the parent's key columns.
    if (StringUtils.equalsIgnoreCase(tableType, "navigation_set") || StringUtils.equalsIgnoreCase(tableType, "navigation_single"))
    {
      if (!StringUtils.isNullOrEmpty(keyTable.getProperty("other:TableParentName")))
      {
        parentSet = keyTable.getProperty("other:TableParentName");
      }
      else
      {
        // Derives the parent set from the href: "svc/Customers/Orders" gives "svc/Customers" and
        // then "Customers".
        String tableParentSet = tableName.substring(0, tableName.lastIndexOf('/'));
        parentSet = tableParentSet.substring(tableParentSet.lastIndexOf('/') + 1);
      }

    }

    String schemaName = keyTable.getSchema();
    ColumnDefinition[] columns = ConnectionUtils.getColumns(this.context, keyTable.getCatalog(), schemaName, keyTable.getTableName());

    if (!StringUtils.isNullOrEmpty(parentSet))
    {
      tableName = getTableRequest(this.connection, this.context, this.requestProperties, schemaName, parentSet, true).getProperty("other:TableHref");
    }

    for (int j = 0; j < columns.length; j++)
    {
      ColumnDefinition col = columns[j];

      boolean key = StringUtils.toBoolean(col.getProperty("other:internalkey"), false);

      // Under a parent set, a key column counts only if it carries other:parententityset.
      if ((key) && (!StringUtils.isNullOrEmpty(parentSet)))
      {
        key = !StringUtils.isNullOrEmpty(col.getProperty("other:parententityset"));
      }

      if (key)
      {
        keyCount++;
      }

      // Counting stops at two; only whether there is more than one key matters.
      if (keyCount > 1)
      {
        break;
      }
    }

    for (int j = 0; j < columns.length; j++)
    {
      ColumnDefinition col = columns[j];

      boolean key = StringUtils.toBoolean(col.getProperty("other:internalkey"), false);

      if ((key) && (!StringUtils.isNullOrEmpty(parentSet)))
      {
        key = !StringUtils.isNullOrEmpty(col.getProperty("other:parententityset"));
      }

      if (key)
      {
        String columnName = col.getProperty("other:internalcolumnname");
        if (StringUtils.isNullOrEmpty(columnName))
        {
          columnName = col.getName();
        }

        String internalDataType = col.getProperty("other:internaldatatype");

        if (StringUtils.isNullOrEmpty(internalDataType))
        {
          internalDataType = getEdmTypeName(col.getDataType());
        }

        String keyValue = ConnectionUtils.getValue((ValueSet) rs, col.getName());

        // A missing string key becomes the empty literal; other missing keys are skipped.
        if ((keyValue == null) && (internalDataType.equals("Edm.String")))
        {
          keyValue = "";
        }

        if (keyValue != null)
        {
          String odataValue = "";

          // Date-only keys flagged UpdateDateTime are reparsed and printed with dateFormat
          // directly instead of through the literal formatter.
          if (StringUtils.toBoolean(col.getProperty("UpdateDateTime"), false) && internalDataType.equals("Edm.Date"))
          {
            odataValue = DateConverter.newInstance().parseZoned(keyValue, false).formatShifted(this.dateFormat, false);
          }
          else
          {
            odataValue = ODataValueFormatter.toODataLiteralWithFormats(internalDataType, keyValue, serviceVersion, "", false, this.dateFormat, this.dateTimeFormat, this.dateTimeOffsetFormat, this.timeZone, true);
          }

          if (url.length() == 0)
          {
            url.append(tableName).append("(");
          }
          else
          {
            url.append(",");
          }

          if (keyCount > 1)
          {
            url.append(StringUtils.encodeKey(columnName) + "=" + odataValue);
          }
          else
          {
            url.append(odataValue);
          }
        }
      }
    }

    if (url.length() > 0)
    {
      url.append(")");
    }

    return url.toString();
  }

  /**
   * Reads key values back from a returned id URL such as "Orders(5)" or "Orders(A=1,B=2)", and
   * stores them as row values on requestContext. URLs that do not start with "http" or contain no
   * '(' are ignored.
   */
  private void applyFunctionParameters(ConnectionProperties props, RequestContext requestContext, String fullUrl, EntityMetadata entityMetadata)
    throws ODataException
  {
    if (!StringUtils.isNullOrEmpty(fullUrl) && fullUrl.toLowerCase().startsWith("http") && fullUrl.indexOf('(') > -1)
    {
      String[] params = ODataValueFormatter.splitCollectionArgs(fullUrl);
    
      // A single positional argument is parsed with the type of the first key column that has an
      // internal data type, and then the scan stops.
      if ((params.length == 1) && (params[0].indexOf('=') == -1))
      {
        for (int j = 0; j < entityMetadata.getColumnCount(); j++)
        {
          if (entityMetadata.isKey(j))
          {
            String internalDataType = entityMetadata.getColumnProperty(j, "other:internaldatatype");
      
            if (!StringUtils.isNullOrEmpty(internalDataType))
            {
              String prefix = this.getEnumerationPrefix(internalDataType, entityMetadata.getColumnAt(j));
        
              String keyValue = ODataValueFormatter.parseODataLiteral(internalDataType, params[0], getServiceVersion(), prefix);
        
              requestContext.setRowValue(StringUtils.toPropertyName(entityMetadata.getColumnName(j)), keyValue);
          
              break;
            }
          }
        }

      }
      else
      {
        // Named arguments are matched to columns; pairs without '=' or with an unknown column are
        // ignored.
        for (String param : params)
        {
          if (param.indexOf('=') > -1)
          {
            String columnLabel = param.substring(0, param.indexOf('='));
            String literal = param.substring(param.indexOf('=') + 1, param.length());
            
            ColumnDefinition colDef = null;
            
            // When the label is not a column name, the first column whose internalcolumnname
            // starts with the label is used.
            if(!entityMetadata.hasColumn(columnLabel))
            {
              for(int i = 0; i < entityMetadata.getColumnCount(); i++)
              {
                String columnName = entityMetadata.getColumnProperty(i, "other:internalcolumnname");
                
                if(StringUtils.isNullOrEmpty(columnName) == false && columnName.indexOf(columnLabel) == 0)
                {
                  colDef = entityMetadata.getColumnAt(i);
                  break;
                }
              }
            }
            else
            {
              colDef = entityMetadata.getColumn(columnLabel);
            }
            
            if (colDef != null && !StringUtils.isNullOrEmpty(colDef.getProperty("other:internaldatatype")))
            {
              String internalDataType = colDef.getProperty("other:internaldatatype");

              String prefix = this.getEnumerationPrefix(internalDataType, colDef);
              String keyValue = ODataValueFormatter.parseODataLiteral(internalDataType, literal, getServiceVersion(), prefix);

              requestContext.setRowValue(StringUtils.toPropertyName(colDef.getName()), keyValue);
            }
          }
        }
      }
    }

  }

  /**
   * For enumeration columns, returns the part of the type before ".Edm.", e.g.
   * "Model.Color.Edm.Int32" gives "Model.Color". Otherwise it returns "".
   */
  private String getEnumerationPrefix(String internalDataType, ColumnDefinition colDef)
    throws ODataException
  {
    String prefix = "";
    
    if (internalDataType.indexOf(".Edm.") > 0 && StringUtils.toBoolean(colDef.getProperty("other:isenumeration"), false))
    {
      prefix = internalDataType.substring(0, internalDataType.indexOf(".Edm."));
    }
    
    return prefix;
  }

  /**
   * Copies a response row into the context's current row, flattens wrapped property names,
   * normalizes dates, adds key values and commits. Each call produces one committed row.
   */
  protected void writeEntryProperties(ConnectionProperties props, boolean executeMakeRequest, Hashtable<String, String> queryPseudoColumns, String parentSet, String parentId, int childRecords, boolean updateRequest, int maxDatetimeChildren, Hashtable<String, String> keyColumnNames, List<String> datePropertiesAdded)
    throws ODataException
  {
    // Copies the whole response row into the current row before any renaming.
    if (props.isPopulated())
    {
      this.context.getCurrentRow().setPopulated(true);
      this.context.getCurrentRow().setOrder(props.getOrder());
      this.context.getCurrentRow().setValues(props.getValues());
    }

    String lowerParentSet = !StringUtils.isNullOrEmpty(parentSet) ? parentSet.toLowerCase() : "";

    if(executeMakeRequest)
    {
      
      // Fills each pseudo-column target from the first wrapped form of its source name found:
      // "content_properties_", "properties_", "d_results_", "value_", then the bare name. A target
      // that already has a value is never overwritten.
      if (props.isPopulated())
      {
        HashMap values = props.getValues();
        Enumeration keyNames = queryPseudoColumns.keys();
      
        while (keyNames.hasMoreElements())
        {
          String keyName = (String)keyNames.nextElement();
      
          if (values.containsKey("content_properties_" + keyName) && (!values.containsKey(queryPseudoColumns.get(keyName))))
          {
            values.put(queryPseudoColumns.get(keyName), values.get("content_properties_" + keyName));
          }
          else if (values.containsKey("properties_" + keyName) && (!values.containsKey(queryPseudoColumns.get(keyName))))
          {
            values.put(queryPseudoColumns.get(keyName), values.get("properties_" + keyName));
          }
          else if (values.containsKey("d_results_" + keyName) && (!values.containsKey(queryPseudoColumns.get(keyName))))
          {
            values.put(queryPseudoColumns.get(keyName), values.get("d_results_" + keyName));
          }
          else if (values.containsKey("value_" + keyName) && (!values.containsKey(queryPseudoColumns.get(keyName))))
          {
            values.put(queryPseudoColumns.get(keyName), values.get("value_" + keyName));
          } else if (values.containsKey(keyName) && (!values.containsKey(queryPseudoColumns.get(keyName))))
          {
            values.put(queryPseudoColumns.get(keyName), values.get(keyName));
          }
        }
      
        // Prefixes tried when the row belongs to a parent set: the set's own "<set>_results_" and
        // "<set>_" forms, then inline link prefixes.
        String[] parentSetPrefixes = {
          lowerParentSet + "_results_", 
          lowerParentSet + "_", 
          "link_inline_feed_entry_content_properties_", 
          "link_inline_entry_content_properties_", 
          "link_inline_feed_entry_content_properties_", 
          "link_inline_entry_content_properties_", 
          "link_inline_feed_entry_properties_", 
          "link_inline_entry_properties_", 
          "link_inline_feed_entry_properties_", 
          "link_inline_entry_properties_" };
      
        String[] names = props.getNames();
      
        for (String name : names)
        {
          // Only the first matching prefix is stripped, e.g. "orders_results_Name" also stores its
          // value as "Name". The prefixed entry stays in place.
          if (!StringUtils.isNullOrEmpty(parentSet))
          {
            for (String prefix : parentSetPrefixes)
            {
              if (name.startsWith(prefix))
              {
                values.put(name.substring(prefix.length()), values.get(name));
                break;
              }
            }
          }
          else if (!useIdUrl || ((!name.equals("content_properties_id")) && (!name.equals("properties_id")) && (!name.equals("d_results_id")) && (!name.equals("value_id"))))
          {
            for (String prefix : contentPropertyPrefixes)
            {
              if (name.startsWith(prefix))
              {
                values.put(name.substring(prefix.length()), values.get(name));
                break;
              }
            }
          }
      
        }
      }

    }
    
    // Runs on the current row after flattening, so dates found under a wrapped name are also
    // found.
    normalizeDates(this.context.getCurrentRow(), datePropertiesAdded, lowerParentSet, parentSet);
      
    // Key values are written only while childRecords is within maxDatetimeChildren; a maximum of
    // zero or less means no limit.
    if ((childRecords <= maxDatetimeChildren) || (maxDatetimeChildren <= 0))
    {
      Enumeration keys = keyColumnNames.keys();
    
      while (keys.hasMoreElements())
      {
        String columnName = (String)keys.nextElement();
        this.context.setRowValue(columnName, keyColumnNames.get(columnName));          
      }
    
    }

    this.context.commitRow();
  }

  /**
   * Rewrites each listed date property in a single offset format, converted to timeZone.
   * Properties stored only under a wrapped name are copied to the bare name first.
   */
  private void normalizeDates(ConnectionProperties props, List<String> datePropertiesAdded, String lowerParentSet, String parentSet)
    throws ODataException
  {
    // With nothing to normalize, the prefix table is never built.
    if (datePropertiesAdded.size() == 0)
    {
      return;
    }

    String[] parentSetPrefixes = null;

    if (!StringUtils.isNullOrEmpty(lowerParentSet))
    {
      parentSetPrefixes = new String[] { 
        lowerParentSet + "_results_", 
        lowerParentSet + "_", 
        "link_inline_feed_entry_content_properties_", 
        "link_inline_entry_content_properties_", 
        "link_inline_feed_entry_content_properties_", 
        "link_inline_entry_content_properties_", 
        "link_inline_feed_entry_properties_", 
        "link_inline_entry_properties_", 
        "link_inline_feed_entry_properties_", 
        "link_inline_entry_properties_" };
    }

    for (int j = 0; j < datePropertiesAdded.size(); j++)
    {
      String datePropertyName = datePropertiesAdded.get(j);
      String fullPropertyName = datePropertyName;
      HashMap values = props.getValues();

      // A missing bare name is copied from the first prefixed variant found, using the parent-set
      // prefixes or the top-level content prefixes.
      if (!values.containsKey(datePropertyName))
      {
        if (!StringUtils.isNullOrEmpty(parentSet))
        {
            for (int m = 0; m < parentSetPrefixes.length; m++)
            {
            String prefixName = parentSetPrefixes[m];
        
            if (props.getValues().containsKey(prefixName + datePropertyName))
            {
              values.put(datePropertyName, values.get(prefixName + datePropertyName));
              fullPropertyName = datePropertyName;
              break;
            }
          }
        }
        else
        {
          for (String prefixName : contentPropertyPrefixes)
          {
            if (props.getValues().containsKey(prefixName + datePropertyName))
            {
              values.put(datePropertyName, values.get(prefixName + datePropertyName));
              fullPropertyName = datePropertyName;
              break;
            }
          }
        }

      }

      if (props.getValues().containsKey(fullPropertyName))
      {
        String dateValue = props.get(fullPropertyName);
      
        // Empty dates are left as they are.
        if (StringUtils.isNullOrEmpty(dateValue))
        {
          continue;
        }
              
        DateConverter dt = DateConverter.parseInZone(dateValue, this.timeZone);

        dateValue = dt.format("yyyy-MM-dd'T'HH:mm:ss.fffzzz");

        props.set(fullPropertyName, dateValue);
      }
      else
      {
        datePropertiesAdded.remove(j);
        j--;
      }
    }
  }

  /**
   * Builds a follow-up URL that passes chosen response headers back as query parameters. props
   * holds the query parameter names (responseheader:name) and header names (responseheader:value);
   * responseProps holds the received headers. Returns "" when nothing matches.
   */
  protected static String buildHeaderQuery(ConnectionProperties responseProps, ConnectionProperties props)
    throws ODataException
  {
    StringBuilder headerStr = new StringBuilder();
    
    String nameCol = "responseheader:name";
    String valueCol = "responseheader:value";
    String odataNameCol = "odata:header_name";
    String odataValueCol = "odata:header_value";
    
    String url = "";
    
    for (int j = 0; j < props.count(nameCol); j++)
    {
      String name = props.getAt(valueCol, j);
      
      for (int m = 0; m < responseProps.count(odataNameCol); m++)
      {
        
        // Header names are compared ignoring case; each match adds "param=encodedValue", joined
        // with "&".
        if (StringUtils.equalsIgnoreCase(name, responseProps.getAt(odataNameCol, m)))
        {
          String val = responseProps.getAt(odataValueCol, m);
          
          if(StringUtils.isNullOrEmpty(val) == false)
          {
            headerStr.append(headerStr.length() > 0 ? "&" : "");
            headerStr.append(props.getAt(nameCol, j));
            headerStr.append("=");
            headerStr.append(StringUtils.encodeKey(val));
          }
          else
          {
            headerStr.setLength(0);
            break;
          }
          
        }
      }
    }

    // Example: fullurl "Orders?$top=5&skip=abc", first parameter "skip", header value "xyz": the
    // URL is cut before "skip", already ends in "&", and becomes "Orders?$top=5&skip=xyz".
    if (headerStr.length() > 0)
    {
      url = responseProps.get("fullurl");
      
      if(url.contains(props.getAt(nameCol, 0)))
      {
        url = url.substring(0, url.indexOf(props.getAt(nameCol, 0)));
      }
      
      if (!url.endsWith("?") && !url.endsWith("&"))
      {
        url = url + (url.contains("?") ? "&" : "?");
      }
      
      url = url + headerStr.toString();
    }
    
    return url;
  }

  /**
   * Maps a java.sql.Types code to its Edm type name through EdmTypes.
   */
  public static String getEdmTypeName(int dataType)
  {
    return EdmTypes.fromSqlType(dataType);
  }

  public static String getEdmTypeAlias(int dataType)
  {
    return EdmTypes.toAlias(dataType);
  }

  /**
   * Wrapper prefixes of flattened top-level response properties, tried in order. "d_results_"
   * comes before "d_" so the longer prefix is stripped when both match.
   */
  private static String[] contentPropertyPrefixes = { "d_results_", "d_", "content_properties_", "properties_" };
  /**
   * Scratch buffers reused by readPropertyValue and encodeName; each use clears them, so no value
   * carries over between calls.
   */
  private StringBuilder streamBuffer = new StringBuilder(); private byte[] readBuffer = new byte[1024]; private StringBuilder nameBuffer = new StringBuilder();

  /**
   * Returns the body format stored on the context, or creates one: Atom for version 3.0 and below,
   * JSON above, with metadata and inline writing enabled.
   */
  private BodyFormat createBodyFormat(double odataVersion) throws ODataException
  {
    BodyFormat format = (BodyFormat)this.context.getAttribute("odatabodyformat");

    if (format == null)
    {
      if (odataVersion <= 3.0D)
      {
        format = new AtomBodyFormat();
      }
      else
      {
        format = new JsonBodyFormat();
      }

      format.setWriteMetadata(true);
      format.setWriteInline(true);
    }

    // Date formats are filled only when the format has none, so formats already set on a
    // context-supplied format are kept.
    if (StringUtils.isNullOrEmpty(format.getDateFormat()))
    {
      format.setFormats(this.dateFormat, this.dateTimeFormat, timeFormat, this.dateTimeOffsetFormat, this.timeZone);
    }

    return format;
  }

  /**
   * Time-only pattern handed to the body format alongside the date patterns.
   */
  private String timeFormat = "HH:mm:ss";
      
  /**
   * Builds an unsorted JSON entry; see buildJsonPayloadWithFlag.
   */
  protected String buildJsonPayload(Hashtable<String, EntityObject> columns, double serviceVersion, String namespace, String entityName, String id, String indent, String requestType)
    throws ODataException
  {
    return buildJsonPayloadWithFlag(
      columns, 
      serviceVersion, 
      namespace, 
      entityName, 
      id, 
      indent, 
      requestType, 
      false);
  }

  protected String buildJsonPayloadWithFlag(Hashtable<String, EntityObject> columns,
    double serviceVersion, 
    String namespace, 
    String entityName, 
    String id, 
    String indent, 
    String requestType, 
    boolean sortMembers) throws ODataException
  {
    // Argument order matters. buildEntries(collectSortedEntries(...)) runs before columns is
    // passed on and removes navigation and parent-reference columns from the map. The entry body
    // therefore gets plain properties while the links arrive in the entries string.
    return ODataValueFormatter.buildJsonEntryWithOptions(id, 
      buildEntries(
        collectSortedEntries(columns, sortMembers), 
        "json", 
        "  ", 
        requestType), 
      indent, 
      namespace, 
      entityName, 
        columns, 
      serviceVersion, 
        createBodyFormat(serviceVersion), 
        excludeType, 
      requestType, 
      sortMembers);
  }

  /**
   * Builds an Atom entry without member sorting; see buildAtomPayloadWithFlag.
   */
  protected String buildAtomPayload(Hashtable<String, EntityObject> columns, 
    double serviceVersion, 
    String namespace, 
    String entityName, 
    String id, 
    String indent, 
    String requestType) throws ODataException
  {
    return buildAtomPayloadWithFlag(
      columns, 
      serviceVersion, 
      namespace, 
      entityName, 
      id, 
      indent, 
      requestType, 
      false);
  }
  
  protected String buildAtomPayloadWithFlag(Hashtable<String, EntityObject> columns, 
    double serviceVersion, 
    String namespace, 
    String entityName, 
    String id, 
    String indent, 
    String requestType, 
    boolean sortMembers) throws ODataException
  {
    // As in the JSON version, collectEntries trims columns before buildXmlEntry receives them.
    // Here entries are gathered unsorted, and sortMembers reaches only buildXmlEntry.
    return ODataValueFormatter.buildXmlEntry(id, 
      buildEntries(
      collectEntries(columns), 
      "application/atom+xml", 
      "  ", 
      requestType), 
      indent, 
      namespace, 
      entityName, 
      columns, 
      serviceVersion, 
      createBodyFormat(serviceVersion), 
      requestType, 
      sortMembers);
  }

  /**
   * Same as buildAtomPayloadWithFlag, but sets writeInline on the body format. Entries are built
   * before the format is fetched, so the column map is already trimmed.
   */
  protected String buildAtomPayloadWithFormat(Hashtable<String, EntityObject> columns, 
    double serviceVersion, 
    String namespace, 
    String entityName, 
    String id, 
    String indent, 
    String requestType,
    boolean sortMembers,
    boolean writeInline) throws ODataException
  {
    String entries = buildEntries(
      collectEntries(columns), 
      "application/atom+xml", 
      "  ", 
      requestType);
    BodyFormat format = createBodyFormat(serviceVersion);
    format.setWriteInline(writeInline);
    
    return ODataValueFormatter.buildXmlEntry(id, 
      entries, 
      indent, 
      namespace, 
      entityName, 
      columns, 
      serviceVersion, 
      format, 
      requestType, 
      sortMembers);
  }

  /**
   * Unsorted form of collectSortedEntries, in Hashtable enumeration order.
   */
  protected Vector<EntityObject> collectEntries(Hashtable<String, EntityObject> columns) {
    return collectSortedEntries(columns, false);
  }

  /**
   * Picks the columns that must become links: navigation or bind-capable columns with a value,
   * plus the parent reference column when enabled. It may remove them from columns, which callers
   * rely on. keysSorted gives a stable order by key name.
   */
  protected Vector<EntityObject> collectSortedEntries(
    Hashtable<String, EntityObject> columns, boolean keysSorted)
  {
    Enumeration keyColumns = columns.keys();
    Vector entryColumns = new Vector<EntityObject>();

    if(keysSorted)
    {
      // Keys are copied into an array before sorting, so entries are removed from columns only
      // after the key list is fixed.
      String[] keys = new String[columns.size()];
      int j = 0;
      while (keyColumns.hasMoreElements())
      {
        keys[(j++)] = ((String)keyColumns.nextElement());
      }

      String[] sorted = StringUtils.sort(keys);

      for(int i = 0; i < sorted.length; i++)
      {
        String key = sorted[i];
        
        EntityObject col = columns.get(key);
        
        if (col.isNavigation || !StringUtils.isNullOrEmpty(col.navEntitySet))
        {
          if(StringUtils.isNullOrEmpty(col.value) == false)
          {
            entryColumns.add(col);

            // Pure navigation columns are always removed once taken. Bind-capable ordinary columns
            // are removed only under onlyBindOnNavigations; otherwise they are sent both as a
            // property and as a link.
            if(col.isNavigation)
            {
              columns.remove(key);
            }
            else if(this.onlyBindOnNavigations == true)
            {
              columns.remove(key);
            }
          }
          
        }
  
        // The parent reference column is moved out of the property list so buildEntries can use it
        // as a filter.
        if (key.equalsIgnoreCase(this.parentReferenceKey) == true && this.includeReferenceColumn == true)
        {
          entryColumns.add(col);
          
          columns.remove(key);
        }
      }
    }
    else
    {
      while (keyColumns.hasMoreElements())
      {
        String key = (String)keyColumns.nextElement();
        
        EntityObject col = columns.get(key);
        
        if (col.isNavigation || !StringUtils.isNullOrEmpty(col.navEntitySet))
        {
          if(StringUtils.isNullOrEmpty(col.value) == false)
          {
            entryColumns.add(col);

            if(col.isNavigation)
            {
              columns.remove(key);
            }
            else if(this.onlyBindOnNavigations == true)
            {
              columns.remove(key);
            }
          }
          
        }
  
        if (key.equalsIgnoreCase(this.parentReferenceKey) == true && this.includeReferenceColumn == true)
        {
          entryColumns.add(col);
          
          columns.remove(key);
        }
      }
    }
    
    return entryColumns;
  }

  /**
   * Builds navigation entries from the statement's assigned columns rather than from a column map;
   * columns that are unknown, not navigation-related or empty are skipped.
   */
  protected Vector<EntityObject> collectNavigationEntries(EntityMetadata entityMetadata, QueryRequest request) throws ODataException
  {
    Vector entryColumns = new Vector<EntityObject>();

    for (PropertyExpression p : request.getStatement().getColumns())
    {
      if (!entityMetadata.hasColumn(p.getName()))
      {
        continue;
      }

      ColumnDefinition tableColumn = entityMetadata.getColumn(p.getName());

      if ((!StringUtils.toBoolean(tableColumn.getProperty("other:isnavigation"), false)) && 
        (StringUtils.isNullOrEmpty(tableColumn.getProperty("other:navigationentityset")))) {
        continue;
      }

      // The expression body is decoded with the connection's charset; an empty text means there is
      // nothing to link.
      if (StringUtils.isNullOrEmpty(p.getExpression().getBody().asString("", this.connection.getEncoding().getCharset())))
      {
        continue;
      }

      EntityObject col = new EntityObject(tableColumn);
      col.navProperty = tableColumn.getProperty("other:navproperty");
      col.value = p.isNull() ? null : p.getExpression().getBody().asString("", this.connection.getEncoding().getCharset());

      entryColumns.add(col);
    }

    return entryColumns;
  }

  /**
   * Renders navigation link text for the given columns. Each column's value becomes a set of
   * binding rows, which are then emitted as inline entries, id links or bind links. Columns routed
   * to link groups are emitted at the end.
   */
  protected String buildEntries(Vector<EntityObject> entryColumns, String format, String indent, String schemaName)
    throws ODataException
  {
    StringBuilder payload = new StringBuilder();
    Hashtable<String, LinkGroup> linkGroups = new Hashtable<String, LinkGroup>();

    EntityObject parentRelationColumn = null;

    // The parent reference column is taken out of the list so it only filters rows and is never
    // emitted.
    if (this.includeReferenceColumn)
    {
      for (int j = 0; j < entryColumns.size(); j++)
      {
        if (StringUtils.equalsIgnoreCase(entryColumns.elementAt(j).name, this.parentReferenceKey))
        {
          parentRelationColumn = entryColumns.elementAt(j);
          entryColumns.removeElementAt(j);
          break;
        }
      }

    }

    for (int j = 0; j < entryColumns.size(); j++)
    {
      EntityObject col = entryColumns.elementAt(j);
      // A one-slot array; a null slot means the column contributes nothing in this loop.
      ConnectionProperties[] bindings = new ConnectionProperties[1];

      // Values that refer to a temp table ("#temp" after the first character) or start with '<',
      // '[' or '{' are parsed into one binding row per record.
      if ((col.value != null) && ((col.value.toLowerCase().indexOf("#temp") > 0) || (col.value.indexOf('<') == 0) || (col.value.indexOf('[') == 0) || (col.value.indexOf('{') == 0)))
      {
        try
        {
          // Parse failures are rethrown as ValidationException.
          bindings = BatchExecutor.parseRows(this.connection.getTempTableStore(), col.value, col.name, col.internalName, true, true);
        }
        catch (Exception e)
        {
          throw new ValidationException(e);
        }
      }
      else
      {
        if (this.useIdUrl)
        {
          ConnectionProperties props = this.context.createProperties();

          bindings[0] = props;

          // A bare key value is turned into a key predicate on the column's own table, and
          // col.value is overwritten with it; absolute http(s) values are used as they are.
          if ((col.value != null) && (col.value.toLowerCase().indexOf("http://") != 0) && (col.value.toLowerCase().indexOf("https://") != 0))
          {
            col.value = buildSingleKey(col, col.tableName, getServiceVersion(), col.value);
          }

          props.set("id", col.value);
        }
        else if (!StringUtils.isNullOrEmpty(col.value))
        {
          if (this.supportsBinds)
          {
            // Grouped for appendLinkGroups; bindings[0] stays null, so nothing is appended for
            // this column inside the loop.
            addLinkGroups(col, linkGroups);
            
          }
          else
          {
            // Without bind support, the value becomes a one-property row keyed by the first key
            // column of the target set, which is sent as an inline entry.
            String parentSet = col.navTableName;
            if (StringUtils.isNullOrEmpty(parentSet))
            {
              parentSet = col.navEntitySet;
            }
            
            if (!StringUtils.isNullOrEmpty(parentSet))
            {
              EntityMetadata entityMetadata = ConnectionUtils.getMetadataFor(this.connection, parentSet);

              for (int m = 0; m < entityMetadata.getColumnCount(); m++)
              {
                if (entityMetadata.isKey(m))
                {
                  bindings[0] = this.context.createProperties();
                  bindings[0].set(entityMetadata.getColumnName(m), col.value);
                  break;
                }
              }
              
            }
            
          }
        }
        
      }
      
      // Keeps only binding rows whose parent reference equals the reference column's value,
      // compared ignoring case; every other row is dropped.
      if (parentRelationColumn != null)
      {
        ArrayList matching = new ArrayList();

        for (int m = 0; m < bindings.length; m++)
        {
          if (bindings[m] != null && StringUtils.equalsIgnoreCase(bindings[m].get(this.parentReferenceKey), parentRelationColumn.value))
          {
            matching.add(bindings[m]);
          }
        }

        bindings = new ConnectionProperties[matching.size()];

        for (int m = 0; m < matching.size(); m++)
        {
          bindings[m] = ((ConnectionProperties)matching.get(m));
        }
      }
      
      if (bindings.length > 0 && bindings[0] != null)
      {
        appendEntityPayload(col, format, bindings, indent, schemaName, payload);
      }
    }
    
    // Grouped binds are written after all per-column output.
    appendLinkGroups(payload, linkGroups, format, indent, schemaName);
    
    return payload.toString();
  }

  /**
   * Adds a column to the link group of each navigation property it names. Names, entity sets and
   * collection flags are parallel comma-separated lists.
   */
  private void addLinkGroups(EntityObject col, Hashtable<String, LinkGroup> linkGroups) throws ODataException
  {
    String[] entitySets = StringUtils.split(col.navEntitySet, true, ',');

    String[] navigationNames = StringUtils.split(col.navProperty, true, ',');
    String[] collections = !StringUtils.isNullOrEmpty(col.navIsCollection) ? StringUtils.split(col.navIsCollection, true, ',') : new String[] { "false" };

    // Columns with explicit navigation names are bound only when bindOnNavigations is on; the
    // method returns before any grouping.
    if(navigationNames != null && !this.bindOnNavigations)
    {
      return;
    }
    
    // Without names, the column's internal name serves as the navigation property.
    if(navigationNames == null)
    {
      navigationNames = new String[]{ col.internalName };
    }
    
    // For a navigation column with a target table, the value is carried by the target's first key
    // column so the bind uses the target's key name and type.
    if((entitySets.length > 0) && (col.isNavigation) && (StringUtils.isNullOrEmpty(col.navTableName) == false))
    {
      for(ColumnDefinition navCol : ConnectionUtils.getColumnsFor(this.connection, col.navTableName))
      {
        if(navCol.isKey())
        {
          EntityObject navEntity = new EntityObject(navCol);
          navEntity.value = col.value;
          col = navEntity;
          
          break;
        }
      }
    }

    // Stops at the shortest of the three lists, so surplus entries in any list are ignored.
    for (int m = 0; (m < entitySets.length) && (m < navigationNames.length) && (m < collections.length); m++)
    {
      // Columns that name the same property join one group; e.g. two key columns both naming
      // "Item" become one two-part key bind.
      if (linkGroups.containsKey(navigationNames[m]))
      {
        LinkGroup linkGroup = linkGroups.get(navigationNames[m]);
        
        linkGroup.members.add(col);
      }
      else
      {
        LinkGroup linkGroup = new LinkGroup(entitySets[m], navigationNames[m], StringUtils.toBoolean(collections[m], false));
        linkGroup.members.add(col);
        
        linkGroups.put(navigationNames[m], linkGroup);
      }
    }
  
  }
  
  /**
   * Emits one bind block per link group, separated by ",\r\n" in JSON or followed by "\r\n" in
   * XML.
   */
  private void appendLinkGroups(StringBuilder payload, Hashtable<String, LinkGroup> linkGroups, String format, String indent, String schemaName) throws ODataException
  {
    Enumeration<String> navigationNames = linkGroups.keys();

    while (navigationNames.hasMoreElements())
    {
      String navName = navigationNames.nextElement();
      
      LinkGroup linkGroup = linkGroups.get(navName);
      
      ConnectionProperties[] bindings = buildBindings(linkGroup.entitySet, linkGroup.members, getServiceVersion());
      
      String entryPayload = buildLinkPayload(linkGroup.entitySet, this.context, bindings, linkGroup.navProperty, linkGroup.isCollection, format, indent, schemaName);

      if (payload.length() > 0 && format.toLowerCase().contains("json"))
      {
        payload.append(",\r\n");
      }

      payload.append(entryPayload + (format.toLowerCase().contains("xml") == true ? "\r\n" : ""));
    }
  }
  
  /**
   * Builds a bind path with an empty service path prefix; see buildBindingsForSet.
   */
  protected ConnectionProperties[] buildBindings(String entitySet, ArrayList<EntityObject> identityGroup, double serviceVersion) throws ODataException
  {
    return buildBindingsForSet("", entitySet, identityGroup, serviceVersion);
  }
  
  /**
   * Joins the members into one "odata_bind" value. Example: members A=1 and B=2 on set "Items"
   * give "/Items(A=...,B=...)" with literals from ODataValueFormatter. A single member gives
   * "/Items(...)" with no name. Throws when useIdUrl is on or the set is empty.
   */
  protected ConnectionProperties[] buildBindingsForSet(String serviceResourcePath, String entityResourcePath, ArrayList<EntityObject> identityGroup, double serviceVersion) throws ODataException
  {
    if ((this.useIdUrl) || (StringUtils.isNullOrEmpty(entityResourcePath)))
    {
      throw ErrorFactory.create("InsertUpdate", "UseIdUrl must be set to true in order to link to an existing record on insert or update.", new Object[0]);
    }

    StringBuilder id = new StringBuilder();
    ConnectionProperties[] bindings = new ConnectionProperties[1];
    bindings[0] = this.context.createProperties();

    boolean first = true;
    int keyCount = 0;

    Iterator<EntityObject> e = identityGroup.iterator();

    while (e.hasNext())
    {
      EntityObject col = e.next();

      // Empty members and members whose value is the text "null" are skipped and not counted.
      if ((!StringUtils.isNullOrEmpty(col.value)) && (!StringUtils.equalsIgnoreCase(col.value, "null")))
      {
        if ((!col.value.startsWith("/")) && (first == true))
        {
          id.append(serviceResourcePath + "/" + StringUtils.encodeKey(entityResourcePath) + "(");
        }

        id.append(first == false ? "," : "").append((identityGroup.size() > 1 ? StringUtils.encodeKey(col.internalName) + "=" : "") + ODataValueFormatter.toODataLiteral(col.edmType, col.value, serviceVersion, "", false));
        first = false;
        keyCount++;

        // Values that are already paths ("/...") get no set prefix, and no ")" is added; the ")"
        // is added only after the last counted member.
        if ((col.value.startsWith("/")) || (keyCount != identityGroup.size()))
          continue;
        id.append(")");
      }
    }

    bindings[0].set("odata_bind", id.toString());

    return bindings;
  }

  /**
   * Turns one returned result row into an entry column map using the mapping's column positions.
   * Complex and enumeration types are reshaped the same way as in mapColumns.
   */
  protected void mapReturnedColumns(Hashtable<String, EntityObject> columns, ResultRow colRow, Hashtable<String, EntityObject> tableColumns, ColumnMapping mapping)
    throws ODataException
  {
    for (int j = 0; j < mapping.sourceColumns.length; j++)
    {
      String value = colRow.getValue(mapping.columnIndexes[j]);

      // The parent reference value is kept as its own column so buildEntries can filter bindings
      // by it.
      if ((StringUtils.equalsIgnoreCase(mapping.columnNames[j], this.parentReferenceKey)) && 
        (this.includeReferenceColumn))
      {
        EntityObject referenceColumn = new EntityObject();
        referenceColumn.name = this.parentReferenceKey;
        referenceColumn.value = value;
        columns.put(mapping.columnNames[j], referenceColumn);
      }

      if (tableColumns.containsKey(mapping.columnNames[j]))
      {
        EntityObject reference = tableColumns.get(mapping.columnNames[j]);
        EntityObject currentCol = new EntityObject();
        reference.copyTo(currentCol);

        currentCol.value = value;

        String dataType = currentCol.edmType;
        String colName = currentCol.internalName;

        if (currentCol.isCollection)
        {
          // Collection columns are stored as they are under their internal name.
          columns.put(currentCol.internalName, currentCol);
        }
        else if ((dataType.indexOf("Edm.") != 0) && (colName.indexOf(".") > 0))
        {
          String prefix = dataType.substring(0, dataType.indexOf("Edm."));
          EntityObject parentCol = new EntityObject();
          parentCol.children = new Hashtable<String, EntityObject>();
          parentCol.internalName = currentCol.internalName;

          if (colName.startsWith(prefix))
          {
            String unprefixed = colName.substring(prefix.length());

            currentCol.internalName = unprefixed.substring(unprefixed.indexOf(".") + 1);
            parentCol.internalName = unprefixed.substring(0, unprefixed.indexOf("."));
          }
          else
          {
            currentCol.internalName = colName.substring(colName.indexOf(".") + 1);
            parentCol.internalName = colName.substring(0, colName.indexOf("."));
          }

          // Members of the same complex value are merged into the first parent created.
          if (columns.containsKey(parentCol.internalName))
          {
            columns.get(parentCol.internalName).children.put(
              currentCol.internalName, currentCol);
          }
          else
          {
            parentCol.edmType = dataType.substring(0, dataType.indexOf("Edm.") - 1);

            parentCol.children.put(currentCol.internalName, currentCol);
            columns.put(parentCol.internalName, parentCol);
          }
        }
        else if (dataType.indexOf("Edm.") > 0)
        {
          currentCol.internalName = colName;
          currentCol.edmType = dataType.substring(0, dataType.indexOf(".Edm."));

          columns.put(currentCol.internalName, currentCol);
        }
        else
        {
          columns.put(currentCol.internalName, currentCol);
        }
      }
    }
  }

  /**
   * Same reshaping as mapReturnedColumns, but values come from the first entry of each named
   * property in props. Lookup uses the lowercase name, matching the keys that loadEntityMetadata
   * writes.
   */
  protected void mapColumns(Hashtable<String, EntityObject> columns, ConnectionProperties props, Hashtable<String, EntityObject> tableColumns, String[] insertColumns)
    throws ODataException
  {
    for (int j = 0; j < insertColumns.length; j++)
    {
      String columnName = insertColumns[j];
      String value = props.getAt(columnName, 0);

      if (!tableColumns.containsKey(columnName.toLowerCase())) {
        continue;
      }
      EntityObject reference = tableColumns.get(columnName.toLowerCase());
      EntityObject currentCol = new EntityObject();
      reference.copyTo(currentCol);
      currentCol.value = value;
      String dataType = currentCol.edmType;
      String colName = currentCol.internalName;

      if (currentCol.isCollection)
      {
        columns.put(currentCol.internalName, currentCol);
      }
      else if ((dataType.indexOf("Edm.") != 0) && (colName.indexOf(".") > 0))
      {
        String prefix = dataType.substring(0, dataType.indexOf("Edm."));
        EntityObject parentCol = new EntityObject();
        parentCol.children = new Hashtable<String, EntityObject>();
        parentCol.internalName = currentCol.internalName;

        if (colName.startsWith(prefix))
        {
          String unprefixed = colName.substring(prefix.length());

          currentCol.internalName = unprefixed.substring(unprefixed.indexOf(".") + 1);
          parentCol.internalName = unprefixed.substring(0, unprefixed.indexOf("."));
        }
        else
        {
          currentCol.internalName = colName.substring(colName.indexOf(".") + 1);
          parentCol.internalName = colName.substring(0, colName.indexOf("."));
        }

        if (columns.containsKey(parentCol.internalName))
        {
          columns.get(parentCol.internalName).children.put(currentCol.internalName, currentCol);
        }
        else
        {
          parentCol.edmType = dataType.substring(0, dataType.indexOf("Edm.") - 1);

          parentCol.children.put(currentCol.internalName, currentCol);
          columns.put(parentCol.internalName, parentCol);
        }
      }
      else if (dataType.indexOf("Edm.") > 0)
      {
        currentCol.internalName = colName;
        currentCol.edmType = dataType.substring(0, dataType.indexOf(".Edm."));

        columns.put(currentCol.internalName, currentCol);
      }
      else
      {
        columns.put(currentCol.internalName, currentCol);
      }
    }
  }

  /**
   * Fills tableColumns (lowercase column name to column), keyColumns (internal name to column
   * name) and entityInfo for an entity set from its column metadata.
   */
  protected void loadEntityMetadata(String tableName, RequestContext requestContext, Hashtable<String, EntityObject> tableColumns, Hashtable<String, String> keyColumns, EntityInfo entityInfo) throws ODataException
  {
    TableDescriptor t = this.getTableRequest(this.connection, this.context, this.requestProperties, "", tableName, true);
    ColumnDefinition[] columns = ConnectionUtils.getColumns(this.context, t.getCatalog(), t.getSchema(), tableName);

    // Namespace and entity name come from the first column, so the table must have at least one
    // column.
    entityInfo.schemaNamespace = columns[0].getProperty("other:schemanamespace");
    entityInfo.entityName = columns[0].getProperty("other:entityname");

    for (int j = 0; j < columns.length; j++)
    {
      EntityObject col = new EntityObject();
      col.name = columns[j].getName();
      col.internalName = columns[j].getProperty("other:internalcolumnname");
      col.tableName = columns[j].getTableName();

      // Columns without an internal name, or with the "CData." prefix, are not part of the entity
      // payload.
      if ((col.internalName == null) || (col.internalName.startsWith("CData.")))
      {
        continue;
      }

      col.dataType = columns[j].getDataType();
      col.edmType = columns[j].getProperty("other:internaldatatype");
      col.schemaNamespace = columns[j].getProperty("other:schemanamespace");

      if (!StringUtils.isNullOrEmpty(columns[j].getProperty("other:iscollection")))
      {
        col.isCollection = StringUtils.toBoolean(columns[j].getProperty("other:iscollection"), false);
      }

      col.isKey = columns[j].isKey();

      if (col.isKey)
      {
        keyColumns.put(col.internalName, col.name);
      }

      col.isNavigation = StringUtils.toBoolean(columns[j].getProperty("other:isnavigation"), false);

      // Navigation details are copied only for navigation columns, or for columns naming a
      // navigation property when bindOnNavigations is on.
      if ((col.isNavigation) || ((!StringUtils.isNullOrEmpty(columns[j].getProperty("other:navproperty"))) && (this.bindOnNavigations)))
      {
        col.navEntitySet = columns[j].getProperty("other:navigationentityset");
        col.navIsCollection = columns[j].getProperty("other:naviscollection");
        col.navProperty = columns[j].getProperty("other:navproperty");
      }

      col.isNullable = columns[j].isNullable();

      tableColumns.put(col.name.toLowerCase(), col);
    }
  }

  /**
   * Writes one link block per entity set listed on the column; the i-th entity set pairs with the
   * i-th navigation name and collection flag.
   */
  protected void appendEntityPayload(EntityObject row, String format, ConnectionProperties[] rows, String indent, String schemaName, StringBuilder payload) throws ODataException
  {
    String[] entitySets = StringUtils.split(row.navEntitySet, true, ',');
    String[] navProperties = StringUtils.split(row.navProperty, true, ',');
    
    // Without explicit names, a navigation column uses its internal name as the property.
    if(navProperties == null)
    {
      if(row.isNavigation)
      {
        navProperties = new String[]{ row.internalName };
      }
    }
    
    String[] collections = !StringUtils.isNullOrEmpty(row.navIsCollection) ? StringUtils.split(row.navIsCollection, true, ',') : new String[] { "false" };

    for (int j = 0; j < entitySets.length; j++)
    {
      String entryPayload = buildLinkPayload(entitySets[j], this.context, rows, navProperties[j], StringUtils.toBoolean(collections[j], false), format, indent, schemaName);

      if (payload.length() > 0 && format.toLowerCase().contains("json"))
      {
        payload.append(",\r\n");
      }

      payload.append(entryPayload + (format.toLowerCase().contains("xml") == true ? "\r\n" : ""));
    }
  }

  /**
   * Renders one navigation property for a set of binding rows. Each row becomes an id link, a
   * stored bind, a key predicate, or a full inline entry, tried in that order. Inline entries are
   * wrapped first, then every collected link is appended.
   */
  private String buildLinkPayload(String entitySet, RequestContext requestContext, ConnectionProperties[] rows, String navProperty, boolean multiValued, String format, String padding, String schemaName) throws ODataException
  {
    double serviceVersion = getServiceVersion();

    StringBuilder payload = new StringBuilder();
    EntityInfo entityInfo = new EntityInfo();
    Hashtable tableColumns = new Hashtable();
    Hashtable keyColumns = new Hashtable();
    boolean loaded = false;
    Vector bindings = new Vector();
    String metadataUri = "http://docs.oasis-open.org/odata/ns";

    // Services below 4.0 use the older data-services namespace in Atom link relations.
    if (serviceVersion < 4.0D)
    {
      metadataUri = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    }

    for (int j = 0; j < rows.length; j++)
    {
      if(this.supportsBinds && (this.useIdUrl) && (!StringUtils.isNullOrEmpty(rows[j].getAt("id", 0))))
      {
        bindings.add(rows[j].getAt("id", 0));
      }
      else if(this.supportsBinds && (this.useIdUrl == false) && (!StringUtils.isNullOrEmpty(rows[j].getAt("odata_bind", 0))))
      {
        bindings.add(rows[j].getAt("odata_bind", 0));
      }
      else if (supportsBinds && (this.useIdUrl == false) && (hasAllKeys(entitySet, rows[j]) == true))
      {
        bindings.add(buildKeyPredicate(null, entitySet, getServiceVersion(), false, rows[j], ""));
      }
      else
      {
        // Target metadata is loaded once, only when the first inline entry is needed.
        if (!loaded)
        {
          loadEntityMetadata(entitySet, requestContext, tableColumns, keyColumns, entityInfo);
        }

        loaded = true;

        String[] columnNames = rows[j].getNames();
        String entryPayload = buildEntityPayloadFor(
          rows[j], 
          format, 
          serviceVersion, 
          entityInfo, 
          tableColumns, 
          keyColumns, 
          columnNames, 
          "", 
          format.equals("application/atom+xml") == true ? 
          padding + "      " : 
          padding + "  ");

        // Inline entries are separated by ",\r\n" in JSON and by "\r\n" otherwise.
        if ((payload.length() > 0) && (!StringUtils.isNullOrEmpty(entryPayload)))
        {
          if (format.toLowerCase().contains("json"))
          {
            payload.append(",\r\n");
          }
          else
          {
            payload.append("\r\n");
          }

        }

        payload.append(entryPayload);
      }
    }

    boolean payloadPresent = false;

    if (!StringUtils.isNullOrEmpty(payload.toString()))
    {
      payloadPresent = true;

      // Atom wraps inline entries in a link with an m:inline feed; the type is "feed" for
      // collections, otherwise "entry".
      if (format.equals("application/atom+xml"))
      {
        payload.insert(0, padding + "<link rel=\"" + metadataUri + "/related/" + navProperty + "\" type=\"application/atom+xml;type=" + (multiValued == true ? 
          "feed" : "entry") + "\" title=\"" + navProperty + "\">\r\n" + padding + "  <m:inline>\r\n" + padding + "    <feed>\r\n");

        payload.append("\r\n" + padding + "    </feed>\r\n" + padding + "  </m:inline>\r\n" + padding + "</link>");
      }
      else
      {
        // JSON writes "nav": followed by the entries, inside brackets when the property is
        // multi-valued.
        payload.insert(0, padding + "\"" + navProperty + "\": " + (multiValued == true ? "[" : "") + "\r\n");
        payload.append(multiValued == true ? "\r\n" + padding + "]" : "");

      }

    }

    for (int k = 0; k < bindings.size(); k++)
    {
      // Atom writes each binding as its own self-closed link; a line break precedes every link
      // after other output.
      if (format.equals("application/atom+xml"))
      {
        if ((k == 0 && payloadPresent == true) || (k > 0))
        {
          payload.append("\r\n");
        }

        payload.append(padding + "<link rel=\"" + metadataUri + "/related/" + navProperty + "\" type=\"application/atom+xml;type=entry\" href=\"" + (String)bindings.elementAt(k) + "\" title=\"" + navProperty + "\"/>");
      }
      else if(StringUtils.isNullOrEmpty((String)bindings.elementAt(k)) == true)
      {
        payload.append(padding + "\"" + navProperty + "@odata.bind\": null");
      }
      else
      {
        if (k == 0) {
          if (payloadPresent)
          {
            payload.append(",\r\n");
          }

          payload.append(padding + "\"" + navProperty + "@odata.bind\": " + (multiValued == true ? "[\r\n" : ""));
        }
        else
        {
          payload.append(",\r\n");
        }

        payload.append(padding + "  \"" + (String)bindings.elementAt(k) + "\"");

        // The array is closed after the last binding only for multi-valued properties.
        if (k == bindings.size() - 1)
        {
          if(multiValued == true)
          {
            payload.append("\r\n  ]");
          }
        }
      }
    }

    return payload.toString();
  }

  /**
   * True only when the row holds every key column exactly once and no non-key column; any other
   * column present makes the row an inline entry instead of a key reference.
   */
  protected boolean hasAllKeys(String tableName, ConnectionProperties row) throws ODataException
  {
    boolean allKeys = true;

    TableDescriptor t = this.getTableRequest(this.connection, this.context, this.requestProperties, "", tableName, true);
    ColumnDefinition[] columns = ConnectionUtils.getTableColumns(this.connection, t.getCatalog(), t.getSchema(), tableName);

    for (int i = 0; i < columns.length; i++)
    {
      if ((columns[i].isKey()) && (row.count(columns[i].getName()) != 1))
      {
        allKeys = false;
        break;
      }
      if ((columns[i].isKey()) || (row.count(columns[i].getName()) < 1))
        continue;
      allKeys = false;
      break;
    }

    return allKeys;
  }

  /**
   * Builds an entry payload without a request type; see buildEntityPayloadForWithPrefix.
   */
  protected String buildEntityPayloadFor(ConnectionProperties row, String format, double serviceVersion, EntityInfo entityInfo, Hashtable<String, EntityObject> tableColumns, Hashtable<String, String> keyColumns, String[] insertColumns, String id, String padding)
    throws ODataException
  {
    return buildEntityPayloadForWithPrefix(row, format, serviceVersion, entityInfo, tableColumns, keyColumns, insertColumns, id, padding, "");
  }

  /**
   * Maps a binding row to entry columns and renders Atom when format is exactly
   * "application/atom+xml", otherwise JSON.
   */
  protected String buildEntityPayloadForWithPrefix(ConnectionProperties row, String format, double serviceVersion, EntityInfo entityInfo, Hashtable<String, EntityObject> tableColumns, Hashtable<String, String> keyColumns, String[] insertColumns, String id, String padding, String requestType)
    throws ODataException
  {
    String entryPayload = "";

    Hashtable columns = new Hashtable();
    mapColumns(columns, row, tableColumns, insertColumns);

    if (format.equals("application/atom+xml"))
    {
      entryPayload = buildAtomPayload(columns, serviceVersion, entityInfo.schemaNamespace, entityInfo.entityName, id, padding, requestType);
    }
    else
    {
      entryPayload = buildJsonPayload(columns, serviceVersion, entityInfo.schemaNamespace, entityInfo.entityName, id, padding, requestType);
    }

    return entryPayload;
  }

  /**
   * Same as buildEntityPayloadForWithPrefix, but the values come from a result row through a
   * column mapping, and member sorting and inline writing can be controlled.
   */
  protected String buildResultPayload(ResultRow colRow, String format, double serviceVersion, EntityInfo entityInfo, Hashtable<String, EntityObject> tableColumns, Hashtable<String, String> keyColumns, ColumnMapping columnMapping, String id, String padding, String requestType, boolean sortMembers, boolean writeInline)
    throws ODataException
  {
    String entryPayload = "";

    Hashtable columns = new Hashtable();
    mapReturnedColumns(columns, colRow, tableColumns, columnMapping);

    if (format.equals("application/atom+xml"))
    {
      entryPayload = buildAtomPayloadWithFormat(columns, serviceVersion, entityInfo.schemaNamespace, entityInfo.entityName, id, padding, requestType, sortMembers, writeInline);
    }
    else
    {
      entryPayload = buildJsonPayloadWithFlag(columns, serviceVersion, entityInfo.schemaNamespace, entityInfo.entityName, id, padding, requestType, sortMembers);
    }

    return entryPayload;
  }

  /**
   * Parses the version string with Locale.US so "4.0" reads as 4.0 in any default locale;
   * unparsable text gives 3.0.
   */
  protected double getServiceVersion() throws ODataException
  {
    return StringUtils.toDouble(getODataVersion(), 3.0D, Locale.US);
  }
  
  /**
   * contentFormat decides by whether it contains "xml". Otherwise JSON is chosen when the table's
   * or the connection's format is "JSON", ignoring case, and Atom in every other case.
   */
  protected String resolveContentType(ContentInfo t) throws ODataException
  {
    String contentType = "application/atom+xml";
    
    if (!StringUtils.isNullOrEmpty(this.contentFormat))
    {
      if (this.contentFormat.toLowerCase().indexOf("xml") > -1)
      {
        contentType = "application/atom+xml";
      }
      else
      {
        contentType = "application/json";
      }
    }
    else
    {
      String schemaContentType = t.getProperty("other:ContentType");
      String connectionContentType = this.connection.getProperty("DataFormat");
      if ((!StringUtils.isNullOrEmpty(schemaContentType)) && (schemaContentType.equalsIgnoreCase("JSON")) || (
        (!StringUtils.isNullOrEmpty(connectionContentType)) && (connectionContentType.equalsIgnoreCase("JSON"))))
      {
        contentType = "application/json";
      }
    }
    
    return contentType;
  }
  
  /**
   * Updates a singleton entity. It loads metadata, writes property and link entries, derives the
   * URL and entity set, adds id and etag, and executes with a CSRF retry. For a response it
   * commits an affected-rows row, then a row holding the returned properties.
   */
  protected void writeSingletonEntity(RequestContext context, Hashtable<String, ColumnDefinition> columnClause, UpdateRequest request, String parentSet, String parentUrl, String parentId, String schemaName, RecordSource additionalRows) throws ODataException
  {
    QueryRequest query = (QueryRequest)context.getAttribute("query");

    TableDescriptor keyTable = getTableRequest(this.connection, context, this.requestProperties, query.getStatement().getParentQuery().getSchema(), query.getStatement().getTableName(), true);
    
    EntityMetadata tableMetadata = ConnectionUtils.getTableMetadata(this.connection, keyTable.getCatalog(), keyTable.getSchema(), query.getStatement().getTableName());
    
    // Entity name and namespace come from the first metadata column.
    this.requestProperties.set("entityname", tableMetadata.getColumnProperty(0, "other:entityname"));
    this.requestProperties.set("schemanamespace", tableMetadata.getColumnProperty(0, "other:schemanamespace"));
    
    this.requestProperties.set("parentType", "Singleton");
    
    // Properties and navigation links must be in requestProperties before the request runs.
    writeNavigationProperties(query, tableMetadata, keyTable, schemaName, columnClause);
    
    String url = keyTable.getProperty("other:TableHref");
    String tableName = "";
    // A parent URL wins. Otherwise an absolute href is split at its last "/": "…/svc/Me/" gives
    // url "…/svc" and entity set "Me".
    if (!StringUtils.isNullOrEmpty(parentUrl))
    {
      this.requestProperties.set("url", parentUrl);
    }
    else if ((!StringUtils.isNullOrEmpty(url)) && (url.startsWith("http")))
    {
      if(url.endsWith("/"))  {
        url = url.substring(0, url.length() - 1);
      }
      
      this.requestProperties.set("url", url.substring(0, url.lastIndexOf("/")));
      tableName = url.substring(url.lastIndexOf("/") + 1);
    }

    if (StringUtils.isNullOrEmpty(tableName))
    {
      tableName = !StringUtils.isNullOrEmpty(parentSet) ? parentSet : keyTable.getTableName();
    }

    this.requestProperties.set("entityset", tableName);
    // parentId must not be null; an empty parentId means the id is built from the key columns of
    // additionalRows.
    this.requestProperties.set("id", !parentId.equals("") ? parentId : buildKeyFromResult(additionalRows, keyTable, getServiceVersion()));

    if (this.useEtags == true)
    {
      String etag = ConnectionUtils.getValue((ValueSet) additionalRows, "etag");

      if (!StringUtils.isNullOrEmpty(etag))
      {
        // transformValue lets subclasses rewrite the etag before it is sent.
        this.requestProperties.set("etag", transformValue(etag));
      }
    }
    
    writeODataVersion(this.requestProperties);
    writeFormat(this.requestProperties, keyTable);
    
    this.requestProperties.set("excludetype", "" + excludeType);
    this.requestProperties.set("useidurl", useIdUrl + "");

    // Overwrites the version written above with its numeric form, e.g. "4" becomes "4.0".
    this.requestProperties.set("odataversion", getServiceVersion() + "");
    
    ConnectionProperties[] rows = fetchWithCsrfRetry(request);

    if (rows.length > 0)
    {
      String predicate = "";
      // The affected-rows row is committed before the returned entity's row.
      this.context.setRowValue("@affectedrows", "1");
      this.context.commitRow();

      // With id URLs on and no id returned, a predicate is built from the returned row's key
      // columns. Without id URLs, keys are parsed back from the returned id.
      if ((this.useIdUrl) && (StringUtils.isNullOrEmpty(rows[0].get("id"))))
      {
        predicate = buildKeyPredicateFromTable(null, keyTable, getServiceVersion(), true, rows[0], "");
      }
      else if ((this.useIdUrl == false) && (!StringUtils.isNullOrEmpty(rows[0].get("id"))))
      {
        applyFunctionParameters(rows[0], context, rows[0].get("id"), tableMetadata);
      }

      Hashtable<String, String> columnValues = new Hashtable<String, String>();

      if ((this.useIdUrl) && (!StringUtils.isNullOrEmpty(predicate)))
      {
        columnValues.put("id", predicate);
      }

      // The predicate, when present, is written as "id" on the committed row.
      writeEntryProperties(rows[0], true, new Hashtable<String, String>(), "", "", 1, false, 0, columnValues, new ArrayList<String>());
    }
  }
  
	/**
	 * Writes a property entry for each statement column known to the entity, then stores the
	 * rendered navigation links as "link".
	 */
	public void writeNavigationProperties(QueryRequest request, EntityMetadata entityMetadata, TableDescriptor keyTable, String schemaName, Hashtable<String, ColumnDefinition> keyColumns) throws ODataException
	{
	  for (PropertyExpression p : request.getStatement().getColumns())
	  {
	    if (entityMetadata.hasColumn(p.getName()))
	    {
	      String value = this.readPropertyValue(p, p.getExpression().getBody());
	
	      ColumnDefinition column = entityMetadata.getColumn(p.getName());
	
	      writePropertyValue(column, value, keyTable, schemaName, keyColumns);
	    }
	  }
	
	  // The link format follows resolveContentType for the table.
	  String navigationLinks = this.buildEntries(this.collectNavigationEntries(entityMetadata, request), this.resolveContentType(keyTable), "  ", schemaName);
	
	  this.requestProperties.set("link", navigationLinks);
	}

  /**
   * Reads a column's new value. A ByteArrayInputStream body is drained in 1024-byte chunks and
   * decoded chunk by chunk; any other body is read with the connection charset, and null columns
   * give null.
   */
  protected String readPropertyValue(PropertyExpression p, ResponseBody responseBody) throws ODataException
  {
    String value = null;

    if (responseBody.getStream() instanceof ByteArrayInputStream)
    {
      ByteArrayInputStream input = (ByteArrayInputStream)responseBody.getStream();

      int read = 0;
      while ((read = input.read(this.readBuffer, 0, 1024)) != -1)
      {
        this.streamBuffer.append(StringUtils.decodeText(
          StringUtils.bytesToString(this.readBuffer, 0, read)));
      }

      value = this.streamBuffer.toString();
      // Clears the shared buffer so the next call starts empty.
      this.streamBuffer.setLength(0);
    }
    else
    {
      value = p.isNull() ? null : responseBody.asString("", this.connection.getEncoding().getCharset());
    }

    return value;
  }

  /**
   * Adds one property entry (name, value, null flag, type) to requestProperties. "CData." columns,
   * the id and etag columns, and navigation columns are left out as described below.
   */
  protected void writePropertyValue(ColumnDefinition column, String value, TableDescriptor keyTable, String schemaName, Hashtable<String, ColumnDefinition> keyColumns) throws ODataException
  {
    String internalDataType = column.getProperty("other:internaldatatype");

    if (StringUtils.isNullOrEmpty(internalDataType))
    {
      internalDataType = getEdmTypeName(column.getDataType());
    }

    String columnName = column.getProperty("other:internalcolumnname");

    if (StringUtils.toBoolean(column.getProperty("other:iscollection"), false))
    {
      // Collection types are wrapped, e.g. "Edm.String" becomes "#Collection(Edm.String)".
      internalDataType = "#Collection(" + internalDataType + ")";
    }

    String name = column.getName();

    if ((!StringUtils.isNullOrEmpty(columnName)) && (columnName.startsWith("CData.")))
    {
      return;
    }

    // Id and etag are skipped only for columns without an internal name, and only while id URLs or
    // etags are in use.
    if (StringUtils.isNullOrEmpty(columnName))
    {
      columnName = name;

      if ((columnName.toLowerCase().equals("id")) && (this.useIdUrl))
      {
        return;
      }

      if ((columnName.toLowerCase().equals("etag")) && (this.useEtags))
      {
        return;
      }

    }

    // Navigation columns are never written as properties, and bind-capable columns are also
    // skipped under onlyBindOnNavigations.
    if ((!StringUtils.toBoolean(column.getProperty("other:isnavigation"), false)) && ((!this.onlyBindOnNavigations) || (StringUtils.isNullOrEmpty(column.getProperty("other:navigationentityset")))))
    {
      this.requestProperties.set("propertyname#", columnName);
      // A null value is sent as the text "null" with propertyisnull "true".
      this.requestProperties.set("propertyvalue#", value == null ? "null" : value);
      this.requestProperties.set("propertyisnull#", (value == null) + "");
      this.requestProperties.set("propertytype#", internalDataType);
    }
  }

  /**
   * Maps flattened response names to column names, both in lower case. Example: internal
   * "Address.City" flattens to "address_city" and maps to column "addresscity". Names that already
   * match their column are left out.
   */
  public Hashtable<String, String> buildColumnMapping(ColumnDefinition[] columns, boolean forInsert, boolean isBatch) throws ODataException
  {
    EntityMetadata entityMetadata = new EntityMetadata(columns);
    Hashtable<String, String> columnMapping = new Hashtable<String, String>();

    // All three etag spellings that responses may use map to the etag column.
    if (this.useEtags)
    {
      columnMapping.put("_@etag", "etag");
      columnMapping.put("entry:entry_etag", "etag");
      columnMapping.put("odata.etag", "etag");
    }

    for (ColumnDefinition column : columns)
    {
      String internalColumnName = column.getProperty("other:internalcolumnname");

      if (StringUtils.isNullOrEmpty(internalColumnName) || internalColumnName.indexOf("CData.") == 0) {
        continue;
      }
      if (StringUtils.toBoolean(column.getProperty("other:isnavigation"), false))
      {
        continue;
      }

      String currentColumn = internalColumnName.replace(".", "_").replace("/", "_");

      if (StringUtils.equalsIgnoreCase(currentColumn, column.getName()))
      {
        continue;
      }

      String lowerColumn = currentColumn.toLowerCase();
      // Outside inserts, columns named "etag" or "etag" plus digits (e.g. "etag2") are left out so
      // they do not shadow the real etag.
      if (((!forInsert) && (this.useEtags) && (lowerColumn.indexOf("etag") == 0) && (lowerColumn.length() == 4 || StringUtils.isNumeric(lowerColumn.substring(4)))))
      {
        continue;
      }
      
      // For single inserts, a flattened name that is itself a column is left out.
      if((forInsert && (!isBatch) && entityMetadata.hasColumn(lowerColumn)))
      {
        continue;
      }

      columnMapping.put(lowerColumn.toLowerCase(), column.getName().toLowerCase());
    }

    return columnMapping;
  }

  /**
   * True when the column carries other:parententityset.
   */
  public static boolean hasParentEntitySet(ColumnDefinition col) throws ODataException
  {
    boolean hasParent = true;
    if (StringUtils.isNullOrEmpty(col.getProperty("other:parententityset")))
    {
      hasParent = false;
    }

    return hasParent;
  }

  /**
   * Internal column name, else the column name, else "" for a null column.
   */
  public static String getColumnName(ColumnDefinition col) throws ODataException
  {
    String columnName = "";
    if (col != null)
    {
      columnName = col.getProperty("other:internalcolumnname");
      if (StringUtils.isNullOrEmpty(columnName))
        columnName = col.getName();
    }
    return columnName;
  }

  /**
   * Hashes at most the first 128 characters of the name; e.g. a 200-character name is cut to 128
   * before hashing.
   */
  protected String encodeName(String name)
  {
    nameBuffer.setLength(0);
    nameBuffer.append(name);

    if (nameBuffer.length() > 127)
    {
      nameBuffer.delete(128, nameBuffer.length());
    }

    return this.digester.hash(nameBuffer);
  }

  /**
   * Decides whether a read must expand the parent entity. Inserts never expand. A parent key with
   * no value forces expansion, or raises an error listing the columns when the service cannot
   * expand. Otherwise it expands when the query selects all columns or expands a non-key parent
   * column.
   */
  public static boolean requiresNavigationExpand(ColumnDefinition[] columns, ConfigSource props, QueryContext queryContext, boolean isInsert)
    throws ODataException
  {
    if(isInsert)
    {
      return false;
    }
    
    boolean supportsExpand = StringUtils.toBoolean(props.getProperty("SupportsExpand"), true);
    boolean needExpand = false;
    List navList = new ArrayList();

    for (ColumnDefinition col : columns)
    {
      if (StringUtils.isNullOrEmpty(col.getProperty("other:parententityset"))) {
        continue;
      }
      if (col.isKey())
      {
        EntityObject entityCol = new EntityObject(col);
        entityCol.isKey = true;

        // Only parent key columns without a value in the query's values matter here.
        if (StringUtils.isNullOrEmpty(ConnectionUtils.getValue((ValueSet) queryContext.getValues(), entityCol.name)))
        {
          if ((supportsExpand != true) && (isInsert == false))
          {
            navList.add(entityCol.name);
          }
          else
          {
            needExpand = true;
            break;
          }
        }
      }
    }

    // Fails with the names of every unfilled parent key when expansion is unavailable.
    if (navList.size() > 0)
    {
      throw new ODataQueryException("ODataQuery", StringUtils.join(navList));
    }

    boolean includeParents = StringUtils.toBoolean(props.getProperty("IncludeNavigationparentColumns"), true);

    // Expansion is already required, unsupported, or turned off for parent columns; no further
    // checks are needed.
    if ((needExpand == true) || (supportsExpand != true) || (includeParents != true))
    {
      return needExpand;
    }

    EntityMetadata entityMetadata = new EntityMetadata(columns);

    for (PropertyExpression p : queryContext.getColumns())
    {
      // Selecting all columns pulls in parent columns, so expansion is needed.
      if (p instanceof AllColumnsClause)
        return true;
      if ((!(p instanceof ExpandClause)) || (!entityMetadata.hasColumn(p.getName())))
        continue;
      ColumnDefinition column = entityMetadata.getColumn(p.getName());

      if ((!StringUtils.isNullOrEmpty(column.getProperty("other:parententityset"))) && (!column.isKey()))
      {
        return true;
      }

    }

    return needExpand;
  }

  /**
   * Finds an entity type in the first schema that has it, trying the exact name, then swapping
   * alias and namespace. Example: alias "Self", namespace "My.Model", typeName "Self.Order" is
   * looked up as "My.Model.Order".
   */
  protected static EntityType lookupEntry(Vector<Schema> schemas, String typeName)
  {
    EntityType entityType = null;
    for (Schema schema : schemas)
    {
      if (schema.entityTypes.containsKey(typeName))
      {
        entityType = schema.entityTypes.get(typeName);
      }
      else if (typeName.indexOf(schema.alias + ".") > -1)
      {
        String unqualifiedName = typeName.substring(schema.alias.length() + 1);
        if (schema.entityTypes.containsKey(schema.namespace + "." + unqualifiedName))
        {
          entityType = schema.entityTypes.get(schema.namespace + "." + unqualifiedName);
        }
      }
      else if (typeName.indexOf(schema.namespace + ".") > -1)
      {
        String unqualifiedName = typeName.substring(schema.namespace.length() + 1);
        if (schema.entityTypes.containsKey(schema.alias + "." + unqualifiedName))
        {
          entityType = schema.entityTypes.get(schema.alias + "." + unqualifiedName);
        }
      }
      if (entityType != null)
        break;
    }
    return entityType;
  }

  /**
   * Hook for subclasses; this class returns no prefix.
   */
  protected String getDefaultPrefix() throws ODataException
  {
    return "";
  }

  /**
   * Hook for subclasses; by default every row gets the default prefix.
   */
  protected String getPrefixFor(ResultRow row) throws ODataException
  {
    return getDefaultPrefix();
  }

  /**
   * Caches the CSRF token, cookies and detected service version from metadata response headers on
   * the connection. Each value is set only while still empty, so the first header found wins.
   */
  protected static void detectServiceVersion(boolean isRead, ConnectionSettings connection, ConnectionProperties metadataResponseProps)
    throws ODataException
  {
    // Runs when headers exist and the version is undetected, or, for reads, when no token is
    // cached yet.
    if ((((isRead) && (StringUtils.isNullOrEmpty(connection.getProperty("_sapcsrftoken")))) || 
      (StringUtils.isNullOrEmpty(connection.getProperty("_DetectedODataVersion")))) && 
      (metadataResponseProps.count("odata:header_name") > 0))
    {
      int headerCount = metadataResponseProps.count("odata:header_name");
        
      for (int i = 0; i < headerCount; i++)
      {
        String headerName = metadataResponseProps.getAt("odata:header_name", i);

        if ((StringUtils.isNullOrEmpty(connection.getProperty("_sapcsrftoken"))) && (StringUtils.isNullOrEmpty(headerName) == false) && (StringUtils.equalsIgnoreCase(headerName, "X-CSRF-Token")))
        {
          connection.setProperty("_sapcsrftoken", metadataResponseProps.getAt("odata:header_value", i));
        }
        else if ((StringUtils.isNullOrEmpty(connection.getProperty("_sapcookie"))) && (StringUtils.isNullOrEmpty(headerName) == false) && (StringUtils.equalsIgnoreCase(headerName, "cookies")))
        {
          connection.setProperty("_sapcookie", metadataResponseProps.getAt("odata:header_value", i));
        }
        else if ((StringUtils.isNullOrEmpty(connection.getProperty("_DetectedODataVersion"))) && (StringUtils.isNullOrEmpty(headerName) == false) && (StringUtils.equalsIgnoreCase(headerName, "OData-Version")))
        {
          String headerValue = metadataResponseProps.getAt("odata:header_value", i);

          // Parameters after ';' are dropped, e.g. "2.0;NetFx" becomes "2.0". OData-Version and
          // DataServiceVersion feed the same cached value.
          if (headerValue.indexOf(';') > -1)
          {
            headerValue = headerValue.substring(0, headerValue.indexOf(';'));
          }

          connection.setProperty("_DetectedODataVersion", headerValue);
        }
        else if ((StringUtils.isNullOrEmpty(connection.getProperty("_DetectedODataVersion"))) && (StringUtils.isNullOrEmpty(headerName) == false) && (StringUtils.equalsIgnoreCase(headerName, "DataServiceVersion")))
        {
          String headerValue = metadataResponseProps.getAt("odata:header_value", i);

          if (headerValue.indexOf(';') > -1)
          {
            headerValue = headerValue.substring(0, headerValue.indexOf(';'));
          }

          connection.setProperty("_DetectedODataVersion", headerValue);
        }
      }
    }
  }

  /**
   * Looks up a table descriptor, using the context's connection when none is given. A schema comes
   * from the argument or from getSchemaValue, and without either the lookup ignores schemas.
   */
  protected static TableDescriptor getTableRequest(ConnectionSettings config, RequestContext context, ConnectionProperties props, String schemaName, String tableName, boolean createIfNotFound)
    throws ODataException
  {
    if (config == null)
    {
      config = (ConnectionSettings)context.getAttribute("connection");
    }

    String schemaValue = getSchemaValue(config, props);

    if ((StringUtils.isNullOrEmpty(schemaName)) && (StringUtils.isNullOrEmpty(schemaValue)))
    {
      return ConnectionUtils.getTable(config, tableName, createIfNotFound);
    }

    return ConnectionUtils.getTableIn(config, config.getCatalog(), StringUtils.coalesce(schemaName, schemaValue), tableName, createIfNotFound, false);
  }

  /**
   * When a schema property is configured, its value comes from the connection, else from props;
   * otherwise the connection's default schema is used. A null connection gives "".
   */
  protected static String getSchemaValue(ConnectionSettings config, ConnectionProperties props)
    throws ODataException
  {
    if (config == null)
    {
      return "";
    }

    String schemaValue = "";
    String schemaProperty = config.getSetting(ProviderSettingKey.SchemaProperty, (String)null);

    if (!StringUtils.isNullOrEmpty(schemaProperty))
    {
      schemaValue = config.getProperty(schemaProperty);

      if ((StringUtils.isNullOrEmpty(schemaValue)) && (props != null))
      {
        schemaValue = props.get(schemaProperty);
      }

    }
    else
    {
      schemaValue = config.getDefaultSchema();
    }

    return schemaValue;
  }

  /**
   * Falls back to the parent query's schema when no configured schema value exists.
   */
  protected static String getSchemaValueOrDefault(ConnectionSettings connectionSettings, ConnectionProperties props, ParentQuery parentQuery)
    throws ODataException
  {
    String schemaValue = getSchemaValue(connectionSettings, props);

    if ((StringUtils.isNullOrEmpty(schemaValue)) && (parentQuery != null))
    {
      schemaValue = parentQuery.getSchema();
    }
    return schemaValue;
  }

  /**
   * Ensures requestProperties carry a current CSRF token and its cookies. A fresh token is fetched
   * when the token or cookie is missing.
   */
  protected void ensureCsrfToken() throws ODataException
  {
    // Reentrancy guard: a token request that itself passes through here returns at once.
    if (this.context.getAttribute("EnsuringCSRF") != null)
    {
      return;
    }

    this.context.setAttribute("EnsuringCSRF", "true");

    if ((StringUtils.isNullOrEmpty(this.connection.getProperty("_sapcsrftoken"))) || (StringUtils.isNullOrEmpty(this.connection.getProperty("_sapcookie"))))
    {
      // Blanks the first stale X-CSRF-Token header entry so the fetch does not send it.
      for (int j = 0; j < this.requestProperties.count("header:name"); j++)
      {
        if (this.requestProperties.getAt("header:name", j).equals("X-CSRF-Token"))
        {
          this.requestProperties.setAt("header:name", null, j);
          this.requestProperties.setAt("header:value", null, j);
          break;
        }

      }

      CsrfRequest csrfRequest = new CsrfRequest();
      this.context.requestCsrfToken(csrfRequest, this.requestProperties);
    }

    // A token cached on the connection is added as a header for this request.
    if (!StringUtils.isNullOrEmpty(this.connection.getProperty("_sapcsrftoken")))
    {
      this.requestProperties.add("header:name", "X-CSRF-Token");
      this.requestProperties.add("header:value", this.connection.getProperty("_sapcsrftoken"));
    }

    if (!StringUtils.isNullOrEmpty(this.connection.getProperty("_sapcookie"))) {
      ConnectionUtils.applyCookies(this.connection.getProperty("_sapcookie"), this.requestProperties);
    }

    // Clears the guard so later requests can refresh the token again.
    this.context.setAttribute("EnsuringCSRF", null);
  }

  /**
   * Runs an update. On a "403 Forbidden" with CSRF enabled, it clears the cached token, fetches a
   * new one and retries once; a second failure propagates.
   */
  protected void executeWithCsrfRetry(UpdateRequest nativeRequest, ExecutionOptions batchProperties) throws ODataException
  {
    try
    {
      this.context.executeUpdate(nativeRequest, this.requestProperties, batchProperties);
    }
    catch (ODataException ex)
    {
      if ((this.useCsrfToken == true) && (StringUtils.errorMessage(ex).contains("403 Forbidden") == true))
      {
        this.connection.setProperty("_sapcsrftoken", "");
        ensureCsrfToken();
        this.context.executeUpdate(nativeRequest, this.requestProperties, batchProperties);
      }
      else
      {
        throw ex;
      }
    }
  }

  /**
   * Query counterpart of executeWithCsrfRetry, with the same single retry after a 403.
   */
  protected ConnectionProperties[] fetchWithCsrfRetry(UpdateRequest nativeRequest) throws ODataException
  {
    try
    {
      return this.context.executeQuery(nativeRequest, this.requestProperties);
    }
    catch (ODataException ex)
    {
      if ((this.useCsrfToken == true) && (StringUtils.errorMessage(ex).contains("403 Forbidden") == true))
      {
        this.connection.setProperty("_sapcsrftoken", "");
        ensureCsrfToken();
        return this.context.executeQuery(nativeRequest, this.requestProperties);
      }

      throw ex;
    }
  }

  /**
   * Hook for subclasses to rewrite values such as etags; returns the value unchanged here.
   */
  protected String transformValue(String value) throws ODataException
  {
    return value;
  }

  /**
   * Reads the response for the given properties into a ResponseReader and returns its result.
   */
  public static ResponseResult executeAndRead(RequestContext context, ConnectionProperties properties) throws ODataException
  {
    ResponseReader responseReader = new ResponseReader();
    context.readResponse(responseReader, properties);
    return responseReader.getResult();
  }

  /**
   * Builds a populated parameter row holding only the key columns of a result row, named by the
   * mapping's column names.
   */
  protected static ConnectionProperties buildRequestParams(RequestContext context, ResultRow colRow, ColumnMapping mapping)
    throws ODataException
  {
    ConnectionProperties params = context.createProperties();
    params.setPopulated(true);

    for (int j = 0; j < mapping.columnDefinitions.length; j++)
    {
      if ((mapping.columnDefinitions[j] == null) || (!mapping.columnDefinitions[j].isKey())) {
        continue;
      }
      params.set(mapping.columnNames[j], colRow.getValue(mapping.columnIndexes[j]));
    }

    return params;
  }

  /**
   * Rejects "CData." columns, null values for non-nullable columns, and empty strings unless
   * allowEmptyKeyUpdate is set.
   */
  private boolean isValidValue(EntityObject col, String value)
  {
    if (col.internalName.startsWith("CData."))
    {
      return false;
    }

    if (value == null && !col.isNullable)
    {
      return false;
    }
    if ("".equals(value) && !this.allowEmptyKeyUpdate)
    {
      return false;
    }
    return true;
  }

  /**
   * Writes one status row per child key: success flag, null, error text, null, "1" or "0", then
   * key values. Inserts report a single "Id" column; other operations report one column per key.
   */
  protected void writeResultRows(RequestContext requestContext, ResultSink resultSet, Hashtable<String, String> keyColumnNames, ConnectionProperties[] childKeys, boolean isInsert, Vector childKeyRows)
    throws ODataException
  {
    ColumnDefinition[] columns = null;

    if (isInsert)
    {
      columns = new ColumnDefinition[1];
      columns[0] = new ColumnDefinition("Id", java.sql.Types.VARCHAR, 2000);
    }
    else
    {
      columns = new ColumnDefinition[keyColumnNames.size()];

      Enumeration e = keyColumnNames.keys();
      int keys = 0;

      while (e.hasMoreElements())
      {
        String colName = (String)e.nextElement();

        // Result columns are named after the key's column names, not the internal names.
        columns[(keys++)] = new ColumnDefinition(keyColumnNames.get(colName), java.sql.Types.VARCHAR, 255);
      }

    }

    if (this.resultWriter == null)
    {
      this.resultWriter = resultSet.createWriter();
      this.resultWriter.setColumns(columns);
    }

    // The new columns are appended to the result set's column list, after the five status columns
    // in each row.
    List totalColumns = resultSet.getColumns();

    for (ColumnDefinition column : columns)
    {
      totalColumns.add(column);
    }

    int columnCount = totalColumns.size();

    for (int j = 0; j < childKeys.length; j++)
    {
      ConnectionProperties row = childKeys[j];
      Vector outputRow = new Vector(columnCount);

      String error = row.get("error_message");
      boolean isSuccess = StringUtils.isNullOrEmpty(error);

      outputRow.add(StringUtils.booleanToString(isSuccess));

      outputRow.add(null);
      outputRow.add(error);
      outputRow.add(null);

      outputRow.add(isSuccess == true ? "1" : "0");

      for (ColumnDefinition column : columns)
      {
        // Precomputed key rows, when given, are matched to childKeys by position.
        if (childKeyRows != null)
        {
          Hashtable currentRow = (Hashtable)childKeyRows.get(j);
          if(currentRow.containsKey(column.getName()))
          {
            outputRow.add(currentRow.get(column.getName()));
          }
          else
          {
            outputRow.add(null);
          }
        }
        else
        {
          String nativeValue = row.get(column.getName());

          // With a single key column, a missing value falls back to the row's "@id_" entry.
          if ((StringUtils.isNullOrEmpty(nativeValue)) && (keyColumnNames.size() == 1))
          {
            nativeValue = row.get("@id_");
          }
          outputRow.add(nativeValue);
        }
      }
      try
      {
        this.resultWriter.writeRow(outputRow);
      }
      catch (Exception e)
      {
        // Writer failures are rethrown as ODataException carrying the cause's message.
        throw new ODataException("", ServiceException.messageOf(e), e);
      }
    }

  }

}
