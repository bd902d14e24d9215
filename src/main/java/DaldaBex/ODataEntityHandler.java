/*
 * Parses an OData response body, given whole or in character chunks, into rows that are pushed
 * through the shared RequestContext. The constructor reads settings and builds the parsers.
 * configureJson makes a JSON aggregate parser when navigationName is set and a flat one otherwise,
 * and configureXml makes an XML parser; each gets path mappings and this object as listener.
 * setContentType chooses format, parseText and writeChars route text to the matching parser, and
 * onPushRow writes pending response headers into the first pushed row. endDocument, called last,
 * raises a stored error, finishes the parsers and, when no rows came out, pushes header-only rows
 * and keep-paging metadata.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class ODataEntityHandler extends ODataService implements ResponseParser, HeaderReceiver, RowListener, ParentRowListener {
    /**
     * Holds the exception caught while parsing; once set, later text is ignored and endDocument
     * rethrows it.
     */
    private Exception lastError = null;
    private boolean useIdUrl = false;
    private Hashtable<String, String> parentIds = new Hashtable<>();
    public boolean enabled = true;
    public boolean handled = false, singleton = false;
    public String collectionFormat = "", navigationName = "";
    private String parentType = "EntitySet", navigationType = "Collection", fullUrl;
    /**
     * headersPending means response headers still wait to be written into a row; pushOnlyHeaders
     * lets an empty result push them on their own; rowPushed records that onPushRow ran.
     */
    private boolean headersPending = false, pushOnlyHeaders = false, rowPushed = false;
    private JsonAggregateParser jsonAggregateHandler = null;
    private JsonFlatParser jsonFlatHandler = null;
    private XmlParser xmlHandler = null;
    private final ErrorParser errorParser;
    private HttpRequest headerSource = null;

    /**
     * Order matters here. format is upper-cased and collectionFormat lower-cased before the
     * parsers read them, and configureJson rewrites parentType before configureXml reads it. Each
     * setting named parentid:<x> is stored under <x>. A CustomErrorParser object in config
     * replaces the default ErrorParser.
     */
    public ODataEntityHandler(RequestContext config) throws ODataException {
        this.config = config;
        setVersion(config.getValue("odataversion"));
        useIdUrl = StringUtils.toBoolean(this.config.getValue("useidurl"), this.useIdUrl);
        pushOnlyHeaders = StringUtils.toBoolean(config.getValue("pushOnlyHeaders"), false);
        for (String name: config.getSettings().matchNames("parentid:*"))
            parentIds.put(name.substring("parentid:".length()), config.getValue(name));
        if (!StringUtils.isEmpty(this.config.getValue("format")))
            this.format = this.config.getValue("format").toUpperCase();
        if (!StringUtils.isEmpty(this.config.getValue("collectionformat")))
            this.collectionFormat = this.config.getValue("collectionformat").toLowerCase();
        if (!StringUtils.isEmpty(this.config.getValue("pushOnNavigation")))
            this.navigationName = this.config.getValue("pushOnNavigation");
        if (!StringUtils.isEmpty(this.config.getValue("parentType")))
            this.parentType = this.config.getValue("parentType");
        if (!StringUtils.isEmpty(this.config.getValue("navigationType")))
            this.navigationType = this.config.getValue("navigationType");
        this.errorParser = config.getObject("CustomErrorParser") != null ? (ErrorParser)config.getObject("CustomErrorParser") : new ErrorParser(config);
        configureJson(config);
        configureXml(config);
    }

    @Override
    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    @Override
    public void setHeadersPending(boolean headersPending) {
        this.headersPending = headersPending;
    }

    @Override
    public void setHeaderSource(HttpRequest headerSource) {
        this.headerSource = headerSource;
    }

    /**
     * Only the JSON parser is rebuilt, since configureXml does not read odataVersion.
     */
    @Override
    public void changeVersion(String version) throws ODataException {
        setVersion(version);
        configureJson(config);
    }

    @Override
    public void setMultiCellValueDelimiter(String multiCellValueDelimiter) {
        // xmlHandler is set by the constructor; only the JSON parsers may be null here.
        this.xmlHandler.setValueDelimiter(multiCellValueDelimiter);
        if (this.jsonAggregateHandler != null)
            this.jsonAggregateHandler.setValueDelimiter(multiCellValueDelimiter);
        if (this.jsonFlatHandler != null)
            this.jsonFlatHandler.setValueDelimiter(multiCellValueDelimiter);
    }

    /**
     * Matching is case-insensitive: "json" selects JSON, and "xml" or "atom" selects XML. For
     * example, "application/atom+xml" gives XML and, if none was configured, a collectionFormat of
     * "xml". Any other value becomes format as it is, so a later parse records an error quoting
     * it.
     */
    @Override
    public void setContentType(String contentType) {
        if (!StringUtils.isEmpty(contentType) && contentType.toLowerCase().contains("json")) {
            this.format = "JSON";
            if (this.collectionFormat.equals(""))
                this.collectionFormat = "json";
        } else if (!StringUtils.isEmpty(contentType) && (contentType.toLowerCase().contains("xml") || contentType.toLowerCase().contains("atom"))) {
            this.format = "XML";
            if (this.collectionFormat.equals(""))
                this.collectionFormat = "xml";
        } else {
            this.format = contentType;
        }
    }

    /**
     * The collection format is applied on each call because setContentType may change it after
     * configuration. The aggregate parser wins whenever it exists. Exceptions are stored in
     * lastError instead of thrown, and a stored error stops all later parsing.
     */
    public void parseText(String text) {
        if (this.lastError == null)
            try {
                if (this.format.equals("JSON")) {
                    if (this.jsonAggregateHandler != null) {
                        this.jsonAggregateHandler.setCollectionFormat(this.collectionFormat);
                        this.jsonAggregateHandler.parse(text);
                    } else {
                        this.jsonFlatHandler.parse(text);
                    }
                } else if (this.format.equals("XML")) {
                    this.xmlHandler.setCollectionFormat(this.collectionFormat);
                    this.xmlHandler.parse(text);
                } else {
                    this.lastError = ErrorFactory.create("500", "Invalid markup. Expected xml or json, but instead found [{0}].", this.format);
                }
            } catch (Exception e) {
                this.lastError = e;
            }
    }

    @Override
    public void writeChars(char[] buffer, int start, int length) {
        if (this.lastError == null) {
            try {
                if (this.format.equals("JSON")) {
                    if (this.jsonAggregateHandler != null) {
                        this.jsonAggregateHandler.setCollectionFormat(this.collectionFormat);
                        this.jsonAggregateHandler.parseChars(buffer, start, length);
                    } else {
                        this.jsonFlatHandler.parseChars(buffer, start, length);
                    }
                } else if (this.format.equals("XML")) {
                    this.xmlHandler.setCollectionFormat(this.collectionFormat);
                    this.xmlHandler.parseChars(buffer, start, length);
                } else {
                    this.lastError = ErrorFactory.create("500", "Invalid markup. Expected xml or json, but instead found [{0}].", this.format);
                }
            } catch (Exception e) {
                this.lastError = e;
            }
        }
    }

    @Override
    public void endDocument() throws ODataException {
        // what the parser failed on; a body in no markup it reads (a /$count, an empty answer) is read by the caller or not at all
        if (this.lastError != null && (this.format.equals("JSON") || this.format.equals("XML")))
            throw this.lastError instanceof ODataException ? (ODataException)this.lastError : new ODataException("500", StringUtils.getErrorMessage(this.lastError), this.lastError);
        // An error the error parser found in the body is thrown before any completion work.
        if (this.errorParser != null && this.errorParser.getError() != null) {
            throw this.errorParser.getError();
        } else {
            // Each existing parser is finished. Emptiness is judged by rowCount for the aggregate
            // and XML parsers and by rowPushed for the flat parser.
            if (this.jsonAggregateHandler != null) {
                this.jsonAggregateHandler.finish();
                // no rows were produced: keep paging with the next link if allowed
                if (this.jsonAggregateHandler.rowCount == 0) {
                    flushPendingHeaders();
                    if (!StringUtils.isEmpty(this.jsonAggregateHandler.nextLink)) {
                        addKeepPagingMeta(this.jsonAggregateHandler.nextLink);
                    } else if (this.jsonAggregateHandler.hasMore() && !StringUtils.isEmpty(this.config.getValue("top"))) {
                        // With no next link, a result that reports more data and was requested
                        // with top keeps paging by offset under the marker "cdataoffset".
                        addKeepPagingMeta("cdataoffset");
                    }
                }
            }
            if (this.jsonFlatHandler != null) {
                this.jsonFlatHandler.finish();
                if (!this.rowPushed) {
                    flushPendingHeaders();
                    if (!StringUtils.isEmpty(this.jsonFlatHandler.getNextLink()))
                        addKeepPagingMeta(this.jsonFlatHandler.getNextLink());
                }
            }
            if (this.xmlHandler != null) {
                this.xmlHandler.finish();
                if (this.xmlHandler.rowCount == 0) {
                    flushPendingHeaders();
                    if (!StringUtils.isEmpty(this.xmlHandler.nextLink))
                        addKeepPagingMeta(this.xmlHandler.nextLink);
                }
            }
        }
    }

    /**
     * Pushes one row whose meta:keeppaging is the next link or marker, unless the connection's
     * KeepPagingOnEmptyRows, true by default, is off.
     */
    private void addKeepPagingMeta(String metaName) throws ODataException {
        ConnectionSettings connectionSettings = (ConnectionSettings)this.config.getObject("connection");
        if (connectionSettings.getBoolean("KeepPagingOnEmptyRows", true)) {
            this.config.setValue("meta:keeppaging", metaName);
            this.config.push();
        }
    }

    /**
     * Acts only when headers are pending and pushOnlyHeaders is on; the table is set to append
     * before the headers are written and pushed.
     */
    private void flushPendingHeaders() throws ODataException {
        if (this.headersPending && this.pushOnlyHeaders) {
            this.config.getTable().setAppend(true);
            writeHeadersAndCookies(this.config);
            this.config.push();
        }
    }

    private void addIdMappings(Hashtable mappings, String path) {
        mappings.put(path + "/__metadata/uri", "id");
        mappings.put(path + "/__metadata/id", "id");
        mappings.put(path + "/[@odata.id]", "id");
    }

    /**
     * Maps both etag locations under path to entry:entry_etag.
     */
    private void addEtagMappings(Hashtable mappings, String path) {
        mappings.put(path + "/__metadata/etag", "entry:entry_etag");
        mappings.put(path + "/[@odata.etag]", "entry:entry_etag");
    }

    /**
     * Uses the sub-repeat paths when any exist, otherwise the repeat paths. Each path gets etag
     * mappings, id mappings when useIdUrl is on, and one association per collection; e.g.
     * "/json/value" with collection Tags gives "/json/value/Tags" -> "Tags". Hashtable keys are
     * paths, so calling again with the same or longer lists rewrites existing keys and adds only
     * new paths.
     */
    private void addRepeatMappings(Hashtable mappings, ArrayList<String> xpathList, ArrayList<String> subRepeatXpathList, Hashtable aggregateChildAssociations, String[] collections) {
        for (String path: (subRepeatXpathList.size() > 0 ? subRepeatXpathList : xpathList)) {
            addEtagMappings(mappings, path);
            if (this.useIdUrl)
                addIdMappings(mappings, path);
            if (collections != null) {
                for (String collection: collections)
                    aggregateChildAssociations.put(path + "/" + collection, collection);
            }
        }
    }

    /**
     * For each path and collection, maps "<path>/content/properties/<collection>" to the
     * collection name; with no collections nothing is added.
     */
    private void addContentMappings(ArrayList<String> xpathList, ArrayList<String> subRepeatXpathList, Hashtable mappings, String[] collections) {
        for (String path: (subRepeatXpathList.size() > 0 ? subRepeatXpathList : xpathList)) {
            if (collections != null) {
                for (String collection: collections)
                    mappings.put(path + "/content/properties/" + collection, collection);
            }
        }
    }

    /**
     * Builds the JSON parser from settings. basePath is "/json/d/" for version 1.0 and
     * "/json/d/results/" otherwise. xpathentityname, when set, is appended to several repeat
     * paths.
     */
    private void configureJson(RequestContext config) throws ODataException {
        String[] collections = null;
        String basePath;
        String entityElementName;

        if (!StringUtils.isEmpty(config.getValue("collections")))
            collections = StringUtils.split(config.getValue("collections"), true);
        Hashtable jsonMappings = new Hashtable();
        Hashtable aggregateChildAssociations = new Hashtable();
        ArrayList xpathList = new ArrayList();
        ArrayList subRepeatXpathList = new ArrayList();
        // The rewritten parentType stays in the field, so configureXml and later calls see
        // EntitySet or Singleton instead of the navigation values.
        if (this.parentType.equals("NavigationCollection"))
            this.parentType = "EntitySet";
        else if (this.parentType.equals("NavigationEntity"))
            this.parentType = "Singleton";
        if (this.odataVersion == 1.0) {
            basePath = "/json/d/";
        } else {
            basePath = "/json/d/results/";
        }
        if(!StringUtils.isEmpty(config.getValue("xpathentityname")))
            entityElementName = config.getValue("xpathentityname");
        else
            entityElementName = "";
        // subrepeatXPaths entries load first; because addRepeatMappings prefers a non-empty
        // sub-repeat list, they decide which paths get mappings.
        int subRepeatCount = this.config.getCount("subrepeatXPaths");
        for (int i = 0; i < subRepeatCount; i++)
            subRepeatXpathList.add(this.config.getIndexedValue("subrepeatXPaths", i));
        // With a navigation name the aggregate parser is built; the parent's location goes into
        // xpathList and the navigation property's location into subRepeatXpathList.
        if (!StringUtils.isEmpty(this.navigationName)) {
            this.jsonAggregateHandler = new JsonAggregateParser(config);
            this.jsonAggregateHandler.setMode(ParserModes.DEFAULT);
            this.jsonAggregateHandler.setCollectionFormat(!StringUtils.isEmpty(this.collectionFormat) ? this.collectionFormat : "json");
            this.jsonAggregateHandler.setPrettyPrintAggregates(StringUtils.toBoolean(config.getValue("prettyprintaggregates"), true));
            this.jsonAggregateHandler.setSkipEmpty(false);
            this.jsonAggregateHandler.setListener(this);
            this.jsonAggregateHandler.setErrorParser(this.errorParser);
            if (StringUtils.isEmpty(this.navigationName)) {
                if (this.parentType.equals("EntitySet")) {
                    xpathList.add(basePath.substring(0, basePath.length() - 1));
                    xpathList.add("/json/value" + entityElementName);
                } else {
                    xpathList.add(basePath.substring(0, basePath.length() - 1));
                    xpathList.add("/json" + entityElementName);
                }
                addRepeatMappings(jsonMappings, xpathList, subRepeatXpathList, aggregateChildAssociations, collections);
            } else if (this.odataVersion >= 4) {
                // From version 4 an entity set sits under "/json/value" with the navigation
                // property directly below. With nestedExpandNavigationName the sub-repeat goes one
                // level deeper: nav Orders and nested Items give "/json/value/Orders" and
                // "/json/value/Orders/Items". In that case elementmap paths are used as given,
                // without the "/json/" prefix.
                if (this.parentType.equals("EntitySet")) {
                    if (!StringUtils.isEmpty(config.getValue("nestedExpandNavigationName"))) {
                        xpathList.add("/json/value/" + this.navigationName);
                        subRepeatXpathList.add("/json/value/" + this.navigationName + "/" + config.getValue("nestedExpandNavigationName"));
                        for (int i = 0; i < config.getCount("elementmap:path"); i++)
                            jsonMappings.put(config.getIndexedValue("elementmap:path", i), config.getIndexedValue("elementmap:name", i));
                    } else {
                        xpathList.add("/json/value");
                        subRepeatXpathList.add("/json/value/" + this.navigationName);
                    }
                } else {
                    xpathList.add("/json");
                    subRepeatXpathList.add("/json/" + this.navigationName);
                }
                if (this.useIdUrl)
                    addRepeatMappings(jsonMappings, xpathList, subRepeatXpathList, aggregateChildAssociations, collections);
                addRepeatMappings(jsonMappings, xpathList, subRepeatXpathList, aggregateChildAssociations, collections);
            } else {
                // Below version 4 both layouts are registered. In the basePath form a Collection
                // navigation adds "/results", e.g. version 2 with nav Orders gives sub-repeat
                // "/json/d/results/Orders/results". The "/json/value/" form is added alongside it.
                // A singleton parent uses "/json/<nav>" and "/json/d/".
                if (this.parentType.equals("EntitySet")) {
                    if (this.navigationType.equals("Collection")) {
                        xpathList.add(basePath);
                        subRepeatXpathList.add(basePath + this.navigationName + "/results");
                    } else {
                        xpathList.add(basePath);
                        subRepeatXpathList.add(basePath + this.navigationName);
                    }
                    xpathList.add("/json/value/");
                    subRepeatXpathList.add("/json/value/" + this.navigationName);
                } else {
                    xpathList.add("/json/" + this.navigationName);
                    for (int i = 0; i < config.getCount("elementmap:path"); i++)
                        jsonMappings.put("/json/" + config.getIndexedValue("elementmap:path", i), config.getIndexedValue("elementmap:name", i));
                    addRepeatMappings(jsonMappings, xpathList, subRepeatXpathList, aggregateChildAssociations, collections);
                    if (this.navigationType.equals("Collection")) {
                        xpathList.add("/json/d/");
                        subRepeatXpathList.add("/json/d/" + this.navigationName + "/results");
                    } else {
                        xpathList.add("/json/d/");
                        subRepeatXpathList.add("/json/d/" + this.navigationName);
                    }
                }
                addRepeatMappings(jsonMappings, xpathList, subRepeatXpathList, aggregateChildAssociations, collections);
            }
            // Every aggregate layout maps the etag and the count, which may come from __count,
            // odata.count or @odata.count.
            jsonMappings.put("/json/d/[@odata.etag]", "entry_etag");
            jsonMappings.put("/json/d/__count", "odata:count");
            jsonMappings.put("/json/[odata.count]", "odata:count");
            jsonMappings.put("/json/[@odata.count]", "odata:count");
            this.jsonAggregateHandler.setAutoPush(false);
            this.jsonAggregateHandler.setSubRepeatPaths(subRepeatXpathList);
            this.jsonAggregateHandler.setAggregateAssociations(aggregateChildAssociations);
            this.jsonAggregateHandler.setRepeatAggregates(true);
            this.jsonAggregateHandler.setStrictMode(false);
            this.jsonAggregateHandler.setMappings(jsonMappings, xpathList, true);
        } else {
            // Without a navigation name the flat parser is built, with '_' as its path separator.
            this.jsonFlatHandler = new JsonFlatParser(config);
            this.jsonFlatHandler.setMode(JsonFlatParser.DEFAULT_MODE);
            this.jsonFlatHandler.setPrettyPrintAggregates(StringUtils.toBoolean(config.getValue("prettyprintaggregates"), true));
            this.jsonFlatHandler.setListener(this);
            this.jsonFlatHandler.setPathSeparator('_');
            this.jsonFlatHandler.setErrorParser(this.errorParser);
            // setcustompaths replaces the computed repeat paths entirely. Otherwise an entity set,
            // unless urltype is "id", repeats under "/json/d/results" and "/json/value", and a
            // single entity repeats under "/json/d" and "/json".
            if (config.getCount("setcustompaths") > 0) {
                for (int i = 0; i < config.getCount("setcustompaths"); i++)
                    xpathList.add(config.getIndexedValue("setcustompaths", i));
            } else {
                if (this.parentType.equals("EntitySet") && !"id".equals(config.getValue("urltype"))) {
                    xpathList.add("/json/d/results" + entityElementName);
                    xpathList.add("/json/value" + entityElementName);
                    if(!StringUtils.isEmpty(config.getValue("FeedPotentialXpath")))
                        xpathList.add(config.getValue("FeedPotentialXpath"));
                    addRenameMappings(config, "/json/d/results/", jsonMappings);
                    addRenameMappings(config, "/json/value/", jsonMappings);
                } else {
                    xpathList.add("/json/d" + entityElementName);
                    xpathList.add("/json" + entityElementName);
                    addRenameMappings(config, "/json/d/", jsonMappings);
                    addRenameMappings(config, "/json/", jsonMappings);
                }
            }
            addRepeatMappings(jsonMappings, xpathList, subRepeatXpathList, aggregateChildAssociations, collections);
            jsonMappings.put("/json/d/[@odata.etag]", "entry_etag");
            // The three next-link locations map to meta:nextpage, and the same three are passed to
            // setNextLinkPaths below.
            jsonMappings.put("/json/d/__next", "meta:nextpage");
            jsonMappings.put("/json/[odata.nextLink]", "meta:nextpage");
            jsonMappings.put("/json/[@odata.nextLink]", "meta:nextpage");
            jsonMappings.put("/json/d/__count", "odata:count");
            jsonMappings.put("/json/[odata.count]", "odata:count");
            jsonMappings.put("/json/[@odata.count]", "odata:count");
            // Each association is added under its key and under the key with '_' turned into '/',
            // e.g. "/json/value/Ship_Addr" also as "/json/value/Ship/Addr".
            Enumeration keys = aggregateChildAssociations.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String name = (String)aggregateChildAssociations.get(key);
                jsonMappings.put(key, name);
                jsonMappings.put(StringUtils.replace(key, "_", "/"), name);
            }
            for (int i = 0; i < config.getCount("elementmap:path"); i++)
                jsonMappings.put("/json/" + config.getIndexedValue("elementmap:path", i), config.getIndexedValue("elementmap:name", i));
            // repeatnameelementmap pairs are read only when setrepeatnameelementmap is true, and
            // get the same "/json/" prefix as elementmap paths.
            if (StringUtils.toBoolean(this.config.getValue("setrepeatnameelementmap"), false)) {
                Hashtable repeatMappings = new Hashtable();
                for (int i = 0; i < config.getCount("repeatnameelementmap:path"); i++)
                    repeatMappings.put("/json/" + config.getIndexedValue("repeatnameelementmap:path", i), config.getIndexedValue("repeatnameelementmap:name", i));
                this.jsonFlatHandler.setRepeatNameMappings(repeatMappings);
            }
            this.jsonFlatHandler.setNextLinkPaths(StringUtils.asList(new String[] { "/json/[@odata.nextLink]", "/json/d/__next", "/json/[odata.nextLink]" }));
            this.jsonFlatHandler.setStrictMode(false);
            if (!StringUtils.isEmpty(this.config.getValue("jsonvaluedelimiter")))
                this.jsonFlatHandler.setJsonValueDelimiter(this.config.getValue("jsonvaluedelimiter"));
            this.jsonFlatHandler.setMappings(jsonMappings);
            this.jsonFlatHandler.setRepeatPaths(xpathList);
        }
    }

    /**
     * Adds prefix + renamepath[i] -> rename[i], e.g. "/json/value/" and "Name" give
     * "/json/value/Name"; the count comes from renamepath, so rename needs at least as many
     * entries.
     */
    private static void addRenameMappings(RequestContext config, String pathPrefix, Hashtable mappings) throws ODataException {
        if (config.getCount("renamepath") > 0) {
            for (int i = 0; i < config.getCount("renamepath"); i++)
                mappings.put(pathPrefix + config.getIndexedValue("renamepath", i), config.getIndexedValue("rename", i));
        }
    }

    /**
     * Rebuilt on every call, and built for every format, so xmlHandler is never null after
     * construction.
     */
    private void configureXml(RequestContext config) throws ODataException {
        this.xmlHandler = new XmlParser(config);
        this.xmlHandler.setCollectionFormat(!StringUtils.isEmpty(this.collectionFormat) ? this.collectionFormat : "xml");
        this.xmlHandler.setAutoPush(true);
        this.xmlHandler.setStrictMode(false);
        this.xmlHandler.setListener(this);
        this.xmlHandler.setIndexParentNodes(StringUtils.toBoolean(config.getValue("setIndexParentNodes"), false));
        String[] collections = null;
        if (!StringUtils.isEmpty(config.getValue("collections")))
            collections = StringUtils.split(config.getValue("collections"), true);
        Hashtable xpathMappings = new Hashtable();
        Hashtable repeatMappings = new Hashtable();
        ArrayList pathList = new ArrayList();
        ArrayList subrepeatPaths = new ArrayList();
        xpathMappings.put("/feed/link@rel", "link_rel");
        xpathMappings.put("/feed/link@href", "link_href");
        // Repeat paths are chosen by precedence. An explicit repeatpath comes first, then a
        // navigation layout from parentType and navigationType, then the inline layout of a
        // navigation parent, and finally both "/feed/entry" and "/entry". e.g. EntitySet with a
        // Collection navigation repeats on "/feed/entry" with sub-repeat
        // "/feed/entry/link/inline/feed/entry".
        if (!StringUtils.isEmpty(config.getValue("repeatpath"))) {
            pathList.add(config.getValue("repeatpath"));
        } else if (!StringUtils.isEmpty(this.navigationName)) {
            if (this.parentType.equals("EntitySet")) {
                if (this.navigationType.equals("Collection")) {
                    subrepeatPaths.add("/feed/entry/link/inline/feed/entry");
                } else {
                    subrepeatPaths.add("/feed/entry/link/inline/entry");
                }
                pathList.add("/feed/entry");
            } else if (this.parentType.equals("Singleton")) {
                if (this.navigationType.equals("Collection")) {
                    subrepeatPaths.add("/entry/link/inline/feed/entry");
                } else {
                    subrepeatPaths.add("/entry/link/inline/entry");
                }
                pathList.add("/entry");
            } else if (this.parentType.equals("NavigationCollection")) {
                if (this.navigationType.equals("Collection")) {
                    subrepeatPaths.add("/inline/feed/entry/link/inline/feed/entry");
                } else {
                    subrepeatPaths.add("/inline/feed/entry/link/inline/entry");
                }
                pathList.add("/inline/feed/entry");
            } else if (this.parentType.equals("NavigationEntity")) {
                if (this.navigationType.equals("Collection")) {
                    subrepeatPaths.add("/inline/entry/link/inline/feed/entry");
                } else {
                    subrepeatPaths.add("/inline/entry/link/inline/entry");
                }
                pathList.add("/inline/entry");
            }
        } else if (!this.parentType.equals("EntitySet") && !this.parentType.equals("Singleton")) {
            if (this.parentType.equals("NavigationCollection")) {
                pathList.add("/inline/feed/entry");
            } else if (this.parentType.equals("NavigationEntity")) {
                pathList.add("/inline/entry");
            }
        } else {
            pathList.add("/feed/entry");
            pathList.add("/entry");
        }
        // subrepeatXPath is added in every case, so when set it makes addContentMappings use the
        // sub-repeat list.
        if (!StringUtils.isEmpty(this.config.getValue("subrepeatXPath")))
            subrepeatPaths.add(this.config.getValue("subrepeatXPath"));
        addContentMappings(pathList, subrepeatPaths, repeatMappings, collections);
        xpathMappings.put("/feed/count", "odata:count");
        xpathMappings.put("/inline/count", "odata:count");
        xpathMappings.put("/inline/feed/count", "odata:count");
        xpathMappings.put("/count", "odata:count");
        // Aggregate pairs are counted by aggregate:name, and elementmap pairs here by
        // elementmap:name, while configureJson counts elementmap by path.
        for (int i = 0; i < config.getCount("aggregate:name"); i++)
            repeatMappings.put(config.getIndexedValue("aggregate:path", i), config.getIndexedValue("aggregate:name", i));
        for (int i = 0; i < config.getCount("elementmap:name"); i++)
            xpathMappings.put(config.getIndexedValue("elementmap:path", i), config.getIndexedValue("elementmap:name", i));
        boolean getAllRepeatTags = StringUtils.toBoolean(config.getValue("other:getallrepeatelementtags"), true);
        this.xmlHandler.setAggregateAssociations(repeatMappings);
        this.xmlHandler.setSubRepeatPaths(subrepeatPaths);
        this.xmlHandler.setMappings(xpathMappings, pathList, getAllRepeatTags);
    }

    /**
     * Writes each response header into odata:header_name and odata:header_value at indices 1, 2,
     * ..., in Hashtable enumeration order. All cookies are then joined as "a=1; b=2" under the
     * name "cookies" at the next index; e.g. two headers fill 1 and 2, and cookies go to 3.
     */
    private void writeHeadersAndCookies(RequestContext output) throws ODataException {
        Hashtable headers = this.headerSource.getResponseHeaders();
        Hashtable cookies = this.headerSource.getCookies();
        int i = 0;
        StringBuilder builder;
        Enumeration keys;
        String name;
        if (headers != null) {
            HashMap columnNames = output.getTable().getColumns();
            Vector rows = output.getTable().getValues();

            // make sure the row carries a "fullurl" column
            if (!columnNames.containsKey("fullurl")) {
                // The new column's index is the old column count; values is padded with nulls up
                // to it. For example, with 3 columns and 1 value the index is 3, two nulls are
                // added, and fullUrl lands at position 3.
                columnNames.put("fullurl", columnNames.size());
                while (rows.size() < columnNames.size() - 1)
                    rows.add(null);
                rows.add(this.fullUrl);
            }
            keys = headers.keys();
            while (keys.hasMoreElements()) {
                i++;
                name = (String)keys.nextElement();
                output.getTable().setValue("odata:header_name", name, i);
                output.getTable().setValue("odata:header_value", (String)headers.get(name), i);
            }
        }
        if (cookies != null) {
            builder = new StringBuilder();
            keys = cookies.keys();
            while (keys.hasMoreElements()) {
                name = (String)keys.nextElement();
                builder.append(builder.length() > 0 ? "; " : "").append(name).append("=").append(cookies.get(name));
            }
            i++;
            output.getTable().setValue("odata:header_name", "cookies", i);
            output.getTable().setValue("odata:header_value", builder.toString(), i);
        }
    }

    /**
     * Headers go only into the first pushed row; rowPushed later tells endDocument that the flat
     * parser produced output.
     */
    @Override
    public void onPushRow(RequestContext output) throws ODataException {
        this.rowPushed = true;
        if (this.headersPending) {
            writeHeadersAndCookies(output);
            this.headersPending = false;
        }
        output.push();
    }

    @Override
    public void setParentConnections(ArrayList<ParentConnection> connections) throws ODataException {}

    /**
     * Setting singleton before this call rebuilds both parsers with parentType Singleton; the body
     * is then parsed in one piece.
     */
    public void parse(String body) throws ODataException {
        if (this.singleton) {
            this.parentType = "Singleton";
            configureJson(this.config);
            configureXml(this.config);
        }
        parseText(body);
    }

    /**
     * Ends parsing through endDocument, which raises stored errors and emits the empty-result
     * rows.
     */
    public void complete() throws ODataException {
        endDocument();
    }
}
