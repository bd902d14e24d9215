/*
 * Tells the query engine, part by part, which filters, sorts, functions, containment tests, record
 * sources, paging and skips the feed service can take, then reads the rows through FeedReader. The
 * checks rely on state set in prepare: the table descriptor and metadata, feature flags from the
 * connection settings, and per-query values reset there. clientFilter is shared: prepare sets it
 * true, canEvaluate, canContain and canUseSource may clear it, and canSort hands its current value
 * to the order-by builder. read keeps in the request URL only what the plan left to the service.
 */
package DaldaBex;

import java.util.Hashtable;

/**
 * Query adapter for feed tables. Decides which filters, sorts, functions and paging can be handled by the server.
 * When a FeedURL is configured, none of them are handled by the server.
 */
public class FeedTableQuery extends QueryAdapter {

    protected ParentQuery tableInfo;

    /**
     * Passed to the filter builder as its any-keyword setting.
     */
    protected String filterMode = "any";
    private QueryContext queryContext;
    /**
     * True at the start of each query; cleared once a function, containment test or aggregating
     * source goes to the service, and passed to the order-by builder in canSort.
     */
    protected boolean clientFilter = true;
    protected boolean supportsContains = false;
    protected boolean supportsAggregation = false;
    protected boolean supportsGroupBy = false;
    /**
     * Keeps its value from one prepare to the next and is the default when the descriptor has no
     * SupportsOffset attribute.
     */
    protected boolean useServerPaging = true;
    protected boolean supportsFormulas = false;
    protected boolean supportsLike = true;
    /**
     * Set when the lookups in prepare fail; every check except canContain then returns false,
     * leaving the work to the engine.
     */
    protected boolean tableError = false;
    private boolean executeAsSP = false;

    protected EntityMetadata tableMetadata = null;
    protected TableDescriptor tableDescriptor = null;
    private String tableKind = null;
    private String tableHref = null;
    private String[] aggregateFunctions = null;
    private Hashtable<String, String> functionAliases = null;

    protected ODataQueryBuilder filterBuilder = new ODataQueryBuilder();

    protected String feedName;

    @Override
    public QueryPlan execute(QueryStatement context) throws Exception
    {
        return super.execute(context);
    }

    @Override
    protected QueryPlan prepare(QueryContext context) {
        tableInfo = context.getParentQuery();
        queryContext = context;
        // Reset here because the checks of the previous query may have changed these values.
        clientFilter = true;
        functionAliases = null;
        tableError = false;
        // Table info.
        try {
            // The setting overrides the field only when present; otherwise the current value is
            // the fallback.
            supportsFormulas = StringUtils.toBoolean(config.getProperty("SupportsFormulas"), supportsFormulas);
            TableDescriptor descr = ConnectionUtils.getTableIn(config, tableInfo.getCatalog(), tableInfo.getSchema(), tableInfo.getTable(), true, false);
            tableKind = StringUtils.coalesce(descr.getAttribute("other:TableKind"),"");
            tableHref = StringUtils.coalesce(descr.getAttribute("other:TableHref"),"");
            executeAsSP = StringUtils.toBoolean(descr.getAttribute("other:executeAsSP"), false);
            // Server paging needs the descriptor to allow offsets and UseClientSidePaging not to
            // be true; either one turns it off.
            useServerPaging = StringUtils.toBoolean(descr.getAttribute("other:SupportsOffset"), useServerPaging);
            if (useServerPaging)
                useServerPaging = !StringUtils.toBoolean(config.getProperty("UseClientSidePaging"), false);
            tableMetadata = ConnectionUtils.getTableMetadata(config, context.getParentQuery().getCatalog(), context.getParentQuery().getSchema(), context.getParentQuery().getTable());
            tableDescriptor = ConnectionUtils.getTableIn(config, context.getParentQuery().getCatalog(), context.getParentQuery().getSchema(), context.getParentQuery().getTable(), true, false);
        } catch (Exception ex) {
            tableKind = null;
            tableMetadata = null;
            tableError = true;
        }

        // These capability flags depend on the service Url and are read even when the table lookup
        // failed.
        supportsContains = ContextSetup.filterSupported(config, config.getProperty("Url"));
        supportsAggregation = ContextSetup.aggregationSupported(config, config.getProperty("Url"));
        supportsGroupBy = ContextSetup.groupBySupported(config, config.getProperty("Url"));
        aggregateFunctions = ContextSetup.getAggregateFunctions(config);


        // With server aggregation the adapter claims the complete support level before the base
        // prepare runs.
        if (this.supportsAggregation)
        {
            super.setSupportLevel(SupportLevel.Complete);
        }

        return super.prepare(context);
    }

    @Override
    protected boolean canFilter(Operand context) {
        if(hasFeedUrl())return false;

        if (tableError)
            return false;
        if (tableMetadata == null)
            return false;
        boolean supportsFilter = super.canFilter(context);

        try {
            // Loaded again, by table name alone, only when prepare left no descriptor.
            if (tableDescriptor == null)
                tableDescriptor = ConnectionUtils.getTableIn(config, null, null, tableInfo.getTable(), true, false);

            // Cannot filter on a navigation set table.
            String tableKind = tableDescriptor.getAttribute("other:TableKind");
            if (!StringUtils.isEmpty(tableKind) && tableKind.equals("navigation_set"))
                supportsFilter = false;
            if (supportsFilter) {
                filterBuilder.setNavigationKind(tableDescriptor.getAttribute("other:TableKind"));
                filterBuilder.setAllowFormula(supportsFormulas);
                filterBuilder.setAllowLike(StringUtils.toBoolean(config.getProperty("SupportsLike"), supportsLike));
                // Nesting is decided by the kind stored in prepare, not the one just read, and
                // compared ignoring case.
                boolean nested = StringUtils.equalsIgnoreCase(this.tableKind, "navigation_set") || StringUtils.equalsIgnoreCase(this.tableKind, "navigation_single");
                filterBuilder.setNestedExpand(nested);
                filterBuilder.setEntitySet(tableMetadata);
                filterBuilder.setVersion(ODataRequestHandler.resolveODataVersion(this.feedName, config));

                filterBuilder.setAnyKeyword(filterMode);

                // construct a navigation parent ID query
                if (nested && ODataRequestHandler.requiresNavigationExpand(tableMetadata.getColumns(), config, queryContext, StringUtils.toBoolean(tableDescriptor.getAttribute("other:ParentIsSingle"), false))) {
                    // Keeps the last path segment of the table's href as the navigation prefix;
                    // for example an href ending in "Orders(1)/Items" gives "Items", and an href
                    // with no slash is used whole.
                    String sHref = tableHref.substring(tableHref.lastIndexOf('/') + 1);
                    filterBuilder.setNavigationPrefix(sHref);
                }

                // MaxFilterLength in the settings overrides the builder's limit; without it the
                // builder keeps its own.
                this.filterBuilder.setMaxUrlLength(this.config.getInt("MaxFilterLength", this.filterBuilder.getMaxUrlLength()));

                // Only the fully set-up builder can say whether the engine's filter fits; with
                // SupportsFilter off the answer is false regardless.
                if (this.supportsFilterQuery()) {
                    supportsFilter = this.filterBuilder.isFilterValid(this.queryContext);
                } else {
                    supportsFilter = false;
                }
            }
        } catch (Exception ex) {
            // Any failure while setting up the builder leaves filtering to the engine.
            supportsFilter = false;
        }
        return(supportsFilter);
    }

    @Override
    protected boolean canSort(OrderByItem f) {
        if(hasFeedUrl())return false;

        if (tableError)
            return false;
        boolean supportsSort = this.sortSupported; // default value

        // Aliases are mapped once per query, on the first sort check, and only when the service
        // aggregates.
        if (supportsAggregation && functionAliases == null)
            functionAliases = ODataQueryBuilder.mapFunctionAliases(queryContext.getSource(), aggregateFunctions);

        try {
            // Check if order by can be processed in the URL query
            String orderBy = ODataQueryBuilder.orderByItem(f, tableMetadata, "", tableKind, clientFilter, aggregateFunctions, functionAliases);
            if (StringUtils.isEmpty(orderBy)) {
                supportsSort = false;
            }
        }
        catch (Exception ex) {
            supportsSort = false;
        }
        return(supportsSort);
    }


    @Override
    protected boolean canEvaluate(PropertyExpression context) {
        if(hasFeedUrl())return false;

        if (tableError)
            return false;
        boolean supportsExpr = super.canEvaluate(context);
        if (context instanceof FunctionCall) {
            // A function call is looked at more closely only when the service can aggregate or
            // group, the function is count, or no Url is set; other calls keep the base answer.
            if (supportsAggregation || supportsGroupBy || StringUtils.equalsIgnoreCase("count", context.getName()) || StringUtils.isEmpty(config.getProperty("Url"))) {
                FunctionCall fun = (FunctionCall)context;
                // With aggregation the builder's answer replaces the base one, and clientFilter is
                // cleared even when the answer is no.
                if (supportsAggregation) {
                    supportsExpr = ODataQueryBuilder.isAggregate(fun, aggregateFunctions);
                    clientFilter = false;
                }
                // Grouping is tried only when aggregation did not accept the call.
                if (!supportsExpr && supportsGroupBy) {
                    supportsExpr = ODataQueryBuilder.isComputable(fun, aggregateFunctions);
                    clientFilter = false;
                }
                // With SupportsCount off, count is refused before any of the rules below.
                if (StringUtils.equalsIgnoreCase(fun.getName(), "count") && !supportsCountQuery()) {
                    return false;
                }
                else if (!supportsExpr && StringUtils.equalsIgnoreCase(fun.getName(), "count")) {
                    // A count the builders refused is still taken when it has no arguments or a
                    // single expand clause, such as count() or a count over an expansion.
                    if (fun.getArguments().size() == 0 || (fun.getArguments().size() == 1 && fun.getArguments().get(0) instanceof ExpandClause)) {
                        supportsExpr = true;
                    }
                }
                // Counts on navigation tables are left to the engine in every case.
                if (supportsExpr && StringUtils.equalsIgnoreCase(fun.getName(), "count") && (tableKind.equals("navigation_set") || tableKind.equals("navigation_single"))) {
                    supportsExpr = false;
                }
            }
        }
        return(supportsExpr);
    }


    @Override
    protected boolean canContain(Operand context) {
        if(hasFeedUrl())return false;

        boolean supportsCont = supportsContains;
        try {
            if (supportsCont){
                // Containment goes to the service only when the operand resolves to a column name
                // of the table.
                String contName = ODataQueryBuilder.resolveOperandName(context, tableMetadata,  true, "");
                supportsCont = (contName != null);
                clientFilter = false;
            }
        }
        catch (Exception ex) {
            supportsCont = false;
        }

        return(supportsCont);
    }


    @Override
    protected boolean canUseSource(RecordSource context) {
        if(hasFeedUrl())return false;

        if (tableError)
            return false;
        // A given source is used only when the service aggregates, and clientFilter is set to
        // match; a null source is always accepted.
        if (context != null) {
            clientFilter = !supportsAggregation;
            return !clientFilter;
        }
        else
            return true;
    }


    @Override
    protected boolean canPage(Operand context) {
        if(hasFeedUrl())return false;

        if (tableError)
            return false;
        // Gives the paging decision made in prepare.
        return(useServerPaging);
    }


    @Override
    protected boolean canSkip(Operand context) {
        if(hasFeedUrl())return false;

        // Server filters can be supported if "SupportsFilter" is not set in config

        if (!this.supportsFilterQuery()) {
            return(false);
        }

        if (tableError)
            return false;
        boolean supportsSkip = this.skipSupported;
        try {
            // Skips need the base support with client-side paging off, and are refused on
            // navigation tables; an exception keeps the value reached so far.
            if (supportsSkip)
                supportsSkip = !StringUtils.toBoolean(config.getProperty("UseClientSidePaging"), false);
            if (supportsSkip && ("navigation_set".equals(tableKind) || "navigation_single".equals(tableKind)))
                supportsSkip = false;
        }
        catch (Exception ex) { }
        return(supportsSkip);
    }

    /**
     * Returns true if a FeedURL is configured, or the table is a procedure run as a view (only its parameters go to the
     * service); the server-side capabilities above are then disabled.
     */
    private boolean hasFeedUrl() {

        if(!StringUtils.isEmpty(config.getProperty("FeedURL")) || executeAsSP) return true;
        else return false;
    }



    /**
     * SupportsCount counts as true when unset; supportsFilterQuery below does the same for
     * SupportsFilter.
     */
    private boolean supportsCountQuery()
    {
        return this.config.getBoolean("SupportsCount", true);
    }

    private boolean supportsFilterQuery()
    {
        return this.config.getBoolean("SupportsFilter", true);
    }

    /**
     * The rows of the table through FeedReader, page after page as it queues them; a value of an aggregate the service
     * computed comes under the select item's label.
     */
    @Override
    public QueryResult read(QueryStatement statement, QueryPlan plan) throws Exception {
        ConnectionSettings settings = this.config;
        // Each read gets its own RequestContext, so rows and options from earlier reads do not mix
        // in.
        RequestContext context = new RequestContext(settings, new ConnectionProperties());
        context.setAttribute("query", statement.getRequest());
        // UseClientSidePaging picks offset-based pages; otherwise pages follow the service's
        // links.
        PageProvider pages = settings.getBoolean("UseClientSidePaging", false) ? new OffsetPageProvider() : new LinkPageProvider();
        context.setAttribute("pageprovider", pages);
        boolean allColumns = !plan.filtered || !plan.sorted; // the engine filters or sorts: it needs every column
        // an aggregate the service computes ($apply ... as alias) needs an alias; one without gets a passing one
        java.util.List<String> keys = new java.util.ArrayList<>();
        // keys stays index-aligned with columns: the first firstAggregate entries are the table's
        // own column names, and each aggregate appended after them puts its key at the same index.
        java.util.List<ColumnDefinition> columns = new java.util.ArrayList<>(java.util.Arrays.asList(settings.getTableColumns(statement.getQueryContext().getTableName())));
        for (ColumnDefinition column : columns) {
            keys.add(column.getName());
        }
        int firstAggregate = keys.size();
        java.util.List<PropertyExpression> named = new java.util.ArrayList<>();
        EvaluationContext types = new EvaluationContext(settings, columns.toArray(new ColumnDefinition[0]));
        // Aggregates are added only when the plan leaves evaluation to the service; each function
        // call in the select list becomes a column named by its alias, or by its text when it has
        // none, typed against the table's columns.
        for (PropertyExpression item : plan.evaluated ? statement.getQueryContext().getColumns() : new ExpressionList<PropertyExpression>()) {
            if (item instanceof FunctionCall) {
                columns.add(new ColumnDefinition(item.getAlias() != null ? item.getAlias() : item.toString(), item.getType(types).sqlType, 0));
                if (item.getAlias() == null) {
                    // An unaliased call gets a temporary alias, expr0, expr1 and so on in the
                    // order met, so its value can be found in the row; for example COUNT(*) and
                    // SUM(x) AS s over columns a, b, c give keys a, b, c, expr0, s with
                    // firstAggregate 3.
                    item.setAlias("expr" + named.size());
                    named.add(item);
                }
                keys.add(item.getAlias());
            }
        }
        try {
            // The first pass sends an empty page marker, and the loop ends when the provider
            // returns null; each pass runs a new FeedReader on the same context, whose rows are
            // read after the loop.
            for (String page = ""; page != null; page = pages.nextPage()) {
                context.getOptions().set("rows@next", page);
                new FeedReader() {
                    {
                        // the service aggregates ($apply) only what the plan leaves to it
                        queryOptions = new ODataQueryBuilder();
                        // The service aggregates only when it supports it and the plan left
                        // evaluation to it.
                        queryOptions.setAggregationSupported(plan.evaluated && supportsAggregation);
                        queryOptions.setAllowInlineCount(plan.evaluated); // nor counts (/$count) what the engine filters or aggregates
                    }

                    // the URL keeps only what the plan leaves to the service: the engine does the rest on all the rows
                    @Override
                    public void onBeforeRead() throws ODataException {
                        if (allColumns) {
                            requestProperties.setProperty("select", "");
                        }
                        // When the engine evaluates, a service-side apply is dropped, and the
                        // filter is kept only if the plan gave filtering to the service.
                        if (!plan.evaluated && !StringUtils.isEmpty(requestProperties.getProperty("apply"))) {
                            requestProperties.setProperty("apply", "");
                            requestProperties.setProperty("filter", plan.filtered ? queryOptions.getFilter() : "");
                        }
                        // Without client-side paging, top and skip stay in the URL only when the
                        // plan gave paging or skipping to the service.
                        if (!clientSidePaging && !plan.paged) {
                            requestProperties.remove("top");
                        }
                        if (!clientSidePaging && !plan.skipped) {
                            requestProperties.remove("skip");
                        }
                    }
                }.execute(context);
            }
        } finally {
            // The temporary aliases are removed even when reading fails, so the statement's items
            // are left as they were.
            for (PropertyExpression item : named) {
                item.setAlias(null);
            }
        }
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        for (ConnectionProperties row : context.getRows()) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                // An aggregate column whose key is absent takes the row's count value, as a
                // /$count read returns; for example with expr0 missing and count "42", the value
                // is "42" before it is cast to the column's type.
                String value = i >= firstAggregate && row.get(keys.get(i)) == null ? row.get("count") : row.get(keys.get(i)); // a /$count read gives "count"
                values[i] = ValueConverter.cast(value, ValueType.of(columns.get(i).getDataType()));
            }
            rows.add(values);
        }
        return new RowQueryResult(columns.toArray(new ColumnDefinition[0]), rows);
    }

}
