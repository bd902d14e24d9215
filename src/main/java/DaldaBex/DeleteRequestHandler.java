/*
 * Deletes records through a REST service, either one entity addressed by its key or a set of rows
 * chosen by a filter. handleRequest begins the request and then calls deleteRecord, which loads
 * the table's key descriptor and picks a path: criteria that are absent or carry a filter go to
 * deleteByQuery, otherwise the entity id is built, one DELETE is sent and one affected row is
 * reported. Rows recorded through recordResult build up in rows, which addParameters passes on as
 * batch parameters.
 */
package DaldaBex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DeleteRequestHandler extends RestOperationBase {

	/**
	 * When non-empty, this is sent as the id property in place of the id resolved from the query
	 * keys.
	 */
	protected String recordId = "";

	/**
	 * One Hashtable per result recorded by recordResult, handed to addBatchParameters.
	 */
	protected Vector rows = new Vector();
	
	@Override
	public String getTagName() {
		return "";
	}

	@Override
	public void handleRequest(RequestContext requestCtx) throws ODataException {
		beginRequest(requestCtx);
		
		deleteRecord(requestCtx);
	}
	
	@Override
	public void deleteRecord(RequestContext requestCtx) throws ODataException {	
		super.initialize(requestCtx, OperationType.DELETE);
		
		QueryRequest query = (QueryRequest)requestCtx.getObject("query");
		requestProperties.setProperty("useidurl", useIdUrl + "");

		TableDescriptor keyTable = ODataRequestHandler.getTableRequest(connection, requestCtx, requestProperties, query.getStatement().getParentQuery().getSchema(), query.getStatement().getTableName(), true);
			
		// Missing criteria, or criteria with a filter, cannot name a single entity, so only
		// key-only criteria reach the single-entity branch.
		if (query.getCriteria() == null || query.getCriteria().getFilter() != null) {
			deleteByQuery(requestCtx);
		}
		else {
			// Criteria are prepared before their keys are read to build the entity id.
			query.getCriteria().prepare();
			
			String entityId = resolveRecordId(query.getCriteria().getKeys(), keyTable, getIdFormat());
			requestProperties.setProperty("id", !StringUtils.isEmpty(recordId) ? recordId : entityId);
			
			prepareRequest(requestProperties);		
			
			applyTable(requestProperties, keyTable);
			
			try {
				sendRequest(new NoContentHandler(), null);	
			}
			catch (ODataException e) {
				// Any error whose message contains one of these four phrases becomes an
				// EntityNotFoundException, so a missing record is reported apart from other
				// failures; every other error is rethrown unchanged.
				if (StringUtils.getErrorMessage(e).contains("Resource not found for the segment") || 
						StringUtils.getErrorMessage(e).contains("The specified entity does not exist.") ||
						StringUtils.getErrorMessage(e).contains("Resource could not be discovered.") || 
						StringUtils.getErrorMessage(e).contains("Id is malformed.")) {
					throw new EntityNotFoundException(StringUtils.getErrorMessage(e));
				}
				else {
					throw e;
				}
			}
			// Reached only when the request did not throw; a single-entity delete always reports
			// exactly one affected row.
			requestCtx.setOutput("@affectedrows", "1");
			requestCtx.commitRow();
		}
	}

	@Override
	protected String getHttpMethod() throws ODataException {
		// A non-empty httpmethod property replaces the default DELETE verb.
		return StringUtils.defaultIfEmpty(requestProperties.getProperty("httpmethod"), "DELETE");
	}

	@Override
	protected void addParameters(ParameterList lst, ConnectionProperties httpProps[]) throws ODataException {
		super.addBatchParameters(context, lst, columnMap, httpProps, useIdUrl, rows);
	}
	
	@Override
	protected void recordResult(int resultType, String tableId, ResultHandler handler, ColumnList lst, ColumnProperties props, String location) throws ODataException {
		ConnectionProperties keyValues = buildColumnProperties(context, lst, props);		

		String entityId = formatRecordId(entitySet, keyNames, getIdFormat(), false, keyValues, "");
		// When no location is given, the formatted id plus the URL suffix is used instead.
		super.recordResult(resultType, tableId, handler, lst, props, StringUtils.defaultIfEmpty(location, entityId + getUrlSuffix()));

		Hashtable row = new Hashtable();
		
		// With useIdUrl the row holds only the formatted id under Id, left out when null;
		// otherwise it holds each mapped column found in lst by its lower-cased name, skipping
		// null values.
		if (useIdUrl) {
			if (entityId != null) 
				row.put("Id", entityId);
		}
		else {
			Enumeration internalNames = columnMap.keys();
			
			while (internalNames.hasMoreElements()) {
				String internalName = (String)internalNames.nextElement();
				String columnName = columnMap.get(internalName);
				if (lst.indexOf(columnName.toLowerCase()) > -1) {
					String colValue = lst.getValue(lst.indexOf(columnName.toLowerCase()));
					if (colValue != null) 
						row.put(columnName, colValue);
				}	
			}		
		}
		rows.add(row);
	}
			
}
