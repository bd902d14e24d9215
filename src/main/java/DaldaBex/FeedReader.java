/*
 * Reads an OData feed for a SQL-style query and turns each result into output rows, one page at a
 * time. loadFeed gathers table and column metadata, sets up an ODataQueryBuilder from connection
 * settings, then chooses the request URL: an id URL from the where clause, a key-built navigation
 * search, a subclass-supplied href, a pending page token or the table href. It writes top, skip,
 * select, filter, orderby, expand and count into requestProperties and starts context.read with
 * this object as the receiver. Results arriving at setPendingResult are handled one behind by
 * processPage, which tracks nextLink, pendingRabbitHole and rowsRead. Pages found along the way
 * are then queued on the page provider. Tables flagged executeAsSP skip all of this and run a
 * stored procedure instead.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Paging state such as firstPage, lastLink, pendingLinks and cdataOffsetCounter lives in fields
 * and is never reset by loadFeed, so it carries over if loadFeed runs twice on one instance; only
 * rowsRead is reset there.
 */
public class FeedReader extends ODataRequestHandler implements UpdateRequest, ExecutionOptions {
    /**
     * Created in loadFeed when null, so a subclass may supply a preconfigured builder before the
     * read.
     */
    protected ODataQueryBuilder queryOptions = null;
    /**
     * url, urlType and tableHref are used only when tableHref is non-empty and no other URL was
     * resolved; url must also be empty for useLinksOnly to be chosen.
     */
    protected String url = "";
    protected String urlType = "";
    protected String tableHref = "";
    /**
     * When set, it replaces the table name as the "entityset" request property and as the entity
     * set passed to formatKey.
     */
    protected String entitySetName = "";
    /**
     * Takes precedence over the table's other:TableKind through coalesce.
     */
    protected String tableKind = "";
    protected String parentType = "";
    /**
     * The supports* flags start true and loadFeed turns them off for id URLs, single-entity
     * targets and count-only queries; supportsFilter also follows the SupportsFilter connection
     * setting.
     */
    protected boolean supportsOrderBy = true;
    protected boolean supportsTop = true;
    protected boolean supportsSkip = true;
    protected boolean supportsFilter = true;
    /**
     * When true, followLink drops the parent/child navigation properties for any link that has no
     * $expand.
     */
    protected boolean clearNavigationState = true;
    /**
     * Only affects the page size chosen on the first client-side peek.
     */
    protected boolean useTopForPaging = true;
    /**
     * Caps the top value when positive: a LIMIT of 5000 with maxTop 1000 sends top 1000; 0 means
     * no cap.
     */
    protected int maxTop = 0;
    /**
     * When true, processPage gets the next link from buildHeaderQuery instead of the meta:nextpage
     * annotation.
     */
    protected boolean serverSidePaging = false;
    /**
     * Read from useClientSidePaging in loadFeed unless a subclass already set it true.
     */
    protected boolean clientSidePaging = false;
    protected boolean urlResolvedBySearch = false;

    /**
     * Column name to where-clause value, filled by loadKeyValues and loadReflectValues and handed
     * to writeEntryProperties with every result.
     */
    protected Hashtable<String, String> reflectMap = new Hashtable<>();

    /**
     * Lowercased names of TIMESTAMP columns whose internal type is Edm.DateTime, gathered only
     * when a time zone is set.
     */
    protected List<String> dateTimeColumns = new ArrayList<>();
    /**
     * Last path segment of a navigation href; while it is non-empty, hasMorePages reports true.
     */
    protected String pushOnNavigation = "";
    /**
     * Holds one result back: each setPendingResult call processes the previous result, and
     * loadFeed processes the last one after the read returns.
     */
    private ConnectionProperties previousResult = null;
    protected boolean supportsLike = true;
    protected boolean supportsFormulas = false;
    /**
     * -1 means no client-side offset; cdataOffsetCounter starts at skipCount + 1, so 0 when
     * unused.
     */
    protected int skipCount = -1;
    /**
     * Count-annotation copying and the meta:keeppaging check run only while this is true, i.e. on
     * the first result processed.
     */
    private boolean firstPage = true;
    protected boolean useCDataOffset = false;
    /**
     * Set when the first result carries meta:keeppaging; it changes how loadFeed queues the next
     * page.
     */
    private boolean keepPaging = false;
    /**
     * Counts results passed through processPage, starting from 0 or from the row count carried in
     * a "rows|url" token.
     */
    protected int rowsRead;
    /**
     * 0 means no row limit; otherwise queuePage stops queueing once rowsRead reaches it.
     */
    protected int topLimit;
    private int cdataOffsetCounter;
    /**
     * nextLink is the page to request next, lastLink stops the same link from being added to
     * pendingLinks twice in a row, and currentLink is the token written with each row.
     */
    private String nextLink = "";
    private String lastLink = "";
    private String currentLink = "";
    /**
     * Rest of a "rabbithole=a|b" chain, kept as "rabbithole=b" while "a" is followed.
     */
    private String pendingRabbitHole = "";
    /**
     * Built just before the read because processPage passes it to writeEntryProperties for every
     * result.
     */
    private Hashtable<String, String> columnMapping = new Hashtable<String, String>();

    protected QueryRequest query = null;
    /**
     * Next-page links collected by processPage and queued through queuePage at the end of
     * loadFeed.
     */
    protected ArrayList<String> pendingLinks = new ArrayList<>();
    /**
     * With an OffsetPageProvider, true means read now instead of queueing a first peek page and
     * returning.
     */
    protected boolean skipPageQueue = false;

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    public void execute(RequestContext context) throws ODataException {
        this.configure(context);
        this.loadFeed(context);
    }

    public void loadFeed(RequestContext context) throws ODataException {
        // Kept in a field so processPage can apply the statement's column list to the first
        // result.
        query = (QueryRequest) context.getContext("query");
        QueryContext queryInfo = query.getQueryContext();
        String tableName = queryInfo.getTableName();
        TableDescriptor tableInfo = ODataRequestHandler.getTableRequest(connection, context, requestProperties,
                queryInfo.getTableIdentifier().getSchema(), tableName, true);
        // The query's own schema wins; an empty one falls back to the schema of the resolved
        // table.
        ColumnDefinition[] columns = ConnectionUtils.getColumns(context, queryInfo.getTableIdentifier().getCatalog(),
                StringUtils.isNullOrEmpty(queryInfo.getTableIdentifier().getSchema()) ? tableInfo.getSchema() : queryInfo.getTableIdentifier().getSchema(), tableName);
        String executeAsSPFlag = tableInfo.getProperty("other:executeAsSP");
        // Stored-procedure tables are read through the SQL executor, so none of the OData setup
        // below runs.
        if (StringUtils.toBoolean(executeAsSPFlag, false)) {
            executeStoredProcedure(queryInfo, tableName, columns);
            return;
        }

        if (queryOptions == null) {
            queryOptions = new ODataQueryBuilder();
        }
        // FeedURL overrides the service root and may also supply an XPath hint from the table;
        // without either, the "url" property is used.
        if (!StringUtils.isNullOrEmpty(requestProperties.getProperty("FeedURL"))) {
            this.serviceRoot = requestProperties.getProperty("FeedURL");
            if (!StringUtils.isNullOrEmpty(tableInfo.getProperty("other:feedpotentialxpath"))) {
                requestProperties.setProperty("FeedPotentialXpath", tableInfo.getProperty("other:feedpotentialxpath"));
            }
        }
        if (StringUtils.isNullOrEmpty(this.serviceRoot))
            this.serviceRoot = requestProperties.getProperty("url");
        supportsFilter = connection.getBoolean("SupportsFilter", supportsFilter);
        // Without filter support top is turned off as well.
        if (!supportsFilter)
            supportsTop = false;
        boolean supportsExpand = StringUtils.toBoolean(connection.getProperty("SupportsExpand"), true);
        supportsFormulas = connection.getBoolean("SupportsFormulas", supportsFormulas);
        supportsLike = connection.getBoolean("SupportsLike", supportsLike);
        queryOptions.setUseGmt(connection.getBoolean("UseGMT", false));
        // convertdatetimetogmt wins when it is true; otherwise ConvertToGMT decides.
        queryOptions.setConvertToGmt(connection.getBoolean("convertdatetimetogmt", false) ?
                connection.getBoolean("convertdatetimetogmt", false) :
                connection.getBoolean("ConvertToGMT", false));
        queryOptions.setDateFormat(getDateFormat());
        queryOptions.setDateTimeFormat(getDateTimeFormat());
        queryOptions.setDateTimeOffsetFormat(getDateTimeOffsetFormat());
        queryOptions.setTimeZone(timeZone);
        queryOptions.setAllowFormula(supportsFormulas);
        queryOptions.setAllowLike(supportsLike);
        queryOptions.setSortKeysInUrl(sortKeysInUrl);
        queryOptions.setSupportsGetOnPKFilter(connection.getBoolean("SupportsGetOnPKFilter", true));
        queryOptions.setMaxUrlLength(connection.getInt("MaxFilterLength", queryOptions.getMaxUrlLength()));
        // Inline count stays on only if the builder already allows it and SupportsCount is not
        // false.
        queryOptions.setAllowInlineCount(queryOptions.allowInlineCount && connection.getBoolean("SupportsCount", true));
        if (!clientSidePaging)
            clientSidePaging = useClientSidePaging();

        String collection = null;
        String entitySet = null;
        String kind;
        // Both branches publish the same "entityset" property; the only difference is whether
        // entitySetName or the table name is used.
        if (StringUtils.isNullOrEmpty(entitySetName)) {
            collection = tableInfo.getTableName();
            entitySet = collection;
            requestProperties.setProperty("entityset", collection);
        } else {
            collection = entitySetName;
            entitySet = collection;
            requestProperties.setProperty("entityset", collection);
        }

        kind = StringUtils.coalesce(tableKind, tableInfo.getProperty("other:TableKind"));
        boolean isNavigation = false;
        // Navigation tables address a child through its parent, so the id-URL shortcut is turned
        // off for them.
        if (StringUtils.equalsIgnoreCase(kind, "navigation_set") || StringUtils.equalsIgnoreCase(kind, "navigation_single")) {
            isNavigation = true;
            useIdUrl = false;
        }
        queryOptions.setNavigationKind(kind);
        queryOptions.setAnyKeyword(connection.getProperty("CollectionFilterMode"));
        String schema = ODataRequestHandler.getSchemaValueOrDefault(connection, requestProperties, queryInfo.getTableIdentifier());
        queryOptions.setEntitySet(ConnectionUtils.getTableMetadata(context, queryInfo.getTableIdentifier().getCatalog(), schema, tableName));

        // Initialize the version and the date format
        queryOptions.setVersion("" + getServiceVersion());
        queryOptions.setVersion(ContextSetup.getVersion(connection, this.serviceRoot));
        queryOptions.setDateTimeFormat(ContextSetup.getDateTimeFormat(connection, this.serviceRoot));
        queryOptions.setSelectMode(getExpandMode(connection));

        requestProperties.setProperty("useidurl", useIdUrl + "");
        String parentKind = "Collection";
        boolean parentIsSingle = false;
        // For plain tables an empty kind becomes EntitySet and any kind outside EntitySet,
        // Collection, Singleton and Entity becomes Singleton; for example, "Function" ends up as
        // Singleton.
        if (!isNavigation) {
            parentKind = kind;
            if (StringUtils.isNullOrEmpty(parentKind))
                parentKind = "EntitySet";
            if (!parentKind.equals("EntitySet")
                    && !parentKind.equals("Collection")
                    && !parentKind.equals("Singleton")
                    && !parentKind.equals("Entity"))
                parentKind = "Singleton";
            requestProperties.setProperty("parentType", parentKind);
        }
        // First, try to use a URL from the id value from the previous entity.
        boolean resolvedUrl = false;
        boolean navigatedToSearch = false;
        requestProperties.setProperty("urltype", "search");
        String idUrl = "";
        // The id URL is the where-clause value for the "id" column, looked up only when useIdUrl
        // is on.
        if (this.useIdUrl)
            idUrl = ConnectionUtils.getFilterValue(query.getStatement().getWhere(), "id");
        // An id URL names one resource directly, so ordering, top, skip and client paging are all
        // turned off.
        if (!StringUtils.isNullOrEmpty(idUrl)) {
            requestProperties.setProperty("url", idUrl);
            requestProperties.setProperty("urltype", "id");
            resolvedUrl = true;
            // No client-side paging or client-side filtering should be in effect for these types of queries
            clientSidePaging = false;
            supportsOrderBy = false;
            supportsTop = false;
            supportsSkip = false;
        } else if (isNavigation) {
            queryOptions.setNestedExpand(true);
            queryOptions.setEntityKind(kind);
            // From here parentKind means the navigation target: navigation_set gives Collection,
            // anything else gives Entity.
            parentKind = kind.equals("navigation_set") ? "Collection" : "Entity";
            requestProperties.setProperty("navigationType", parentKind);
            parentIsSingle = StringUtils.toBoolean(tableInfo.getProperty("other:ParentIsSingle"), false);
            if (!parentIsSingle)
                requestProperties.setProperty("parentType", "EntitySet");
            else
                requestProperties.setProperty("parentType", parentKind.equals("Collection") ? "EntitySet" : "Singleton");
            // On success the URL was built from key values in the where clause, and the steps
            // below for a non-single parent are skipped.
            resolvedUrl = navigatedToSearch = tryNavigateToSearch(context, requestProperties, tableInfo, columns, queryInfo);
            if (!navigatedToSearch && !parentIsSingle) {
                String href = tableInfo.getProperty("other:TableHref");
                // Otherwise, set the parent, navigation and key properties
                if (StringUtils.isNullOrEmpty(queryOptions.navigationPrefix)) {
                    // The prefix is the last href segment; for example, "Customers/Orders" gives
                    // "Orders".
                    queryOptions.setNavigationPrefix(href.substring(href.lastIndexOf('/') + 1));
                }

                addParentIds(columns, requestProperties);
            }
        }
        // Paging is turned off whenever the target is a single entity: a plain Entity or Singleton
        // table, a navigation without search under a single parent, or a search that lands on an
        // Entity or Singleton.
        if ((!navigatedToSearch && !isNavigation) && (parentKind.equals("Entity") || parentKind.equals("Singleton"))
         || (!navigatedToSearch && isNavigation) && StringUtils.toBoolean(tableInfo.getProperty("other:ParentIsSingle"), false)
         || (navigatedToSearch && (parentKind.equals("Entity") || parentKind.equals("Singleton")))) {
            supportsOrderBy = false;
            supportsTop = false;
            supportsSkip = false;
            clientSidePaging = false;
        }

        // Must run before any getter below (filter, select, apply, orderby, expand, inline count),
        // since they read what it builds.
        queryOptions.buildQuery(queryInfo);

        writeElementMap(requestProperties, columns, isNavigation);

        // This local shadows the tableHref field; the local feeds useLinksOnly and the count-only
        // check, and the field feeds the branch at the later tablehref check.
        String tableHref = queryOptions.formatKey(this.serviceRoot, entitySet, tableInfo.getProperty("other:TableHref"));

        String inlineCount = queryOptions.getInlineCount();
        // A count-only request returns no rows, so selection and paging are turned off; clearing
        // tableHref also rules out useLinksOnly.
        if (StringUtils.equalsIgnoreCase(inlineCount, "CountOnly")) {
            // Override default select list
            this.includeSelect = false;
            supportsOrderBy = false;
            supportsSkip = false;
            supportsTop = false;
            clientSidePaging = false; // by definition, all rows read
            if (!StringUtils.isNullOrEmpty(tableHref))
                tableHref = "";
        }

        PageProvider pageProvider = (PageProvider) context.getContext("pageprovider");
        rowsRead = 0;
        // A LIMIT becomes a row cap only when the builder pushed the whole query to the server,
        // top is supported and the table is not a navigation.
        topLimit = (supportsTop && queryOptions.isComplete() && !isNavigation && queryInfo.getLimit() > -1) ? queryInfo.getLimit() : 0;
        int pageSize = -1;
        // The request's pagesize wins over the PageSize setting, which defaults to 1000; a value
        // such as 0 or -5 raises an error.
        int requestedPageSize = StringUtils.toInt(requestProperties.getProperty("pagesize"), connection.getInt("PageSize", 1000));
        if (requestedPageSize < 1) {
            throw ErrorFactory.create("500", "The given value {0} for the connection property PageSize is invalid. It must be > 0", requestedPageSize);
        }
        String apply = queryOptions.getApply();
        // Plain reads with a known table href, no explicit url and no $apply fetch the href
        // directly as an id URL; root-level filters are turned off further down for this case.
        useLinksOnly = StringUtils.isNullOrEmpty(apply) && supportsFilter && !StringUtils.isNullOrEmpty(tableHref) && StringUtils.isNullOrEmpty(url) && "search".equals(requestProperties.getProperty("urltype"));
        // Initialize the client-side paging when enabled.
        if (clientSidePaging && !useLinksOnly) {
            pageSize = requestedPageSize;
            skipCount = 0;
            if (pageProvider instanceof OffsetPageProvider) {
                useCDataOffset = true;
                // if there is no pending page, peek
                if (StringUtils.isNullOrEmpty(context.getParameter("rows@next"))) {
                    if (!skipPageQueue) {
                        // Rows needed are LIMIT plus OFFSET because the engine skips the offset
                        // itself: LIMIT 10 OFFSET 5 with PageSize 1000 gives a first page of 15.
                        int topValue = (supportsTop && queryOptions.isComplete() && !isNavigation && useTopForPaging && queryInfo.getLimit() > -1) ? queryInfo.getLimit() + Math.max(queryInfo.getOffset(), 0) : 0; // the engine skips the OFFSET rows
                        if (topValue > 0 && topValue < pageSize)
                            pageSize = topValue;
                        ((OffsetPageProvider) pageProvider).setQueued(false);
                        ((OffsetPageProvider) pageProvider).setPageSize(pageSize);
                        ((OffsetPageProvider) pageProvider).addPage("foo");
                        return;
                    } else
                        ((OffsetPageProvider) pageProvider).setQueued(true);
                } else {
                    if (!skipPageQueue) {
                        // Get the skipCount from the token
                        int[] pageSizeRef = new int[1];
                        // The token carries both the skip count and the page size it was built
                        // with.
                        skipCount = OffsetPageProvider.parseToken(context.getParameter("rows@next"), pageSizeRef);
                        pageSize = pageSizeRef[0];
                        int topValue = (supportsTop && queryOptions.isComplete() && !isNavigation && queryInfo.getLimit() > -1) ? queryInfo.getLimit() + Math.max(queryInfo.getOffset(), 0) : 0; // the engine skips the OFFSET rows
                        // If the first page already covered LIMIT plus OFFSET, a later token has
                        // nothing left to read; with LIMIT 10 OFFSET 5, a page of 15 and skip 15,
                        // the method returns.
                        if (skipCount > 0 && topValue > 0 && topValue == pageSize)
                            return;
                    }
                }
            }
        } else if (pageProvider instanceof OffsetPageProvider) {
            if (skipPageQueue) {
                ((OffsetPageProvider) pageProvider).setQueued(true);
            }
        }

        // Follow a pending page token: either a skip count or a direct url to follow
        if (!StringUtils.isNullOrEmpty(context.getParameter("rows@next")) && (!(pageProvider instanceof OffsetPageProvider) || skipPageQueue)) {
            String nextUrl = context.getParameter("rows@next");
            rowsRead = 0;
            if (topLimit > 0) {
                countEnabled = true;
            }
            // A token may start with the number of rows already read
            if (!nextUrl.startsWith("rabbithole=") && !nextUrl.startsWith("cdataoffset=")) {
                if (nextUrl.indexOf("|") > -1) {
                    rowsRead = StringUtils.parseInt(nextUrl.substring(0, nextUrl.indexOf("|")));
                    nextUrl = nextUrl.substring(nextUrl.indexOf("|") + 1);
                }
            }
            if (nextUrl.indexOf("cdataoffset=") > -1) {
                // substring(12) drops the 12-character "cdataoffset=" prefix, so "cdataoffset=300"
                // gives 300; a value that does not parse gives 0.
                skipCount = StringUtils.toInt(nextUrl.substring(12), 0);
            } else {
                followLink(nextUrl);
                resolvedUrl = true;
            }
        }

        // Offset tokens continue from the current skip; without client paging skipCount is -1 and
        // the counter starts at 0.
        cdataOffsetCounter = skipCount + 1;

        String extendSchema = "";
        List<ColumnDefinition> keyColumns = new ArrayList<>();
        // Key columns other than CData.Id are listed by name and Edm type alias; keys OrderID and
        // Line give keynames "OrderID,Line".
        if (!useIdUrl) {
            StringBuilder nameList = new StringBuilder();
            StringBuilder typeList = new StringBuilder();

            for (ColumnDefinition column : columns) {
                String baseName = getColumnName(column);
                if (column.isKey() && !baseName.equals("CData.Id")) {
                    if (nameList.length() > 0) {
                        nameList.append(",");
                        typeList.append(",");
                    }
                    nameList.append(baseName);
                    typeList.append(getEdmTypeAlias(column.getDataType()));
                    keyColumns.add(column);
                }
            }
            requestProperties.setProperty("useidurl", "false");
            requestProperties.setProperty("keynames", nameList.toString());
            requestProperties.setProperty("keytypes", typeList.toString());
        }

        boolean expandNeeded = false;
        // followLink sets directurl, and that link already holds its query string, so no query
        // options are written for it.
        if (StringUtils.isNullOrEmpty(requestProperties.getProperty("directurl"))) {
            String select = queryOptions.getSelect();
            // The LIMIT, capped by maxTop, becomes top; a client-side page size then replaces it.
            if (topLimit > 0 && supportsTop) {
                requestProperties.setProperty("top", (topLimit > maxTop && maxTop > 0 ? maxTop : topLimit) + "");
                countEnabled = true;
            }
            if (pageSize > -1 && supportsTop) {
                requestProperties.setProperty("top", pageSize + "");
            }
            // Client paging sends the running skip count; otherwise the query OFFSET is sent, or
            // an empty string when the offset is -1.
            if (skipCount > -1 && supportsSkip) {
                requestProperties.setProperty("skip", skipCount + "");
            } else if (supportsSkip) {
                requestProperties.setProperty("skip", "" + (queryInfo.getOffset() > -1 ? queryInfo.getOffset() : ""));
            }
            select = buildSelect(select, keyColumns, isNavigation, navigatedToSearch);
            // An $apply aggregation sets the output shape itself, so no select or filter is sent
            // and expansion is treated as needed.
            if (!StringUtils.isNullOrEmpty(apply)) {
                this.includeSelect = false;
                supportsFilter = false;
                expandNeeded = true;
            }
            // Links-only reads use the table href as an id URL; any client-side top/skip set above
            // is removed.
            if (useLinksOnly) {
                requestProperties.setProperty("urltype", "id");
                requestProperties.setProperty("url", tableHref);
                supportsFilter = false; // no filters at the root level
                if (clientSidePaging) {
                    requestProperties.remove("top");
                    requestProperties.remove("skip");
                    clientSidePaging = false;
                }
            }
            requestProperties.setProperty("select", this.includeSelect ? select : "");
            requestProperties.setProperty("filter", supportsFilter ? queryOptions.getFilter() : "");
            requestProperties.setProperty("apply", apply);
            // Ordering is dropped when unsupported, but always kept alongside an $apply.
            requestProperties.setProperty("orderby", !supportsOrderBy && StringUtils.isNullOrEmpty(apply) ? "" : queryOptions.getOrderBy());
            if (inlineCount.equals("CountOnly"))
                clientSidePaging = false;
            requestProperties.setProperty("count", inlineCount);
        }
        // A href set by a subclass is used only when no id, token or search URL was resolved.
        if (!resolvedUrl && !StringUtils.isNullOrEmpty(this.tableHref)) {
            requestProperties.setProperty("tablehref", this.tableHref);
            requestProperties.setProperty("url", url);
            requestProperties.setProperty("urltype", urlType);
        } else {
            String href = tableInfo.getProperty("other:TableHref");
            if (isNavigation) {
                // getBaseHref returns null here, so the table href is used unless a subclass
                // overrides it.
                href = StringUtils.coalesce(this.getBaseHref(), href);
                if (StringUtils.isNullOrEmpty(requestProperties.getProperty("apply"))) {
                    if (StringUtils.equalsIgnoreCase(tableInfo.getProperty("other:TableKind"), "navigation_set"))
                        requestProperties.setProperty("kind", "EntitySet");
                    else
                        requestProperties.setProperty("kind", "Singleton");
                    // For a child under a collection parent, the href is cut back to the parent
                    // and the child segment is sent as pushonnavigation, unless the URL came from
                    // a key search. For example, "Customers/Orders" becomes "Customers" with
                    // pushonnavigation "Orders".
                    if (!parentIsSingle) {
                        if (!navigatedToSearch) {
                            expandNeeded = !StringUtils.isNullOrEmpty(queryOptions.getExpand());
                            requestProperties.setProperty("expand", queryOptions.getExpand());
                            if (!resolvedUrl || requestProperties.getProperty("url").contains("$expand=")) {
                                pushOnNavigation = href.substring(href.lastIndexOf('/') + 1);
                                requestProperties.setProperty("pushonnavigation", pushOnNavigation);
                            }
                        } else {
                            requestProperties.setProperty("parentType", kind.equals("navigation_set") ? "EntitySet" : "Singleton");
                        }
                        href = href.substring(0, href.lastIndexOf('/'));    // Strip off the navigation part on the url
                    }
                } else {
                    // With $apply the same split is done: the last segment becomes
                    // pushOnNavigation and the href is cut back to its parent.
                    if (!StringUtils.isNullOrEmpty(href)) {
                        pushOnNavigation = href.substring(href.lastIndexOf('/') + 1);
                        href = href.substring(0, href.lastIndexOf("/"));
                    }
                }
            } else {
                requestProperties.setProperty("kind", kind);
                // When SupportsExpand is false, no expand is sent and expandNeeded stays false.
                if (supportsExpand) {
                    expandNeeded = !StringUtils.isNullOrEmpty(queryOptions.getExpand());
                    requestProperties.setProperty("expand", queryOptions.getExpand());
                } else {
                    expandNeeded = false;
                }
            }
            // With no href, the table path is built from the service root and the encoded table
            // name.
            if (StringUtils.isNullOrEmpty(href)) {
                href = this.serviceRoot + StringUtils.encodePath(tableName);
            }
            if (!navigatedToSearch) {
                // A URL still marked "search" at this point becomes the entity href, and the table
                // name is recorded alongside it.
                if (requestProperties.getProperty("urltype").equals("search")) {
                    requestProperties.setProperty("url", href);
                    requestProperties.setProperty("urltype", "entityhref");
                    requestProperties.setProperty("tablename", tableName);
                    if (!StringUtils.isNullOrEmpty(extendSchema)) {
                        if (!extendSchema.toLowerCase().startsWith("http://")
                                && !extendSchema.toLowerCase().startsWith("https://")) {
                            int lastSlash = href.lastIndexOf("/");
                            if (lastSlash == href.length() + 1) {
                                href = href.substring(0, href.length() - 1);
                                lastSlash = href.lastIndexOf("/");
                            }
                            extendSchema = href.substring(0, lastSlash) + "/" + extendSchema;
                        }
                        requestProperties.setProperty("url", extendSchema);
                    }
                }
                requestProperties.setProperty("tablehref", href);
            }
        }
        // Must run before the read, because processPage passes dateTimeColumns to
        // writeEntryProperties.
        collectDateColumns(tableInfo);
        if (queryOptions.hasExpandRoot())
            requestProperties.setProperty("nestedExpandNavigationName", queryOptions.expandRoot);
        if (!StringUtils.isNullOrEmpty(parentType))
            requestProperties.setProperty("parenttype", parentType);
        writeODataVersion(requestProperties);
        writeFormat(requestProperties, tableInfo);
        // need to reflect values before the read - they may be added to the URL
        loadReflectValues(columns, "other:reflectvalue", queryInfo.getWhere(), reflectMap);
        // processPage reads columnMapping for every result, so it has to be built before the read
        // starts.
        columnMapping = buildColumnMapping(columns, isNavigation, expandNeeded);

        requestProperties.setProperty("useidurl", "" + useIdUrl);
        // Last hook for subclasses to adjust requestProperties before the request goes out.
        onBeforeRead();
        context.read(null, requestProperties, this);
        // Results reach setPendingResult one behind, so the final result is processed here, with
        // server-side writing allowed.
        processPage(previousResult, true);
        // Relative links are made absolute first. The "cdataoffset" marker becomes a row-count
        // token: PageSize 1000 and skipCount 0 give "1000|cdataoffset=1000".
        if (keepPaging) {
            if (!StringUtils.isNullOrEmpty(nextLink) && !nextLink.startsWith("http")) {
                if (nextLink.startsWith("rabbithole=")) {
                    nextLink = buildRabbitHole(this.serviceRoot, nextLink);
                } else if (nextLink.equals("cdataoffset")) {
                    nextLink = pageSize + "|" + "cdataoffset=" + (skipCount + pageSize);
                } else
                    nextLink = resolveHref(this.serviceRoot, nextLink);
            }
            // Offset providers get the next "cdataoffset=N" token; after a rabbit-hole link, the
            // rest of its chain is read synchronously first unless skipPageQueue is set. Link
            // providers get nextLink itself.
            if (hasMorePages(requestedPageSize)) {
                if (pageProvider instanceof OffsetPageProvider) {
                    if (!skipPageQueue && !StringUtils.isNullOrEmpty(nextLink) && nextLink.startsWith("rabbithole="))
                        followPendingLinks();
                    ((OffsetPageProvider) pageProvider).addPage("cdataoffset=" + cdataOffsetCounter++);
                } else
                    ((LinkPageProvider) pageProvider).addPage(nextLink);
            }
        } else {
            // Without keep-paging, a page is queued only in offset mode, with currentLink as the
            // token.
            if (hasMorePages(requestedPageSize) && !StringUtils.isNullOrEmpty(currentLink) && useCDataOffset) {
                if (pageProvider instanceof OffsetPageProvider) {
                    if (!skipPageQueue && !StringUtils.isNullOrEmpty(nextLink) && nextLink.startsWith("rabbithole="))
                        followPendingLinks();
                    ((OffsetPageProvider) pageProvider).addPage(currentLink);
                } else
                    ((LinkPageProvider) pageProvider).addPage(currentLink);
            }
        }
        // Queue up all pages collected so far
        PageQueue pager = (PageQueue) context.getContext("pageprovider");
        // Each collected link is queued, with the row count as a prefix unless offset tokens are
        // in use.
        for (int i = 0; i < pendingLinks.size(); i++) {
            queuePage(rowsRead, topLimit, this.context, pendingLinks.get(i), !useCDataOffset, pager);
        }
    }

    /**
     * @return true if enough rows were read for a full page, a navigation is pushed, or paging is kept.
     */
    public boolean hasMorePages(int pageSize) {
        // With pageSize 1000, reading 1000 or more results counts as a full page; a pushed
        // navigation or keep-paging also reports more pages regardless of the count.
        return rowsRead >= pageSize || !StringUtils.isNullOrEmpty(pushOnNavigation) || keepPaging;
    }

    public String getBaseHref() throws ODataException {
        // Subclasses may return a parent href for navigations; a null here makes loadFeed fall
        // back to the table href.
        return null;
    }

    /**
     * Called with the entity metadata for each pending result; does nothing by default.
     */
    protected void onPageData(EntityMetadata metadata, ConnectionProperties pending) throws ODataException {
    }

    /**
     * Called right before the read request is issued.
     */
    public void onBeforeRead() throws ODataException {
    }

    protected boolean useClientSidePaging() {
        // Defaults to the UseClientSidePaging connection setting, false when unset; subclasses may
        // override.
        return connection.getBoolean("UseClientSidePaging", false);
    }

    /**
     * Adds the given key columns to the select list, unless the list is empty or contains '*'.
     */
    protected String buildSelect(String select, List<ColumnDefinition> keyColumns, boolean isNavigation, boolean navigatedToSearch)
            throws ODataException {
        // Wrapping both sides in commas matches whole names only: with select "ID2,Name", key "ID"
        // is still appended. Navigation keys are added only if they belong to the parent entity
        // set, or not to it after a key search.
        if (!(StringUtils.isNullOrEmpty(select) || (select.indexOf('*') > -1))) {
            for (ColumnDefinition key : keyColumns) {
                String baseName = getColumnName(key);
                if (("," + select + ",").indexOf("," + baseName + ",") == -1 && (!isNavigation
                        || (isNavigation && !navigatedToSearch && hasParentEntitySet(key))
                        || (navigatedToSearch && !hasParentEntitySet(key))
                ))
                    select += "," + baseName;
            }
        }
        return select;

    }

    private void followPendingLinks() throws ODataException {
        // Reads each link synchronously, then continues with the saved rabbit-hole rest when the
        // read produced no next link. It stops once no rabbit hole is pending or a link carries
        // $expand, in which case that link is only set up and not read here.
        while (!StringUtils.isNullOrEmpty(nextLink)) {
            String link = followLink(nextLink);
            nextLink = "";
            // Stop once no rabbit hole is pending or the link carries an $expand.
            if (StringUtils.isNullOrEmpty(pendingRabbitHole) || link.contains("$expand"))
                break;
            context.read(null, requestProperties, this);
            if (StringUtils.isNullOrEmpty(nextLink)) {
                nextLink = pendingRabbitHole;
                pendingRabbitHole = "";
            }
        }
    }

    /**
     * Points the request properties at the given link and returns the resolved link.
     */
    private String followLink(String link) throws ODataException {
        link = resolveUrl(link);
        // "rabbithole=a|b" yields link "a" and keeps "rabbithole=b" as pending; without a bar the
        // prefix is simply dropped.
        if (link.startsWith("rabbithole=")) {
            if (link.indexOf("|") > -1) {
                String tmp = link.substring("rabbithole=".length());
                this.pendingRabbitHole = "rabbithole=" + tmp.substring(tmp.indexOf('|') + 1);
                tmp = tmp.substring(0, tmp.indexOf('|'));
                link = tmp;
            } else
                link = link.substring("rabbithole=".length());
        }
        // Make sure to clear the navigation state from the parent => child relationship
        if (!link.contains("$expand=") && clearNavigationState) {
            requestProperties.remove("pushonnavigation");
            requestProperties.remove("parentType");
            requestProperties.remove("navigationType");
            pushOnNavigation = "";
        }
        requestProperties.setProperty("url", link);
        // directurl tells loadFeed not to rebuild query options for a link that already carries
        // them.
        requestProperties.setProperty("directurl", link);
        requestProperties.setProperty("urltype", "direct");
        return link;
    }

    /**
     * If necessary, extensions may override this call to resolve a link.
     */
    public String resolveUrl(String link) {
        return link;
    }

    /**
     * Inputs come from equality filters on reflectvalue columns, forming for example "EXECUTE
     * GetOrders Region='West',Year='2020'". Each result row echoes the inputs, then every output
     * column as a string or null, and is committed. Any failure during execution is rethrown as a
     * ValidationException.
     */
    private void executeStoredProcedure(QueryContext queryInfo, String tableName, ColumnDefinition[] columns) throws ODataException {
        // run the stored query to get the results
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (ColumnDefinition column : columns) {
            // the input values for the stored procedures were added to columns as reflectvalues
            String reflectType = column.getProperty("other:reflectvalue");
            if (StringUtils.toBoolean(reflectType, false)) {
                String value = findInputValue(queryInfo.getWhere(), column.getName());

                // Inputs without an equality filter are left out of the call rather than sent
                // empty.
                if (value != null) {
                    names.add(column.getName());
                    values.add(value);
                }
            }
        }
        StringBuilder paramsSb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                paramsSb.append(",");
            }
            // Values are always quoted with inner quotes doubled, so O'Neil becomes 'O''Neil'.
            paramsSb.append(names.get(i)).append("=").append(quoteLiteral(values.get(i)));
        }

        String sql = "EXECUTE " + tableName + " " + paramsSb.toString();

        QueryRequest queryRequest = QueryRequest.parse(sql);
        try {
            QueryResult records = connection.getExecutor().executeQuery(
                    new QueryCommand(this.connection, new StatementInfo(queryRequest, 1)),
                    new ExecuteParams(), 0);
            while (records.next()) {
                for (int i = 0; i < names.size(); i++) {
                    this.context.setValue(names.get(i), values.get(i));
                }

                for (ColumnDefinition column : records.getColumns()) {
                    Object value = records.getObject(column.getLabel());
                    this.context.setValue(column.getName(), value == null ? null : value.toString());
                }
                this.context.commitRow();
            }
        } catch (Exception e) {
            throw new ValidationException(e);
        }
    }

    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * If there are collections in the schema, then format the properties to help build the output JSON.
     */
    private static void writeElementMap(ConnectionProperties parentProperties, ColumnDefinition[] columns, boolean isNavigation) throws ODataException {
        // Collection columns are listed by internal name when one is set, skipping keys for
        // navigations. Names containing brackets are added to renamepath as-is and to rename
        // lowercased.
        StringBuilder paths = new StringBuilder();
        parentProperties.clearList("elementmap:path");
        for (ColumnDefinition column : columns) {
            String otherIsCollection = column.getProperty("other:iscollection");
            if ((!isNavigation || !column.isKey()) && StringUtils.toBoolean(otherIsCollection, false)) {
                String colName = column.getName();
                String internalColumnName = column.getProperty("other:internalcolumnname");
                if (!StringUtils.isNullOrEmpty(internalColumnName))
                    colName = column.getProperty("other:internalcolumnname");
                paths.append((paths.length() > 0 ? "," : "") + colName);
            }
            if (column.getName().indexOf('[') > -1 || column.getName().indexOf(']') > -1) {
                parentProperties.addToList("renamepath", column.getName());
                parentProperties.addToList("rename", column.getName().toLowerCase());
            }
        } // for
        parentProperties.setProperty("collections", paths.toString());
    }

    /**
     * Tries to build a search url for the navigation from the key values in the where clause.
     */
    private boolean tryNavigateToSearch(RequestContext context, ConnectionProperties parentProperties, TableDescriptor tableInfo,
                                        ColumnDefinition[] columns, QueryContext queryInfo) throws ODataException {
        String href = tableInfo.getProperty("other:TableHref");
        // The entity set for a search is the last href segment.
        String entitySet = href.substring(href.lastIndexOf('/') + 1);
        boolean hasExpandRoot = this.requiresNavigationExpand(columns, connection, queryInfo, StringUtils.toBoolean(tableInfo.getProperty("other:ParentIsSingle"), false)) || queryOptions.hasExpandRoot();
        // Key searches are skipped when the navigation must be reached through an expand.
        if (!hasExpandRoot) {
            boolean savedUseIdUrl = this.useIdUrl;
            this.useIdUrl = false;
            String searchUrl = buildKeyFromResult(queryInfo.getWhere(), tableInfo, this.getServiceVersion());
            // Only a non-empty key URL counts as success; the parent key values are then also
            // recorded in reflectMap.
            if (!StringUtils.isNullOrEmpty(searchUrl)) {
                loadKeyValues(columns, reflectMap, queryInfo.getWhere());
                this.useIdUrl = savedUseIdUrl;
                parentProperties.setProperty("url", searchUrl);
                parentProperties.setProperty("tablehref", searchUrl);
                parentProperties.setProperty("entityset", entitySet);
                parentProperties.setProperty("urltype", "search");
                urlResolvedBySearch = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a parentid property for each column that belongs to the parent entity set.
     */
    private static void addParentIds(ColumnDefinition[] columns, ConnectionProperties parentProperties) throws ODataException {
        // send down the parent keys
        for (ColumnDefinition column : columns) {
            // Maps "parentid:" plus each parent-owned column's internal name to its column name.
            if (hasParentEntitySet(column))
                parentProperties.setProperty("parentid:" + column.getProperty("other:internalcolumnname"), column.getName());
        }
    }

    private static void loadKeyValues(ColumnDefinition[] columns, Hashtable<String, String> map, RecordSource where) throws ODataException {
        for (ColumnDefinition column : columns) {
            // Only key columns owned by the parent entity set with a non-empty filter value are
            // recorded.
            if (column.isKey() && hasParentEntitySet(column)) {
                String value = ConnectionUtils.getFilterValue((Operand) where, column.getName());
                if (!StringUtils.isNullOrEmpty(value))
                    map.put(column.getName(), value);
            }
        }
    }

    private static void loadReflectValues(ColumnDefinition[] columns, String propertyName, RecordSource where, Hashtable<String, String> reflectMap)
            throws ODataException {
        for (ColumnDefinition column : columns) {
            // Only columns whose property parses as true are read, and nothing is done without a
            // where clause.
            if (!StringUtils.isNullOrEmpty(column.getProperty(propertyName)) && StringUtils.toBoolean(column.getProperty(propertyName), false) && where != null) {
                String value = ConnectionUtils.getFilterValue((Operand) where, column.getName());
                if (!StringUtils.isNullOrEmpty(value))
                    reflectMap.put(column.getName(), value);
            }
        }
    }

    protected void collectDateColumns(TableDescriptor tableInfo) throws ODataException {
        // Nothing is collected without a time zone, so no columns are converted.
        if (!StringUtils.isNullOrEmpty(timeZone)) {
            EntityMetadata metadata = ConnectionUtils.getTableMetadata(context, tableInfo.getCatalog(), tableInfo.getSchema(), tableInfo.getTableName());
            for (int i = 0; i < metadata.getColumnCount(); i++) {
                ColumnDefinition column = metadata.getColumn(i);
                if (column.getDataType() == java.sql.Types.TIMESTAMP) {
                    String internalType = column.getProperty("other:internaldatatype");
                    if ("Edm.DateTime".equals(internalType)) {
                        dateTimeColumns.add(column.getName().toLowerCase());
                    }
                }
            } // for each column
        } // if we have a time zone conversion

    }

    @Override
    public void setPendingResult(ConnectionProperties pending) throws ODataException {
        onPageData(queryOptions.entitySet, pending);
        processPage(previousResult, false);
        previousResult = pending;
    }

    private void processPage(ConnectionProperties pending, boolean allowServerSideWriting) throws ODataException {
        // The first callback has no earlier result, so this returns.
        if (pending == null)
            return;
        if (firstPage && query != null) {
            if (pending.hasRows()) {
                HashMap<String, String> annotations = pending.getAnnotations();
                // A count reported as odata:count is copied to count unless count already exists.
                if (annotations.containsKey("odata:count") && !annotations.containsKey("count"))
                    annotations.put("count", annotations.get("odata:count"));
                ConnectionUtils.applyColumns(pending, query.getStatement().getColumns());
            }
        }
        // On keep-paging the first result only records the next link, as the "cdataoffset" marker
        // under client paging or in pendingLinks otherwise; it is not counted or written.
        if (firstPage && !StringUtils.isNullOrEmpty(pending.getProperty("meta:keeppaging"))) {
            keepPaging = true;
            nextLink = pending.getProperty("meta:keeppaging");
            if (clientSidePaging) {
                // Force using cursor
                nextLink = "cdataoffset";
            } else
                pendingLinks.add(nextLink);
            return;
        }

        rowsRead++;

        currentLink = nextLink;
        // A next page is looked for only when none is known yet or a rabbit hole is waiting, and
        // only if the result has rows.
        if (StringUtils.isNullOrEmpty(nextLink) || !StringUtils.isNullOrEmpty(pendingRabbitHole)) {
            if (pending.hasRows()) { // only check for more pages if there is data
                pending.peek();
                if (serverSidePaging) {
                    nextLink = buildHeaderQuery(pending, requestProperties);
                } else {
                    if (pending.getAnnotations().containsKey("meta:nextpage")) {
                        String nextPage = pending.getProperty("meta:nextpage");
                        // Need to save the rabbithole for the next pages, but follow the nextpage first.
                        if (StringUtils.isNullOrEmpty(pendingRabbitHole) || StringUtils.isNullOrEmpty(nextPage)) {
                            if (!StringUtils.isNullOrEmpty(nextPage))
                                nextLink = nextPage;
                            else if (!StringUtils.isNullOrEmpty(pendingRabbitHole)) {
                                nextLink = pendingRabbitHole;
                                pendingRabbitHole = "";
                            }
                        } else {
                            nextLink = "rabbithole=" + (nextPage.startsWith("rabbithole=") ? nextPage.substring("rabbithole=".length()) : nextPage)
                                    + "|" + pendingRabbitHole.substring("rabbithole=".length());
                        }
                    } else if (!StringUtils.isNullOrEmpty(pendingRabbitHole)) {
                        nextLink = pendingRabbitHole;
                        pendingRabbitHole = "";
                    }
                }
                // Links not starting with http are resolved against the service root, rabbit-hole
                // chains one segment at a time.
                if (!StringUtils.isNullOrEmpty(nextLink) && !nextLink.startsWith("http")) {
                    if (nextLink.startsWith("rabbithole=")) {
                        nextLink = buildRabbitHole(this.serviceRoot, nextLink);
                    } else
                        nextLink = resolveHref(this.serviceRoot, nextLink);
                }
                currentLink = nextLink;
            }
        }
        // Under client paging each row's token is a running offset counter rather than a link.
        if (clientSidePaging)
            currentLink = "cdataoffset=" + cdataOffsetCounter++;
        if (!StringUtils.isNullOrEmpty(nextLink) && !nextLink.equals(lastLink))
            pendingLinks.add(nextLink);
        lastLink = nextLink;

        // Rows may be written server-side on the first result or on the final one processed by
        // loadFeed.
        writeEntryProperties(pending, allowServerSideWriting || firstPage, columnMapping, pushOnNavigation, currentLink, rowsRead, !useCDataOffset, topLimit, reflectMap, dateTimeColumns);
        firstPage = false;
    }

    private String buildRabbitHole(String serviceRoot, String rabbitHole) {
        // Each segment is resolved, but the prefix is kept only for chains: "rabbithole=a|b" gives
        // "rabbithole=<root>/a|<root>/b", while "rabbithole=a" gives just "<root>/a".
        String[] secondaryHrefs = StringUtils.split(rabbitHole, true, '|');
        secondaryHrefs[0] = secondaryHrefs[0].substring("rabbithole=".length());
        StringBuilder links = new StringBuilder();
        for (String childHref : secondaryHrefs) {
            links.append((links.length() > 0 ? "|" : "rabbithole=") + resolveHref(serviceRoot, childHref));
        }
        if (links.indexOf("|") == -1) {
            links.replace(0, "rabbithole=".length(), "");
        }
        return links.toString();
    }

    private static String resolveHref(String serviceRoot, String href) {
        String result = href;
        // Links that start with http in any letter case are returned as given.
        if (!href.toLowerCase().startsWith("http") && serviceRoot != null) {
            if (href.indexOf('/') == 0)
                href = href.substring(1);
            if (href.startsWith(serviceRoot.substring(serviceRoot.lastIndexOf("/") + 1)))
                serviceRoot = serviceRoot.substring(0, serviceRoot.lastIndexOf('/') + 1);
            result = (serviceRoot.endsWith("/") ? serviceRoot : serviceRoot + "/") + href;
            String siteName = null;
            if(serviceRoot.startsWith("https")) {
                siteName = serviceRoot.substring(8);
            } else {
                siteName = serviceRoot.substring(7);
            }
            if (siteName.indexOf('/') > -1 && siteName.indexOf('/') < siteName.length() - 1) {
                siteName = siteName.substring(siteName.indexOf('/') + 1);
                if (href.startsWith(siteName))
                    result = (serviceRoot.endsWith("/") ? serviceRoot : serviceRoot + "/") + href.substring(siteName.length());
            }
        }
        return result;
    }

    /**
     * Finds the value compared with '=' against the given column in the where clause.
     */
    private static String findInputValue(Operand where, String name) throws ODataException {
        if (where == null) {
            return null;
        }

        String value = null;
        // AND searches left then right, and OR raises an error; other nodes yield null.
        if (where instanceof LogicalOp) {
            LogicalOp op = (LogicalOp) where;
            if (op.getOperator() == LogicalOperator.And) {
                value = findInputValue(op.getLeft(), name);
                if (value == null)
                    value = findInputValue(op.getRight(), name);
            } else if (op.getOperator() == LogicalOperator.Or) {
                throw ErrorFactory.create("", "The 'OR' logical operator is not allowed in queries from stored procedures listed as views.");
            }
        } else if (where instanceof BinaryOp) {
            BinaryOp comparison = (BinaryOp) where;
            // The column may be on either side; a non-equality comparison against it raises an
            // error, and an equality takes the literal from the other side.
            if ((comparison.getLeft() instanceof ExpandClause && StringUtils.equalsIgnoreCase(((ExpandClause) comparison.getLeft()).getName(), name) ||
                    (comparison.getRight() instanceof ExpandClause && StringUtils.equalsIgnoreCase(((ExpandClause) comparison.getRight()).getName(), name)))) {
                ComparisonOperator oper = comparison.getOperator();
                if (oper == ComparisonOperator.EQUAL) {
                    if (comparison.getRight() instanceof Literal) {
                        value = ((Literal) comparison.getRight()).getValue();
                    } else if (comparison.getLeft() instanceof Literal) {
                        value = ((Literal) comparison.getLeft()).getValue();
                    }
                } else {
                    throw ErrorFactory.create("", "The '{0}' operator is not supported. Only the '=' operator is supported for the view columns which are inputs of a stored procedure.", BinaryOp.operatorToString(oper));
                }
            }
        }

        return value;
    }

    protected static void queuePage(int rows, int top, RequestContext context, String nextToken, boolean onlyQueueData, PageQueue pager) {
        // Once a positive top is reached nothing more is queued: top 100 and rows 100 stop here.
        if (rows > top && top > 0)
            return;
        else if (rows >= top && top > 0)
            return;

        if (!StringUtils.isNullOrEmpty(nextToken) && onlyQueueData) {
            pager.addPage(rows + "|" + nextToken);
        }
    }

    private String getExpandMode(ConnectionSettings connectionProps) throws ODataException {
        String selectMode = queryOptions.getSelectMode();
        // Either the ExpandAsterisk property or the ExpandAsteriskColumn setting switches to
        // ExpandAll; otherwise the builder's mode is kept.
        if (StringUtils.toBoolean(connectionProps.getProperty("ExpandAsterisk"), false) || connectionProps.getSetting(ProviderSettingKey.ExpandAsteriskColumn, false))
            selectMode = "ExpandAll";
        return selectMode;
    }
}
