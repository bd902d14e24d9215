/*
 * Fetches a resource from a URI, or takes inline text, and feeds it to whichever handler is set: a
 * data parser, a JSON handler or a text collector. executeRequest resolves the URI kind, builds
 * request properties, picks a handler and an executor, and runs it under a monitor;
 * completeRequest then validates and finishes the parser once. Parsing and completion errors are
 * stored in error rather than thrown, the first one kept, and executeRequest throws it at the end.
 * With autoExecute off, handlers are wrapped in a BufferedHandler and completion waits for a later
 * completeRequest or close.
 */
package DaldaBex;

public class ResourceRequestHandler {
	
	HttpSource httpSource;
	
	protected RequestExecutor executor = null;
	
	protected DataParser dataParser;
	
	protected JsonHandler jsonHandler;  		
	
	/**
	 * Holds the first error from parsing or completion; later ones are dropped.
	 */
	protected ODataException error = null;
	
	private boolean closed = false;
	
	protected boolean autoExecute = true;
	
	/**
	 * Set once a finish call has run, so repeated completeRequest calls do not finish a parser
	 * twice.
	 */
	protected boolean completed = false;
	
	private ResponseValidator responseValidator;
	
	
	protected void executeRequest(RequestContext ctx, String url) throws ODataException {
		ConnectionSettings connInfo = (ConnectionSettings)ctx.getObject("connection");		
		closed = false;
		
		String fileLocation = ctx.get("filelocation");
		String text = ctx.get("text");
		boolean ignoreContentType = StringUtils.toBoolean(ctx.get("ignorecontenttype"), false);
		boolean parseData = StringUtils.toBoolean(ctx.get("parsedata"), true);
		
		// At least one of url or text is required; when both are given, the URL is used and the
		// text is ignored.
		if (StringUtils.isEmpty(url) && StringUtils.isEmpty(text)) {
			throw new GeneralOperationException("The uri or text attribute must be specified.");
		}
		
		if(!StringUtils.isEmpty(url)) {
			boolean errorRaised = false;
			try {
				UriType urlType = UriResolver.resolve(url, connInfo);
				if (urlType == UriType.UNKNOWN) {
					throw new GeneralOperationException("Could not resolve URI " + url + ", check that a file exists there");
				}
				// A local file path is normalized and joined onto the filelocation setting.
				if (urlType == UriType.LOCAL_FILE) {
					url = StringUtils.combinePath(fileLocation, StringUtils.normalizePath(url));
				}
					
				ConnectionProperties requestProps = new ConnectionProperties();
				
				StringUtils.mergeInto(ctx.getOptions(), requestProps, false);
				
				requestProps.setProperty("URI", url);
				
				ConnectionConfigurer.configure(requestProps, connInfo);
				
				RequestConfigurer.configure(ctx, requestProps, connInfo);
				
				ResourceConsumer consumer = new ResourceConsumer(ctx, requestProps);
				
				// The result-code, success-code and error-message paths are copied under new names
				// before the validator is built from these properties.
				if (dataParser != null) {
					requestProps.put("errorcodepath", requestProps.getProperty("resultcodexpath"));
					requestProps.put("successcodepath", requestProps.getProperty("resultsuccesscode"));
					requestProps.put("errormessagepath", requestProps.getProperty("errormsgxpath"));
					responseValidator = new ResponseValidator(requestProps);
					dataParser.setValidator(responseValidator);
					if (autoExecute) {
						consumer.setHandler(dataParser);
					}
					else {
						consumer.setHandler(new BufferedHandler(dataParser));
					}
				}
				else if (jsonHandler != null) {
					if (autoExecute) {
						consumer.setHandler(jsonHandler);
					}
					else {
						consumer.setHandler(new BufferedHandler(jsonHandler));
					}
				}
				else if (!parseData){
					consumer.setHandler(new TextCollector(this));
				}
				
				// Only HTTP and HTTPS use an HttpSource and the HTTP executor; any other kind uses
				// the plain executor.
				if (urlType == UriType.HTTP || urlType == UriType.HTTPS) {
					if (dataParser != null)
						httpSource = new HttpSource(consumer, dataParser);
					else
						httpSource = new HttpSource(consumer, jsonHandler);
					
					httpSource.setIgnoreContentType(ignoreContentType);
					
					executor = ExecutorFactory.getInstance().createHttpExecutor(consumer, httpSource);
				}
				else
					executor = ExecutorFactory.getInstance().createExecutor(consumer);
				
				ExecutionMonitor monitor = new ExecutionMonitor(consumer.getTimeout(), consumer.getRetryCount());
				executor.execute(monitor);
				
				if (autoExecute)
					completeRequest();
					 
			}
			catch (Exception e) {
				errorRaised = true;
				// If close ran while the request was under way, the exception itself is swallowed
				// and the method returns.
				if (closed) {
					// a closed request still reports an error stored earlier
					errorRaised = false;
					return;
				}
								
				if (e instanceof ODataException)
					throw (ODataException)e;
				throw new GeneralOperationException(e);
			}
			finally {
				releaseResource();
				// A stored error is thrown only when no exception is already leaving the try
				// block, so it never replaces the one in flight.
				if (!errorRaised && error != null)
					throw error;
			}
		}
		else {
			// Inline text is parsed directly, and any stored error is thrown once completion has
			// run.
			feedText(text);
			if (autoExecute)
				completeRequest();
			if (error != null)
				throw error;
		}
		
	}
	
	private void releaseResource() {
		if (executor != null)
			executor.release();
	}
	
	public void close() {
		// Repeated calls do nothing; failures while completing or cancelling are ignored.
		if (closed)
			return;
		try {
			closed = true;
			completeRequest();
			if (executor != null)
				executor.cancel();
		}
		catch(Exception any) {
			//ignore
		}
		
	}
	
	public void feedText(String text) {
		try {
			if (dataParser != null)
				dataParser.parseText(text);
			if (jsonHandler != null)
				jsonHandler.parseText(text);
		}
		catch (ODataException e) {
			if (error == null)
				error = e;
		}
	}
	
	public void completeRequest() {
		try {
			// Validation runs only while no error is stored: the ResponseValidator if one exists,
			// else for a JsonResultParser a non-empty resultcodexpath differing from
			// resultsuccesscode, or a non-empty errormsgxpath, raises an error carrying the
			// errormsgxpath setting.
			if (dataParser != null) {
				if (error == null) {
					if (responseValidator != null) {
						ODataException e = responseValidator.validate();
						if (e != null) {
							throw e;
						}
					}
					else if (dataParser instanceof JsonResultParser) {
						if (!StringUtils.isEmpty(((JsonResultParser)dataParser).getSetting("resultcodexpath"))) {
			   				if (!StringUtils.areEqual(((JsonResultParser)dataParser).getSetting("resultcodexpath"), ((JsonResultParser)dataParser).getSetting("resultsuccesscode"))) {
			   					throw new ODataException("JSONGetOps", ((JsonResultParser)dataParser).getSetting("errormsgxpath"));
			   				}   				
			   			}
			   			else if (!StringUtils.isEmpty(((JsonResultParser)dataParser).getSetting("errormsgxpath"))) {
			   				throw new ODataException("JSONGetOps", ((JsonResultParser)dataParser).getSetting("errormsgxpath"));
			   			}
					}		   			
				}
				// A validation error skips finish; the completed flag is shared, so when both
				// parsers are set only the data parser is finished.
				if (!completed) {
					dataParser.finish();
					completed = true;
				}
			}
			if (jsonHandler != null) {
				if (!completed) {
					jsonHandler.finish();
					completed = true;
				}
			}	
		}
		catch (ODataException e) {
			if (error == null)
				error = e;
		}
		catch (Exception any)
		{
			if (error == null)
				error = new GeneralOperationException(any);
		}
	}
	
}
