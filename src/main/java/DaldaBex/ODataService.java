/*
 * Drives HTTP exchanges with an OData service on behalf of a RequestContext: reading metadata,
 * service documents and entity sets, creating, updating and deleting entities, and posting $batch
 * requests. Each public operation builds a fresh HttpConnection from the context options, derives
 * its URL through buildUrl or validateUrl, adds Accept, version, digest and If-Match headers as
 * needed, and funnels the call through sendRequest. sendRequest applies authorization, runs the
 * request and turns HTTP failures into specific exceptions. Results reach the caller through the
 * context's output row and pushRow, or through the response handler passed to sendRequest.
 * Instance state carries over between calls: odataVersion and format steer headers and body shape,
 * so setVersion and setFormat should run first, and baseUrl, format and properties can be filled
 * by one operation and reused by the next.
 */
package DaldaBex;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Contains the core logic for communicating with an OData service.
 */

public class ODataService {
	/**
	 * Compared byte by byte against the first three bytes of a countonly response in execute; on a
	 * match those bytes are skipped before the count text is decoded.
	 */
	private static final byte[] bom = { -17, -69, -65 };
	/**
	 * Property descriptions keyed by property name, filled by parseProperties and handed to the
	 * JSON or XML entry builders. Nothing in this class clears it, so entries stay for later calls
	 * on the same instance.
	 */
	protected Hashtable<String,EntityObject> properties = new Hashtable<String,EntityObject>();
	/**
	 * An empty format means no format has been chosen; setFormat stores only "JSON" or "XML", and
	 * createEntity and updateEntity default it to "XML". Any value other than ATOM or XML is
	 * treated as JSON when bodies and content types are chosen.
	 */
	protected String format = "", charset = "utf-8", baseUrl = "";
	/**
	 * Defaults that the constructor overrides from non-empty context options; getBodyFormat passes
	 * them on only when the body format has no date format of its own.
	 */
	protected String dateFormat = "yyyy-MM-dd", timeFormat = "HH:mm:ss", dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss", dateTimeOffsetFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
	protected String timezone = null;
	/**
	 * -1.0 stands for automatic version detection; every check such as >= 3.0 or >= 4.0 is false
	 * for it, so auto behaves like the oldest protocol when headers and verbs are picked.
	 */
	protected double odataVersion = -1.0;
	protected DateConverter clock = new DateConverter();
	protected RequestContext config;
	/**
	 * When true, appendAcceptHeader asks JSON services for full metadata (version 4) or the
	 * verbose form (older versions).
	 */
	protected boolean useIdUrl = false;
	/**
	 * Holds the last parsed metadata or feed result; null until a load completes or after
	 * clearMetadata.
	 */
	private ResponseResult metadata = null;

	/**
	 * Leaves config null, while every operation here reads config, so this form relies on config
	 * being assigned before use.
	 */
	public ODataService() throws ODataException {
	}

	/**
	 * Each option replaces its default only when non-empty, so missing options keep the defaults
	 * declared on the fields.
	 */
	public ODataService(RequestContext context) throws ODataException {
		this.config = context;

		if (!StringUtils.isNullOrEmpty(this.config.get("TimeFormat")))
			timeFormat = this.config.get("TimeFormat");

		if (!StringUtils.isNullOrEmpty(this.config.get("DateTimeFormat")))
			dateTimeFormat = this.config.get("DateTimeFormat");

		if (!StringUtils.isNullOrEmpty(this.config.get("DateFormat")))
			dateFormat = this.config.get("DateFormat");

		if (!StringUtils.isNullOrEmpty(this.config.get("DateTimeOffsetFormat")))
			dateTimeOffsetFormat = this.config.get("DateTimeOffsetFormat");

		if (!StringUtils.isNullOrEmpty(this.config.get("ConvertToTimezone")))
			timezone = this.config.get("ConvertToTimezone");
		// The current useIdUrl value is passed as the fallback, so an unparsable option keeps it
		// false.
		if (!StringUtils.isNullOrEmpty(this.config.get("useidurl"))) 
			useIdUrl = StringUtils.toBoolean(this.config.get("useidurl"), useIdUrl);
	}

	/**
	 * Sends one request for urlType "search", "id" or "entityhref" (URL built from query options)
	 * or for any other urlType (urlToExecute used as given after validation). The entity handler
	 * reads the response; only the countonly case writes a row here.
	 */
	public void execute(String urlToExecute, String urlType, String method) throws ODataException {
		setCharset(config.get("charset"));

		HttpConnection connection = new HttpConnection(config.getOptions(), ConnectionUtils.getConnectionOptions(config));
		connection.setLogger((Logger) config.getObject("logger"));		

		String verb;
		if (StringUtils.isNullOrEmpty(method)) 
			verb = "GET";
		else 
			verb = method.toUpperCase();

		String count = config.get("count");
		String url;

		// baseUrl is consulted before the "baseurl" option is read below, so on the first call
		// with an empty baseUrl the URL is built from urlToExecute and the option only affects
		// later calls.
		if (urlType.equals("search") || urlType.equals("id") || urlType.equals("entityhref")) {		
			if (!StringUtils.isNullOrEmpty(baseUrl)) {
				url = buildUrl(baseUrl, urlType);
			} else
				url = buildUrl(urlToExecute, urlType);
		} else
			url = validateUrl(urlToExecute);

		ODataEntityHandler entityHandler = new ODataEntityHandler(config);

		if (StringUtils.isNullOrEmpty(baseUrl) && !StringUtils.isNullOrEmpty(config.get("baseurl")))
			baseUrl = config.get("baseurl");

		if (!baseUrl.endsWith("/"))
			baseUrl = baseUrl += "/";

		// An "id" request targets one entity, so the handler is switched on to emit it.
		if (urlType.equals("id"))
			entityHandler.enabled = true;

		//set Kind = Singleton. Retrieve single-content based on EntitySetName.
		if ("Singleton".equals(config.get("kind")))
			entityHandler.singleton = true;

		if (!StringUtils.isNullOrEmpty(config.get("collectionformat")))
			entityHandler.collectionFormat = config.get("collectionformat").toLowerCase();

		if (!StringUtils.isNullOrEmpty(config.get("pushOnNavigation")))
			entityHandler.navigationName = config.get("pushOnNavigation");

		// A countonly response is read as raw bytes rather than parsed, so no Accept header is
		// requested for it.
		if (StringUtils.isNullOrEmpty(count) || !count.toLowerCase().equals("countonly"))
			appendAcceptHeader(connection);

		appendVersionHeaders(connection);

		// Turns the XML entity for an apostrophe back into a literal quote so key literals such as
		// Name='x' reach the server intact.
		String requestUrl = StringUtils.replace(url, "&apos;", "'");
		String postData = config.get("postdata");
		if (StringUtils.isNullOrEmpty(postData))
			postData = "";

		// POST and PUT carry the postdata body, GET sends none, and any other verb is tunnelled:
		// for method "merge" the verb becomes "MERGE", sent as a bodyless POST with header
		// x-http-method: MERGE.
		RequestResult requestResult = null;
		if (verb.equals("POST")) {
			requestResult = sendRequest(requestUrl, postData, connection, entityHandler, verb, false, urlType);
		} else if (verb.equals("GET"))
			requestResult = sendRequest(requestUrl, "", connection, entityHandler, "GET", false, urlType);
		else if (verb.equals("PUT")) 
			requestResult = sendRequest(requestUrl, postData, connection, entityHandler, "PUT", false, urlType);
		else {
			connection.setHeader("x-http-method", verb);
			requestResult = sendRequest(requestUrl, "", connection, entityHandler, "POST", false, urlType);
		}

		// sendRequest fills content only in the countonly case; for other requests it stays null
		// and is not read below.
		byte[] content = requestResult.content;

		// Skip a UTF-8 byte order mark before reading the count
		if (!StringUtils.isNullOrEmpty(count) && count.toLowerCase().equals("countonly")) {
			// With a marker present and a response of 5 bytes, offset becomes 3 and only the last
			// 2 bytes are decoded as the count.
			int offset = 0;
			if (requestResult.content.length >= 3 && content[0]==bom[0] &&
					content[1]==bom[1] &&
					content[2]==bom[2]) {
				offset = 3;
			}
			// Marks the row as a single scalar value before storing the count and pushing it.
			config.getOutputRow().setSingleValue(true);
			config.getOutputRow().put("count", StringUtils.decode(content, offset, content.length - offset));
			config.pushRow();
		}
	}

	/**
	 * Returns null until loadMetadata or loadMetadataDocument has finished, and again after
	 * clearMetadata.
	 */
	public ResponseResult getMetadata() {
		return metadata;
	}

	public void clearMetadata() {
		metadata = null;
	}

	/**
	 * Same as loadMetadataDocument without forcing an XML Accept header.
	 */
	public void loadMetadata(boolean parseAssociations) throws ODataException {		
		loadMetadataDocument(parseAssociations, false);
	}

	public void loadMetadataDocument(boolean parseAssociations, boolean forceXmlAccept) throws ODataException {
		setCharset(config.get("charset"));

		// The feed branch stores the handler's result as metadata and leaves format untouched.
		if (!StringUtils.isNullOrEmpty(config.get("FeedURL"))) {
			AtomFeedHandler handler = new AtomFeedHandler(config);
			handler.setUrl(config.get("FeedURL"));

			HttpConnection connection = new HttpConnection(config.getOptions(), ConnectionUtils.getConnectionOptions(config));
			connection.setLogger((Logger) config.getObject("logger"));

			appendVersionHeaders(connection);

			sendRequest(config.get("FeedURL"), "", connection, handler, "GET", false, "");

			handler.complete();
			metadata = handler.getResult();
		} else {
			// Sets the shared format field, so operations run later on this instance see "XML"
			// unless setFormat is called again.
			format = "XML";
			MetadataParser parser = new MetadataParser(config);
			parser.setVersion("" + odataVersion);
			parser.setFormat(format);
			parser.setResolveAssociations(parseAssociations);

			if (!StringUtils.isNullOrEmpty(config.get("_metadatafile"))) {
				try {
					// The whole file is read at once and decoded with the current charset, which
					// is "utf-8" unless the charset option set another; an I/O failure becomes an
					// ODataException with code "404".
					char[] text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(config.get("_metadatafile"))), charset).toCharArray();
					parser.writeChars(text, 0, text.length);
				} catch (java.io.IOException e) {
					throw new ODataException("404", StringUtils.getErrorMessage(e), e);
				}
				metadata = parser.getResult();
			} else {
				String url;
				// URL precedence is _odataserviceurl, then baseUrl, then the url option; buildUrl
				// appends "$metadata" and any customurlparams.
				if (!StringUtils.isNullOrEmpty(config.get("_odataserviceurl")))
					url = buildUrl(config.get("_odataserviceurl"), "metadata");
				else if (!StringUtils.isNullOrEmpty(baseUrl))
					url = buildUrl(baseUrl, "metadata");
				else
					url = buildUrl(config.get("url"), "metadata");

				HttpConnection connection = new HttpConnection(config.getOptions(), ConnectionUtils.getConnectionOptions(config));
				connection.setLogger((Logger) config.getObject("logger"));

				appendVersionHeaders(connection);

				if (connection.getHeaders().contains("accept"))
					connection.getHeaders().remove("accept");

				// Used for services that only return their metadata document when XML is
				// explicitly accepted.
				if (forceXmlAccept)
					connection.getHeaders().put("Accept", "application/atom+xml,application/atomsvc+xml,application/xml");

				try {
					sendRequest(url, "", connection, parser, "GET", false, "");
				} catch (Exception e) {
					// Only failures whose message mentions 404 try the fallback; every other error
					// is rethrown wrapped.
					if (!StringUtils.containsText(StringUtils.getErrorMessage(e), "404", false))
						throw new ODataException("404", StringUtils.getErrorMessage(e), e);
					
					// The context URL comes from the last JSON response seen on this connection,
					// which may name a metadata location other than the default $metadata path.
					String contextUrl = getContextUrl();
					
					if (!StringUtils.isNullOrEmpty(contextUrl)) 
						requestMetadataFrom(parser, connection, contextUrl);
						
					 else {
						// When no JSON response has been seen yet, a service root query is run
						// through the context to obtain one, and if it still yields no
						// @odata.context the original error is rethrown.
						ServiceRootQuery query = new ServiceRootQuery();
						config.runQuery(query, config.getOptions());
						contextUrl = getContextUrl();
						
						if (StringUtils.isNullOrEmpty(contextUrl)) 
							throw new ODataException("404", StringUtils.getErrorMessage(e), e);
						
						requestMetadataFrom(parser, connection, contextUrl);
					}
				}

				// The result is taken before release so the parsed metadata survives the parser
				// being released.
				metadata = parser.getResult();
				parser.release();
			}
			parser.complete();
		}
	}

	private String getContextUrl() throws ODataException {
		return (String) ConnectionUtils.getJsonValue(ConnectionUtils.getLastJsonResponse(config), "@odata.context");
	}

	/**
	 * reset discards whatever the parser took in during the failed attempt, so the second response
	 * is parsed from a clean state.
	 */
	private void requestMetadataFrom(MetadataParser metadataParser, HttpConnection connection, String contextUrl) throws ODataException {
		metadataParser.reset();		
		sendRequest(contextUrl, "", connection, metadataParser, "GET", false, "");
	}

	/**
	 * Fetches the service document and lets ServiceDocumentHandler emit its entries sorted,
	 * resolving entry links against the service URL with a trailing slash.
	 */
	public void readEntitySet() throws ODataException {
		setCharset(config.get("charset"));

		HttpConnection connection = new HttpConnection(config.getOptions(), ConnectionUtils.getConnectionOptions(config));
		connection.setLogger((Logger) config.getObject("logger"));

		String url;
		// URL precedence is _odataserviceurl (used unvalidated), then baseUrl, then FeedURL, then
		// the url option; the last three must be http or https.
		if (!StringUtils.isNullOrEmpty(config.get("_odataserviceurl"))) 
			url = config.get("_odataserviceurl");
		else {
			if (!StringUtils.isNullOrEmpty(baseUrl))
				url = validateUrl(baseUrl);
			else if (!StringUtils.isNullOrEmpty(config.get("FeedURL"))) 
					url = validateUrl(config.get("FeedURL"));
			else 
				url = validateUrl(config.get("url"));			
		}

		// Remembers the service URL so later operations on this instance build their URLs from it.
		if (StringUtils.isNullOrEmpty(baseUrl))
			baseUrl = url;

		// ATOM or XML asks for the XML media types, JSON for application/json, and an unset format
		// sends no Accept header here.
		if (!format.equals("ATOM") && !format.equals("XML")) {
			if (format.equals("JSON")) 
				connection.getHeaders().put("accept", "application/json");			
		} else 
			connection.setHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");		

		appendVersionHeaders(connection);

		ServiceDocumentHandler handler = new ServiceDocumentHandler(config);
		handler.setSortEntries(true);
		handler.baseUrl = url;
		if (!handler.baseUrl.endsWith("/"))
			handler.baseUrl += "/";

		// customurlparams is appended after handler.baseUrl was taken, so entry links are resolved
		// against the bare URL without the query string; with a FeedURL the handler is told to
		// ignore instead.
		if (!StringUtils.isNullOrEmpty(config.get("FeedURL")))
			handler.setIgnoring(true);
		else if (!StringUtils.isNullOrEmpty(config.get("customurlparams")))
			url += "?" + config.get("customurlparams");

		sendRequest(url, "", connection, handler, "GET", false, "");

		handler.complete();
	}

	/**
	 * Inserts one entity: posts postdata as given, or a body generated from the propertyname,
	 * propertyvalue and propertytype lists, to the entity set URL or customUrl.
	 */
	public void createEntity(String httpMethod) throws ODataException {
		setCharset(config.get("charset"));

		HttpConnection connection = new HttpConnection(config.getOptions(), ConnectionUtils.getConnectionOptions(config));
		connection.setLogger((Logger) config.getObject("logger"));		

		if (format.equals(""))
			format = "XML";

		String verb;
		if (StringUtils.isNullOrEmpty(httpMethod)) 
			verb = "POST";
		else 
			verb = httpMethod.toUpperCase();

		String url = "";
		if (!StringUtils.isNullOrEmpty(baseUrl))
			url = buildUrl(baseUrl, "insert");
		else 
			url = buildUrl(config.get("url"), "insert");

		// Must run before the body is built and sent, since the digest header has to be on the
		// connection for the insert request.
		applyDigestHeader(connection, url);
		// Fills properties from the context lists; throws when the three lists differ in length.
		parseProperties();

		String postData = config.get("postdata");
		if (postData == null)
			postData = "";

		appendAcceptHeader(connection);		 
		appendVersionHeaders(connection);
		String link = getLink(config);

		if (!format.equals("ATOM") && !format.equals("XML"))
			connection.setContentType("application/json");		
		else 
			connection.setContentType("application/atom+xml");		

		// A caller-supplied postdata is sent unchanged; only an empty one is replaced by a
		// generated JSON or minimal Atom entry.
		if (StringUtils.isNullOrEmpty(postData)) {
			if (!format.equals("ATOM") && !format.equals("XML"))
				postData = ODataValueFormatter.buildJsonEntry("", link, "", config.get("schemanamespace"), config.get("entityname"), properties, odataVersion, getBodyFormat(odataVersion), StringUtils.toBoolean(config.get("excludeType"), false), "insert");			
			else
				postData = ODataValueFormatter.buildXmlEntryMinimal("", link, "", config.get("schemanamespace"), config.get("entityname"), properties, odataVersion, getBodyFormat(odataVersion), "insert");
		}

		// Enabled so the created entity returned in the response body is emitted as a row.
		ODataEntityHandler entityHandler = new ODataEntityHandler(config);
		entityHandler.enabled = true;

		if (!StringUtils.isNullOrEmpty(config.get("collectionformat")))
			entityHandler.collectionFormat = config.get("collectionformat").toLowerCase();

		RequestResult requestResult = null;
		if (verb.equals("POST")) {
			requestResult = sendRequest(url, postData, connection, entityHandler, "POST", false, "");
		} else if (verb.equals("PUT")) {
			requestResult = sendRequest(url, postData, connection, entityHandler, "PUT", false, "");
		} else {
			connection.setHeader("x-http-method", verb);
			requestResult = sendRequest(url, postData, connection, entityHandler, "POST", false, "");
		}

		HttpRequest request = requestResult.request;

		// Exposes the new entity's ETag so a following update or delete can pass it back as the
		// etag option.
		if (request.getResponseHeaders().containsKey("etag"))
			config.setOutput("entry:entry_etag", (String) request.getResponseHeaders().get("etag"));

		// A 204 response has no body for the handler to turn into a row, so the row is pushed here
		// with the id taken from the odata-entityid header when present.
		if (request.getStatusCode() == 204) {
			if (request.getResponseHeaders().containsKey("odata-entityid"))
				config.setOutput("id", (String) request.getResponseHeaders().get("odata-entityid"));
			config.pushRow();
		}
	}

	/**
	 * A body format object stored on the context wins; otherwise versions up to 3.0, including the
	 * -1.0 auto value, get an Atom body format and later versions a JSON one, both including types
	 * and nulls.
	 */
	private BodyFormat getBodyFormat(double version) throws ODataException {		
		BodyFormat bodyFormat = (BodyFormat) config.getObject("odatabodyformat");
		if (bodyFormat == null) {
			if (version <= 3.0)
				bodyFormat = new AtomBodyFormat();
			else 
				bodyFormat = new JsonBodyFormat();			
			bodyFormat.setIncludeTypes(true);
			bodyFormat.setIncludeNulls(true);			
		}

		// Formats are only applied when the body format has no date format yet, so one supplied
		// with its own formats keeps them.
		if (StringUtils.isNullOrEmpty(bodyFormat.getDateFormat()))
			bodyFormat.setFormats(dateFormat, dateTimeFormat, timeFormat, dateTimeOffsetFormat, timezone);
		return bodyFormat;
	}

	/**
	 * Updates the entity whose URL is given in the id option; succeeds when the status passes
	 * isValidWriteStatus and then writes success and id to the output row.
	 */
	public void updateEntity(String httpMethod) throws ODataException {
		setCharset(config.get("charset"));
		HttpConnection connection = new HttpConnection(config.getOptions(), ConnectionUtils.getConnectionOptions(config));
		connection.setLogger((Logger) config.getObject("logger"));

		if (format.equals(""))
			format = "XML";

		String verb;
		// Without an explicit method, version 3.0 and above use PATCH and anything lower,
		// including auto, uses MERGE.
		if (StringUtils.isNullOrEmpty(httpMethod)) {
			if (odataVersion >= 3.0)
				verb = "PATCH";
			else 
				verb = "MERGE";		
		} else
			verb = httpMethod.toUpperCase();		

		String url = "";
		// The id must be a full http or https entity URL, since it is validated and used directly
		// as the request URL.
		if (StringUtils.isNullOrEmpty(config.get("id"))) 
			throw new ValidationException("You must specify the id in order to perform an update operation.");
		else 
			url = validateUrl(config.get("id"));		

		if (!StringUtils.isNullOrEmpty(config.get("customurlparams")))
			url = url + "?" + config.get("customurlparams");

		applyDigestHeader(connection, url);
		appendAcceptHeader(connection);		
		appendVersionHeaders(connection);

		if (format.equals("JSON"))
			connection.setContentType("application/json");

		else 
			connection.setContentType("application/xml");
		 

		// ETags are on unless useetags says otherwise; without an etag option If-Match is "*",
		// which matches any current version of the entity.
		boolean useEtags = true;
		if (!StringUtils.isNullOrEmpty(config.get("useetags")))
			useEtags = BoolParser.parse(config.get("useetags"));
		if (useEtags) {
			if (!StringUtils.isNullOrEmpty(config.get("etag")))
				connection.setHeader("If-Match", config.get("etag"));
			else 
				connection.setHeader("If-Match", "*");
		}

		parseProperties();

		String postData = config.get("postdata");
		if (postData == null)
			postData = "";

		String link = getLink(config);

		// This content type replaces the one set before the If-Match step and is the one sent with
		// the request.
		if (!format.equals("ATOM") && !format.equals("XML"))
			connection.setContentType("application/json");
		else 
			connection.setContentType("application/atom+xml");
		

		if (StringUtils.isNullOrEmpty(postData)) {
			if (!format.equals("ATOM") && !format.equals("XML"))
				postData = ODataValueFormatter.buildJsonEntry("", link, "", config.get("schemanamespace"), config.get("entityname"), properties, odataVersion, getBodyFormat(odataVersion), StringUtils.toBoolean(config.get("excludeType"), false), "insert");
			else
				postData = ODataValueFormatter.buildXmlEntryMinimal(url, link, "", config.get("schemanamespace"), config.get("entityname"), properties, odataVersion, getBodyFormat(odataVersion), "update");			
		}

		RequestResult requestResult = null;
		// POST, PATCH and PUT go out directly; MERGE or any other verb is sent as POST with the
		// real verb in x-http-method. No handler is passed, so the response body is not parsed.
		if (verb.equals("POST") || verb.equals("PATCH") || verb.equals("PUT")) {
			requestResult = sendRequest(url, postData, connection, null, verb, false, "id");
		} else {
			connection.setHeader("x-http-method", verb);
			requestResult = sendRequest(url, postData, connection, null, "POST", false, "id");
		}

		// With no validwritestatuscodes option every status that sendRequest did not turn into an
		// exception counts as success.
		if (!isValidWriteStatus(requestResult.request)) 
			throw new EntityNotFoundException("The specified entity does not exist.");		

		config.setOutput("success", "true");
		config.setOutput("id", config.get("id"));
		config.pushRow();
	}

	/**
	 * Deletes the entity at the id URL using DELETE, POST or a tunnelled verb; success writes no
	 * row, failure to pass isValidWriteStatus throws EntityNotFoundException.
	 */
	public void deleteEntity(String httpMethod) throws ODataException {
		setCharset(config.get("charset"));
		HttpConnection httpConnection = new HttpConnection(config.getOptions(), ConnectionUtils.getConnectionOptions(config));
		httpConnection.setLogger((Logger) config.getObject("logger"));
		String url = "";

		String verb;
		if (StringUtils.isNullOrEmpty(httpMethod)) 
			verb = "DELETE";		
		else 
			verb = httpMethod.toUpperCase();		

		if (StringUtils.isNullOrEmpty(config.get("id"))) 
			throw new ValidationException("You must specify the id in order to perform a delete operation.");
		else 
			url = validateUrl(config.get("id"));        

		if (!StringUtils.isNullOrEmpty(config.get("customurlparams")))
			url = url + "?" + config.get("customurlparams");

		applyDigestHeader(httpConnection, url);
		appendVersionHeaders(httpConnection);

		boolean useEtags = true;
		if (!StringUtils.isNullOrEmpty(config.get("useetags")))
			useEtags = BoolParser.parse(config.get("useetags"));
		if (useEtags) {
			if (!StringUtils.isNullOrEmpty(config.get("etag")))
				httpConnection.setHeader("If-Match", config.get("etag"));
			else 
				httpConnection.setHeader("If-Match", "*");
		}

		// Only POST and DELETE go out directly; any other verb rides on a POST with x-http-method
		// set, always without a body.
		RequestResult requestResult = null;
		if (verb.equals("POST")) {
			requestResult = sendRequest(url, "", httpConnection, null, "POST", false, "id");
		} else if (verb.equals("DELETE")) {
			requestResult = sendRequest(url, "", httpConnection, null, "DELETE", false, "id");
		} else {
			httpConnection.setHeader("x-http-method", verb);
			requestResult = sendRequest(url, "", httpConnection, null, "POST", false, "id");
		}

		if (!isValidWriteStatus(requestResult.request)) 			
			throw new EntityNotFoundException("The specified entity does not exist.");
		
	}

	/**
	 * Posts the ready-made multipart body from postdata to the service's $batch endpoint and hands
	 * the multipart response to processBatchResponse.
	 */
	public void executeBatch() throws ODataException {
		//POST $batch
        HttpConnection connection = new HttpConnection(config.getOptions(), ConnectionUtils.getConnectionOptions(config));
        connection.setLogger((Logger) config.getObject("logger"));
       	String url = "";

        if (!StringUtils.isNullOrEmpty(baseUrl))
        	url = baseUrl + (baseUrl.endsWith("/")? "": "/") + "$batch";
        else
            url = config.get("url") + (config.get("url").endsWith("/")? "": "/") + "$batch";

        if (!StringUtils.isNullOrEmpty(config.get("customurlparams")))
            url = url + "?" + config.get("customurlparams");
        
        boolean continueOnError = false;
        if (!StringUtils.isNullOrEmpty(config.get("continueonerror")))
        	continueOnError = StringUtils.toBoolean(config.get("continueonerror"), false);

        appendVersionHeaders(connection);

        // The continue-on-error preference is only sent to version 4 services; for older ones
        // continueOnError still changes how part errors are reported below.
        if (odataVersion >= 4.0 && continueOnError)
        	connection.setHeader("Prefer", "odata.continue-on-error=\"true\"");

		String postData = config.get("postdata");
		String batchId = config.get("batchid");

		// The postdata body must use the boundary "batch_" followed by the batchid option for the
		// server to split it.
		connection.setContentType("multipart/mixed; boundary=batch_" + batchId);
		
		// parseResponse is true so the response comes back as a string for multipart parsing
		// instead of being streamed to a handler.
		RequestResult requestResult = sendRequest(url, postData, connection, null, "POST", true, "");

		// Rebuilt as a header line because MultipartReader takes its boundary from a Content-Type
		// header.
		String contentType = "Content-Type: " + requestResult.request.getContentType();		
		String responseBody = requestResult.body;

		processBatchResponse(contentType, responseBody, continueOnError);
	}

	/**
	 * Walks every part of a multipart response; nested multipart/mixed parts (changesets) are
	 * handled by recursion with their own headers. Each other part yields an error row or
	 * exception, parsed entity rows, or a success or id row.
	 */
	private void processBatchResponse(String contentType, String content, boolean continueOnError) throws ODataException {
		MultipartReader reader = new MultipartReader();
		reader.setContentType(contentType);
		reader.setContent(content);
		reader.setOption("MaxParts=-1");
		reader.parse();
		for (int i = 0; i < reader.getPartCount(); i++) {
			String partType = reader.getPartContentType(i);
			String body = reader.getPartContent(i);
			String id = null;
			// A nested part's headers carry its own boundary, so they are passed as the content
			// type for the inner call.
			if (!StringUtils.isNullOrEmpty(partType) && partType.toLowerCase().contains("multipart/mixed")) {
				processBatchResponse(reader.getPartHeaders(i), body, continueOnError);
			} else {
				String[] lines = StringUtils.split(body, "\r\n");
				String autoFormat = "";
				
				// Scans the part's header lines: OData-EntityId supplies the id from its "http"
				// onwards, and the first Content-Type line decides the body format.
				for (String line : lines) {
					if (line.startsWith("OData-EntityId"))
						id = line.substring(line.indexOf("http"));
					if (autoFormat.equals("")) {
						if (line.toLowerCase().startsWith("content-type:")) {
							// A later json match overrides an xml match on the same line; the
							// index must be above 0 because the header name fills the start of the
							// line.
							if ((line.indexOf("atom") > 0) || (line.indexOf("xml") > 0)) 
								autoFormat = "XML";							
							if (line.indexOf("json") > 0)
								autoFormat = "JSON";
						}
					}
				}				

					// Parts without a blank line separating headers from body are skipped
					// entirely.
					if (body.contains("\r\n\r\n")) {
						// The part body keeps the line break that ends its headers
						String substringBody = body.substring(body.indexOf("\r\n\r\n") + 2);
						ODataEntityHandler handler = new ODataEntityHandler(config);
						handler.setFormat(autoFormat);
						// Looks for an error object in the part body using the known error code
						// and message keys for the detected format.
						String error = ErrorParser.extractError(substringBody, autoFormat, "", "", StringUtils.asString(EdmConstants.ERROR_CODE_KEYS), StringUtils.asString(EdmConstants.ERROR_MESSAGE_KEYS), null);
						// With continueOnError each failing part becomes its own row carrying
						// error_message, so the remaining parts still get processed; otherwise the
						// first error stops the batch.
						if (!StringUtils.isNullOrEmpty(error) && continueOnError) {
							config.setOutput("error_message", error);
							config.pushRow();
						} else if (!StringUtils.isNullOrEmpty(error)) 
							throw new ValidationException(error);						
						else if (!StringUtils.isNullOrEmpty(substringBody) && !substringBody.equals("\r\n")) {
							// Each part holds at most one entity, so the handler parses it as a
							// single entry.
							handler.singleton = true;
							handler.parse(substringBody);
							handler.complete();
						} else {
							// Example: a part body "HTTP/1.1 204 No Content\r\n\r\n" leaves "\r\n"
							// after the separator, which counts as empty, so a success row or the
							// entity id row is written.
							if (StringUtils.isNullOrEmpty(id)) {
								config.setOutput("success", "true");
								config.pushRow();
							} else {
								// Pieces of the entity id containing '=' become outputs named by
								// the text before '=', and pieces without one are written to
								// "@id_".
								String[] pairs = ODataValueFormatter.splitCollectionArgs(id);
								for (String pair : pairs) {
									int separatorIndex = pair.indexOf('=');
									if (separatorIndex == -1)
										config.setOutput("@id_", pair);
									else 
										config.setOutput(pair.substring(0, separatorIndex), pair.substring(separatorIndex + 1));									
								}
								config.pushRow();
							}
						}
					}				
			}
		}
	}

	private String validateUrl(String url) throws ODataException {
		if (!StringUtils.isNullOrEmpty(url) && (url.toLowerCase().indexOf("https://") != -1 || url.toLowerCase().indexOf("http://") != -1))
			return url;		 
		else 
			throw new ValidationException("The url must be a valid http or https url.");
		
	}

	public String buildUrl(String url, String kind) throws ODataException {
		String fullUrl = validateUrl(url);
		String localSearchUrl = "";
		// Entity URLs for "id" and "entityhref" are used as they are, so no slash is added before
		// their query string.
		if (!fullUrl.endsWith("/") && !kind.equals("id") && !kind.equals("entityhref"))
			fullUrl += "/";
		if (kind.equals("metadata")) {
			localSearchUrl = fullUrl + "$metadata";

			if (!StringUtils.isNullOrEmpty(config.get("customurlparams")))
				localSearchUrl += "?" + config.get("customurlparams");
		} else {
			// customUrl replaces the whole insert target, base included; the entity set name is
			// URL-encoded when appended.
			if (kind.equals("insert")) {
				if (!StringUtils.isNullOrEmpty(config.get("customUrl")))
					localSearchUrl = config.get("customUrl");				
				else
					localSearchUrl = fullUrl + StringUtils.urlEncode(config.get("entityset"));

				if (!StringUtils.isNullOrEmpty(config.get("customurlparams")))
					localSearchUrl += "?" + config.get("customurlparams");
			} else if (kind.equals("search") || kind.equals("id") || kind.equals("entityhref")) {
				// A directurl bypasses all query option handling and is returned after validation.
				if (!StringUtils.isNullOrEmpty(config.get("directurl")))
					return validateUrl(config.get("directurl"));

				String expand = "";
				if (!StringUtils.isNullOrEmpty(config.get("expand"))) {
					expand = config.get("expand");
					if (expand.startsWith("Inline")) {
						expand = expand.substring(6, expand.length());
						expand = StringUtils.replace(expand, ",Inline", "");
					}
				}

				String count = config.get("count");

				// An entity URL only gets "?" plus expand and custom options, because the query
				// options below apply only to collections.
				if (kind.equals("id"))
					localSearchUrl = fullUrl + "?";
				else {
					if (kind.equals("entityhref"))
						localSearchUrl = fullUrl;
					else if (StringUtils.isNullOrEmpty(config.get("entityset"))) 
						throw new ValidationException("Either specify a directurl, or enter the entityset and url to the Odata services file.");
					else 
						localSearchUrl = fullUrl + StringUtils.urlEncode(config.get("entityset"));

					// countonly targets the /$count segment, and ordering, paging and expand
					// options are left off for it.
					if (!StringUtils.isNullOrEmpty(count) && count.toLowerCase().equals("countonly"))
						localSearchUrl += "/$count?";					
					else
						localSearchUrl += "?";

					// Version 4 uses $count=true; every lower version, including auto, uses
					// $inlinecount=allpages.
					if (!StringUtils.isNullOrEmpty(count) && count.toLowerCase().equals("inlinecount")) {
						if (odataVersion >= 4.0)
							localSearchUrl += "$count=true&";
						else
							localSearchUrl += "$inlinecount=allpages&";
					}

					if (!StringUtils.isNullOrEmpty(config.get("apply")))
						localSearchUrl += "$apply=" + config.get("apply") + "&";
						
					// A select list at or above the maximum length is omitted entirely, so all
					// properties are returned instead; -1 removes the limit. Example: with the
					// default 1000 a 1200 character list is dropped.
					if (!StringUtils.isNullOrEmpty(config.get("select"))) {
						int localMax = getMaxSelectLength();
						if (localMax == -1 || config.get("select").length() < localMax)
							localSearchUrl += "$select=" + StringUtils.urlEncode(StringUtils.replace(config.get("select"), " ", "")) + "&";
					}

					if (!StringUtils.isNullOrEmpty(config.get("filter")))
						localSearchUrl += "$filter=" + StringUtils.urlEncode(config.get("filter")) + "&";

					if (!StringUtils.isNullOrEmpty(config.get("orderby")) && !count.toLowerCase().equals("countonly"))
						localSearchUrl += "$orderby=" + StringUtils.urlEncode(config.get("orderby")) + "&";

					if (!StringUtils.isNullOrEmpty(config.get("skip")) && !count.toLowerCase().equals("countonly"))
						localSearchUrl += "$skip=" + StringUtils.urlEncode(StringUtils.replace(config.get("skip"), " ", "")) + "&";
						
					if (!StringUtils.isNullOrEmpty(config.get("top")) && !count.toLowerCase().equals("countonly"))
						localSearchUrl += "$top=" + StringUtils.urlEncode(StringUtils.replace(config.get("top"), " ", "")) + "&";						
				}

				if (!StringUtils.isNullOrEmpty(expand) && !count.toLowerCase().equals("countonly"))
					localSearchUrl += "$expand=" + StringUtils.urlEncode(expand) + "&";

				// Earlier options already end in "&", so a leading "&" on the custom options is
				// removed to avoid an empty pair.
				if (!StringUtils.isNullOrEmpty(config.get("customqueryoptions"))) {
					String newCustomQuery = config.get("customqueryoptions");
					if (newCustomQuery.startsWith("&"))
						newCustomQuery = newCustomQuery.substring(1);					
					localSearchUrl += newCustomQuery;
				}

				// customurlparams and skiptoken are appended raw, with no separator added.
				if (!StringUtils.isNullOrEmpty(config.get("customurlparams")))
					localSearchUrl += config.get("customurlparams");

				if (!StringUtils.isNullOrEmpty(config.get("skiptoken")))
					localSearchUrl += config.get("skiptoken");

				// Every appended option ends with "&", so one trailing "&" is trimmed to finish
				// the URL.
				if (localSearchUrl.endsWith("&"))
					localSearchUrl = localSearchUrl.substring(0, localSearchUrl.length() - 1);								
			}	
		}

		return localSearchUrl;
	}

	/**
	 * The connection setting maxselectlength wins unless it equals 1000, the default; then the
	 * context option of the same name is used, again defaulting to 1000.
	 */
	private int getMaxSelectLength() throws ODataException {
		ConnectionSettings connectionSettings = (ConnectionSettings)config.getObject("connection");
		int localMax = connectionSettings.getInt("maxselectlength", 1000);
		
		if (localMax == 1000)
			localMax = StringUtils.toInt(config.get("maxselectlength"), 1000);		
		return localMax;
	}

	/**
	 * Only for requests with usesponlineauth on and "/_api/" in the URL: a request digest is taken
	 * from the connection settings cache or fetched fresh, then sent as X-RequestDigest.
	 */
	private void applyDigestHeader(HttpConnection connection, String url) throws ODataException {
		if (StringUtils.toBoolean(config.get("usesponlineauth"), false) && url.indexOf("/_api/") > -1) {
			ConnectionSettings settings = (ConnectionSettings)this.config.getObject("connection");
			String cachedDigest = settings.get("_persist_digestheader");
			// The cache lives in the connection settings, so one digest is reused across requests
			// until isDigestExpired reports it stale.
			if (StringUtils.isNullOrEmpty(cachedDigest) || isDigestExpired(settings)) {
				long now = System.currentTimeMillis();  
				// The timestamp is recorded before the fetch, so the measured lifetime starts
				// slightly early.
				settings.set("_persist_digestheader_timestamp", "" + now);

				String baseUrl = url.substring(0, url.indexOf("/_api/") + 6);  
				connection.setUrl(baseUrl + "contextinfo");

				HttpRequest request = new HttpRequest(connection);  
				String payload = new HttpClient().fetch(request);  
				XmlDocument document = new XmlDocument();  
				document.load(payload);

				// Child 1 of the context info element is stored as the digest and child 0 as its
				// lifetime in seconds, with "-1" when empty.
				if (document.hasNode("/GetContextWebInformation/FormDigestValue")) {
					document.selectNode("/GetContextWebInformation");
					cachedDigest = document.getChildValue(1);
					settings.set("_persist_digestheader", cachedDigest);
					settings.set("_persist_digestheader_expires", StringUtils.defaultIfEmpty(document.getChildValue(0), "-1"));			
				}    
			}
			connection.setHeader("X-RequestDigest", cachedDigest);
		}
	}

	/**
	 * Reports a digest stale once more than 90 percent of its lifetime has passed or less than 10
	 * seconds remain; a missing lifetime or timestamp never counts as stale.
	 */
	private static boolean isDigestExpired(ConnectionSettings settings) throws ODataException {
		long expiresMs = StringUtils.toLong(settings.get("_persist_digestheader_expires"), -1L) * 1000L;
		long timestampMs = StringUtils.toLong(settings.get("_persist_digestheader_timestamp"), -1L);  
		if (expiresMs >= 0L && timestampMs >= 0L) {
			long elapsed = System.currentTimeMillis() - timestampMs;  
			// Example: lifetime 1800 s is 1,800,000 ms; after 1,620,001 ms elapsed the first test
			// is true. A lifetime forced to "0" makes any elapsed time stale.
			return (elapsed > expiresMs * 0.9D || expiresMs - elapsed < 10000L);
		}    
		return false;
	}

	/**
	 * Runs one HTTP exchange: authorization, execution in the mode the caller needs, and
	 * translation of failures. content is filled only for countonly, body only when parseResponse
	 * is true; the request is always closed.
	 */
	private RequestResult sendRequest(String url, String postData, HttpConnection connection, ResponseParser handler, String requestMethod, boolean parseResponse, String urlType) throws ODataException {
		RequestResult result = new RequestResult();
		HttpRequest request = null;

		// Replaces "+" with "%20" for servers that do not read "+" as a space; a "+" in the first
		// position does not trigger it.
		if (StringUtils.toBoolean(config.get("usedotnetspaceescape"), false) && url.indexOf('+') > 0)
			url = url.replace("+", "%20");

		ResponseReader responseHandler = null;		
		try {
			// A token or OAuth access token switches on provider-based authorization; the header
			// is first computed for a POST and recomputed for GET requests.
			if (!StringUtils.isNullOrEmpty(config.get("token")) || !StringUtils.isNullOrEmpty(config.get("oauthaccesstoken"))) {
				AuthSettings props = config.getAuthSettings();
				
				StringUtils.copyOptions(config.getOptions(), props, false);
				AuthHelper.initialize(props);
				AuthProvider provider = AuthProvider.create(props);
				provider.bind(config);
				String authHeader = AuthHelper.getAuthorizationHeader(provider, "POST", url);
				connection.setAuthorization(authHeader);

				if (requestMethod.equals("GET")) {
					boolean useLowerCaseForBearerToken = StringUtils.toBoolean(config.get("UseLowerCaseForBearerToken"), false);
					authHeader = AuthHelper.getAuthorizationHeader(provider, "GET", url);
					// Example: "Bearer abc" becomes "bearer abc" for servers that expect the
					// lowercase scheme.
					if (useLowerCaseForBearerToken) {
						if (authHeader.startsWith("Bearer"))
							authHeader = "b" + authHeader.substring(1);						
					}
					connection.setAuthorization(authHeader);
				}
			}

			// Resets the connection URL, which applyDigestHeader may have pointed at the context
			// info endpoint.
			connection.setUrl(url);
			request = new HttpRequest(connection);
			result.request = request;

			request.setBody(postData);
			// Headers and URL are only attached to the handler when addHeadersToOutput is on.
			if (handler != null) {
				if (StringUtils.toBoolean(config.get("addHeadersToOutput"), false)) {
					handler.setIncludeHeaders(true);
					handler.setRequest(request);
					handler.setUrl(url);
				}
				responseHandler = new ResponseReader(handler, request, config.get("requireheader"));				
				responseHandler.setCharset(this.charset);
			}

			// countonly always reads raw bytes, whatever parseResponse says.
			String count = config.get("count");
			if (!StringUtils.isNullOrEmpty(count) && count.toLowerCase().equals("countonly"))
				result.content = new HttpClient().fetchBytes(request, requestMethod);
			else if (parseResponse)
				result.body = new HttpClient().fetchString(request, requestMethod, config.get("charset"));
			else 
				request.execute(requestMethod);
			
		} catch (ODataException e) {
			// Maps known failure patterns to specific exceptions before falling back to rethrowing
			// the original.
			boolean matched = false;

			if (request == null)
				throw e;

			// A 404 on an entity URL means the entity does not exist, not that the service is
			// missing.
			if (request.getStatusCode() == 404 && "id".equals(urlType))
				throw new EntityNotFoundException(StringUtils.getErrorMessage(e));

			// A 401 becomes UnauthorizedException only when the configured response header
			// contains the configured value, letting callers tell an expired token from other
			// failures.
			if (!StringUtils.isNullOrEmpty(config.get("refreshTokenHeaderName")) && !StringUtils.isNullOrEmpty(config.get("refreshTokenHeaderValue")) &&
					request.getStatusCode() == 401) {
				matched = StringUtils.containsText(StringUtils.asString(request.getResponseHeaders().get(config.get("refreshTokenHeaderName").toLowerCase())), config.get("refreshTokenHeaderValue"), true);
				if (matched)
					throw new UnauthorizedException("401", StringUtils.getErrorMessage(e));
				
			} else if (!StringUtils.isNullOrEmpty(config.get("retryHeaderTimeToWaitName")) && request.getStatusCode() == 429) {
				// A 429 becomes ThrottleException, with the wait in milliseconds taken from the
				// configured response header when it yields a positive value.
				Hashtable headers = request.getResponseHeaders();
				int remaining = 0;
				ThrottleException exception = new ThrottleException("429", StringUtils.getErrorMessage(e));

				// The header holds an absolute time in milliseconds; the wait is that time minus
				// now.
				if (StringUtils.equalsIgnoreCase(config.get("retryHeaderTimeUnit"), "UnixMilliTimeStamp")) {
					remaining = (int)(StringUtils.toLong(StringUtils.asString(headers.get(config.get("retryHeaderTimeToWaitName").toLowerCase())), 0L) - DateConverter.now().toUnixMillis());
					if (remaining > 0)
						exception.setRetryAfter(remaining);
				} else if (StringUtils.equalsIgnoreCase(config.get("retryHeaderTimeUnit"), "UnixTimeStamp")) {
					// Example: a header 30 seconds past the current time in Unix seconds gives
					// remaining 30 and a retry delay of 30000 ms.
					remaining = (int)(StringUtils.toLong(StringUtils.asString(headers.get(config.get("retryHeaderTimeToWaitName").toLowerCase())), 0L) - DateConverter.now().toUnixSeconds());
					if (remaining > 0)
						exception.setRetryAfter(remaining * 1000);
				} else {
					// A relative wait is milliseconds when no unit or MilliSecond is configured,
					// seconds when Second is; other units set no delay.
					int waitTime = StringUtils.toInt(StringUtils.asString(headers.get(config.get("retryHeaderTimeToWaitName").toLowerCase())), 0);
					if (waitTime > 0) {
						if (StringUtils.isNullOrEmpty(config.get("retryHeaderTimeUnit")) || StringUtils.equalsIgnoreCase(config.get("retryHeaderTimeUnit"), "MilliSecond"))
							exception.setRetryAfter(waitTime);						
						else if (StringUtils.equalsIgnoreCase(config.get("retryHeaderTimeUnit"), "Second"))
							exception.setRetryAfter(waitTime * 1000);
						
					}
				}

				throw exception;
			} else if (request.getStatusCode() == 403 && StringUtils.containsText(StringUtils.getErrorMessage(e), "The security validation for this page is invalid and might be corrupted.", true)) {
				// This message means the digest was rejected; setting its lifetime to "0" makes
				// isDigestExpired report it stale, so the next request fetches a new one.
				ThrottleException exception = new ThrottleException("403", StringUtils.getErrorMessage(e));
				ConnectionSettings settings = (ConnectionSettings)this.config.getObject("connection");
				settings.set("_persist_digestheader_expires", "0");
				throw exception;
			} else if (parseResponse) {
				// A status of 0 with a timeout message is only rewritten for string responses,
				// into a 500 error that points at the Timeout property.
				if (request.getStatusCode() == 0 && StringUtils.containsText(StringUtils.getErrorMessage(e), "timeout", true))
					throw ErrorFactory.create("500", "The operation has Timed Out, try giving a higher value to the connection property Timeout or set it to 0 to wait indefinitely.", new Object[0]);				
			}

			// Any configured keynotfoundmessage found in the error text turns the failure into
			// EntityNotFoundException.
			for (int i = 0; i < config.getItemCount("keynotfoundmessage"); i++) {
				String checkErrorMessage = config.getItem("keynotfoundmessage", i);
				
				if (!StringUtils.isNullOrEmpty(checkErrorMessage) && StringUtils.containsText(StringUtils.getErrorMessage(e), checkErrorMessage, true)) {					
					matched = true;
					if (matched)
						throw new EntityNotFoundException(StringUtils.getErrorMessage(e));
				}
			}

			throw e;
		} catch (Exception e) {
			// Other exceptions become ValidationException, except one with the message
			// "Interrupted.", which is swallowed so the partial result is returned.
			String errorMessage = StringUtils.getErrorMessage(e);
			if (!errorMessage.equals("Interrupted."))
				throw new ValidationException(errorMessage);
			
		} finally {
			// Runs before any handler error is raised, so the request is closed on every path.
			if (request != null)
				request.close();
		}    

		// Errors the ResponseReader recorded while reading the response surface here, after the
		// request has been closed.
		if (responseHandler != null && responseHandler.error != null)
			throw responseHandler.error;
		
		return result;
	}

	/**
	 * Null or empty values leave the previous charset in place.
	 */
	private void setCharset(String charset) {
		if (!StringUtils.isNullOrEmpty(charset))
			this.charset = charset;
		
	}

	/**
	 * Returns an empty string when no link option is set, so the entry builders always get a
	 * non-null link.
	 */
	private String getLink(RequestContext requestContext) throws ODataException {
		String link = "";
		if (!StringUtils.isNullOrEmpty(requestContext.get("link")))		
			link = requestContext.get("link");
		return link;
	}

	/**
	 * Turns the parallel propertyname, propertyvalue and propertytype lists into EntityObjects in
	 * properties: collections, nested complex properties built from dotted names, custom typed
	 * values, and plain properties.
	 */
	protected void parseProperties() throws ODataException {
		EntityObject property, parent;
		int nameCount = config.getItemCount("propertyname");
		int valueCount = config.getItemCount("propertyvalue");
		int typeCount = config.getItemCount("propertytype");
		// Lists are matched by index, so unequal counts are rejected before anything is stored.
		if (nameCount != valueCount || valueCount != typeCount) 
			throw new ValidationException("The number of property names, values, and types are not equal. " + nameCount + valueCount + typeCount);
		for (int index = 0; index < nameCount; index++) {
			property = new EntityObject();
			String name = config.getItem("propertyname", index);
			String type = config.getItem("propertytype", index);
			property.value = config.getItem("propertyvalue", index);
			// A value of "null" stays the literal text unless propertyisnull is true at the same
			// index.
			if (StringUtils.equalsIgnoreCase(property.value, "null") && StringUtils.toBoolean(config.getItem("propertyisnull", index), false) == true)
				property.value = null;			
			// Only types starting with "#Collection(" take this branch; the property is stored
			// before its value is rewritten, which is fine because the same object is updated.
			if (type.indexOf("#Collection(") == 0) {				
				property.name = name;
				property.type = type;
				properties.put(property.name, property);
				
				// Example: a string collection value "a,b" becomes ["a","b"]; values already
				// containing "[" are taken as a JSON array and kept.
				if (type.indexOf("String") > 0) {
					if (!StringUtils.isNullOrEmpty(property.value) && !property.value.contains("[")) {
						StringBuilder sb = new StringBuilder();

						sb.append("[");
						for (String item : StringUtils.split(property.value, ","))
							sb.append("\"").append(item).append("\"").append(",");
						sb.setLength(sb.length() - 1);
						sb.append("]");
						property.value = sb.toString();
					}
				}
			} else if (type.indexOf("Edm.") != 0 && name.indexOf('.') > 0) {
				// Dotted names describe nested complex properties, one type per level
				String[] types = StringUtils.tokenize(type, true, '|');
				String[] path = StringUtils.tokenize(name, true, '.');
				// Only as many levels as have both a name and a type are used; with fewer than
				// two, parent stays null and the property is not stored.
				int depth = types.length < path.length ? types.length : path.length;
				parent = null;
				int n;
				// Walks every segment except the last, reusing top-level entries from properties
				// and nested ones from children, and creating missing levels with their types.
				for (n = 0; n < depth - 1; n++) {                   
					String segment = path[n];
					if (parent == null && properties.containsKey(segment))                         
						parent = properties.get(segment);                    
					else if (parent == null) {
						parent = new EntityObject();
						parent.name = segment;
						parent.type = types[n];
						parent.children = new Hashtable<String, EntityObject>();                        
						properties.put(parent.name, parent);                        
					} else if (parent.children.containsKey(segment)) 
						parent = parent.children.get(segment);                                                
					 else {
						EntityObject child = new EntityObject();
						child.name = segment;
						child.type = types[n];
						child.children = new Hashtable<String, EntityObject>();
						parent.children.put(child.name, child);
						parent = child;
					}
				}
				if (parent != null) {
					String segmentType = types[n];
					property.name = path[n];
					// Any prefix before "Edm." in the leaf type is dropped, so the stored type
					// starts at "Edm.".
					if (segmentType.indexOf("Edm.") > -1)
						property.type = segmentType.substring(segmentType.indexOf("Edm."));                    
					else 
						property.type = segmentType;                    
					parent.children.put(property.name, property);
				}
			} else if (type.indexOf("Edm.") != 0 && type.indexOf("Edm.") > -1) {
				// Types with "Edm." after a prefix mark a custom type; example:
				// "NS.Color.Edm.Int32" is stored as "NS.Color" with customType set.
				if (format.equals("JSON"))
					property.value = config.getItem("propertyvalue", index);
				property.name = name;
				property.type = type.substring(0, type.indexOf(".Edm."));
				property.customType = true;
				properties.put(property.name, property);				
			} else {
				// Edm types and undotted names are stored as given.
				property.name = config.getItem("propertyname", index);
				property.type = config.getItem("propertytype", index);
				properties.put(property.name, property);				
			}
		}
	}

	/**
	 * Skipped when appendAcceptHeader is false. ATOM or XML asks for XML types, JSON asks for
	 * application/json with the metadata level chosen by version and useIdUrl, and an empty format
	 * adds nothing.
	 */
	private void appendAcceptHeader(HttpConnection connection) throws ODataException {
		if (StringUtils.toBoolean(config.get("appendAcceptHeader"), true)) {
			if (!format.equals("ATOM") && !format.equals("XML")) {
				if (format.equals("JSON") && odataVersion >= 4.0)
					connection.setHeader("accept", "application/json" + (this.useIdUrl ? ";odata.metadata=full" : ""));
				else if (format.equals("JSON"))					
					connection.setHeader("accept", "application/json" + (this.useIdUrl ? ";odata=verbose" : ""));				
			} else			
				connection.setHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");			

		}
	}

	/**
	 * Version 4 sends only OData-MaxVersion; versions 2 to 3.x send both DataServiceVersion
	 * bounds; lower versions and auto send none.
	 */
	private void appendVersionHeaders(HttpConnection connection) throws ODataException {
		if (odataVersion >= 4.0)
			connection.setHeader("OData-MaxVersion", "4.0");		
		else if (odataVersion >= 2.0 && odataVersion < 4.0) {
			connection.setHeader("MaxDataServiceVersion", getVersionString(odataVersion));
			connection.setHeader("MinDataServiceVersion", getVersionString(odataVersion));
		}
	}

	/**
	 * Called here only with odataVersion, mapping 4 and above to "4.0", 3.x to "3.0", 2.x to
	 * "2.0", 1.x to "1.0" and lower values such as the -1.0 auto marker to "auto".
	 */
	public String getVersionString(double version) {
		String versionString = "4.0";
		if (version >= 4.0)
			versionString = "4.0";		
		else if (odataVersion >= 3.0 && odataVersion < 4.0)		
			versionString = "3.0";		
		else if (odataVersion >= 2.0 && odataVersion < 3.0)			
			versionString = "2.0";
		else if (odataVersion >= 1.0)			
			versionString = "1.0";		
		else 
			versionString = "auto";
		
		return versionString;
	}

	/**
	 * Null or empty input leaves the version unchanged; "auto" selects -1.0, and other text is
	 * parsed with US number rules, falling back to 3.0 when unparsable.
	 */
	public void setVersion(String version) throws ODataException {
		if (!StringUtils.isNullOrEmpty(version)) {
			// Example: "4.0;extra" is cut to "4.0" before parsing.
			if (version.indexOf(';') > 0)
				version = version.substring(0, version.indexOf(';'));
			if (version.equalsIgnoreCase("auto"))
				this.odataVersion = -1.0;
			else	
				this.odataVersion = StringUtils.toDouble(version, 3.0d, Locale.US);			

			log(8, "Detected ODataVersion set to: " + (this.odataVersion == -1.0? "Auto": "" + this.odataVersion));
		}
	}

	/**
	 * Matching ignores case and ATOM is stored as "XML"; other values leave format unchanged. A
	 * null argument fails because it is uppercased without a check.
	 */
	public void setFormat(String metadataFormat) throws ODataException {
		if (metadataFormat.toUpperCase().equals("JSON") || metadataFormat.toUpperCase().equals("XML"))
			format = metadataFormat.toUpperCase();		
		else if (metadataFormat.toUpperCase().equals("ATOM"))
			format = "XML";
		
	}

	/**
	 * Writes only when both logfile and verbosity are set and verbosity is at least logLevel;
	 * example: verbosity 3 skips a level 8 message. The entry is written at the configured
	 * verbosity.
	 */
	protected void log(int logLevel, String logMessage) throws ODataException {
		if (StringUtils.isNullOrEmpty(config.get("logfile")) || StringUtils.isNullOrEmpty(config.get("verbosity")) || StringUtils.toInt(config.get("verbosity"), 1) < logLevel)
			return;
		
		LoggerFactory.getLogger(config.get("logfile")).log(StringUtils.toInt(config.get("verbosity"), 1), logMessage);
	}

	/**
	 * An empty validwritestatuscodes option accepts any status; otherwise the status must match
	 * one listed code exactly.
	 */
	private boolean isValidWriteStatus(HttpRequest request) throws ODataException {
		String validStatusCodes = config.get("validwritestatuscodes");
		if (StringUtils.isNullOrEmpty(validStatusCodes))
			return true;

		String returnedStatusCode = "" + request.getStatusCode();
		// Example: "200, 204" with status 204 passes, while status 201 fails and the caller throws
		// EntityNotFoundException.
		String[] arrayOfValidStatus = StringUtils.splitValues(validStatusCodes, true, ",", true);
		for (String code : arrayOfValidStatus) {
			if (returnedStatusCode.equals(code))			
				return true;						
		}

		return false;
	}
}
