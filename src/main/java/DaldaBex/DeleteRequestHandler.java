package DaldaBex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DeleteRequestHandler extends RestOperationBase {

	protected String recordId = "";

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
		
		QueryRequest pvt = (QueryRequest)requestCtx.getObject("query");
		requestProperties.setProperty("useidurl", useIdUrl + "");

		TableDescriptor tableId = ODataRequestHandler.getTableRequest(connection, requestCtx, requestProperties, pvt.getStatement().getParentQuery().getSchema(), pvt.getStatement().getTableName(), true);
			
		if (pvt.getCriteria() == null || pvt.getCriteria().getFilter() != null) {
			deleteByQuery(requestCtx);
		}
		else {
			pvt.getCriteria().prepare();
			
			String recId = resolveRecordId(pvt.getCriteria().getKeys(), tableId, getIdFormat());
			requestProperties.setProperty("id", !StringUtils.isEmpty(recordId) ? recordId : recId);
			
			prepareRequest(requestProperties);		
			
			applyTable(requestProperties, tableId);
			
			try {
				sendRequest(new NoContentHandler(), null);	
			}
			catch (ODataException e) {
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
			requestCtx.setOutput("@affectedrows", "1");
			requestCtx.commitRow();
		}
	}

	@Override
	protected String getHttpMethod() throws ODataException {
		return StringUtils.defaultIfEmpty(requestProperties.getProperty("httpmethod"), "DELETE");
	}

	@Override
	protected void addParameters(ParameterList lst, ConnectionProperties httpProps[]) throws ODataException {
		super.addBatchParameters(context, lst, columnMap, httpProps, useIdUrl, rows);
	}
	
	@Override
	protected void recordResult(int resultType, String tableId, ResultHandler handler, ColumnList lst, ColumnProperties props, String httpMethod) throws ODataException {
		ConnectionProperties colCfs = buildColumnProperties(context, lst, props);		

		String recId = formatRecordId(entitySet, keyNames, getIdFormat(), false, colCfs, "");
		super.recordResult(resultType, tableId, handler, lst, props, StringUtils.defaultIfEmpty(httpMethod, recId + getUrlSuffix()));

		Hashtable row = new Hashtable();
		
		if (useIdUrl) {
			if (recId != null) 
				row.put("Id", recId);
		}
		else {
			Enumeration cols = columnMap.keys();
			
			while (cols.hasMoreElements()) {
				String colName = (String)cols.nextElement();
				String colIds = columnMap.get(colName);
				if (lst.indexOf(colIds.toLowerCase()) > -1) {
					String colValue = lst.getValue(lst.indexOf(colIds.toLowerCase()));
					if (colValue != null) 
						row.put(colIds, colValue);
				}	
			}		
		}
		rows.add(row);
	}
			
}
