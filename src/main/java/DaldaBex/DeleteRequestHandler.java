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
	public void handleRequest(OperationContext requestCtx) throws OperationException {
		beginRequest(requestCtx);
		
		deleteRecord(requestCtx);
	}
	
	@Override
	public void deleteRecord(OperationContext requestCtx) throws OperationException {	
		super.initialize(requestCtx, OperationType.DELETE);
		
		QueryRequest pvt = (QueryRequest)requestCtx.getObject("query");
		requestProperties.setProperty("useidurl", useIdUrl + "");

		TableInfo tableId = ODataRequestHandler.getTableRequest(connector, requestCtx, requestProperties, pvt.getQuery().getFrom().getName(), pvt.getQuery().getNamespace(), true);
			
		if (pvt.getCriteria() == null || pvt.getCriteria().getFilter() != null) {
			deleteByQuery(requestCtx);
		}
		else {
			pvt.getCriteria().prepare();
			
			String recId = resolveRecordId(pvt.getCriteria().getKeys(), tableId, getIdFormat());
			requestProperties.setProperty("id", !Utils.isEmpty(recordId) ? recordId : recId);
			
			prepareRequest(requestProperties);		
			
			applyTable(requestProperties, tableId);
			
			try {
				sendRequest(new NoContentHandler(), null);	
			}
			catch (OperationException e) {
				if (Utils.getMessage(e).contains("Resource not found for the segment") || 
						Utils.getMessage(e).contains("The specified entity does not exist.") ||
						Utils.getMessage(e).contains("Resource could not be discovered.") || 
						Utils.getMessage(e).contains("Id is malformed.")) {
					throw new RecordNotFoundException(Utils.getMessage(e));
				}
				else {
					throw e;
				}
			}
			requestCtx.setOutput("@affectedrows", "1");
			requestCtx.commitOutput();
		}
	}

	@Override
	protected String getHttpMethod() throws OperationException {
		return Utils.firstNonEmpty(requestProperties.getProperty("httpmethod"), "DELETE");
	}

	@Override
	protected void addParameters(ParameterList lst, PropertyMap httpProps[]) throws OperationException {
		super.addBatchParameters(session, lst, columnMap, httpProps, useIdUrl, rows);
	}
	
	@Override
	protected void recordResult(int resultType, String tableId, ResultHandler handler, ColumnList lst, ColumnProperties props, String httpMethod) throws OperationException {
		PropertyMap colCfs = buildColumnProperties(session, lst, props);		

		String recId = formatRecordId(entitySet, keyNames, getIdFormat(), false, colCfs, "");
		super.recordResult(resultType, tableId, handler, lst, props, Utils.firstNonEmpty(httpMethod, recId + getUrlSuffix()));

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
