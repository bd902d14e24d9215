/*
 * Supplies the connector base with its entry, header and footer objects and three item lists, and
 * exposes two settings through resolveSetting. The owner given to the constructor serves as the
 * listener only when it implements ConnectorListener; without one, every callback is dropped.
 */
package DaldaBex;

import java.util.Vector;

/**
 * The adapter between the Google OAuth connector and calling code; connector
 * events are forwarded to an optional listener.
 */
public class OAuthGoogleAdapter extends ConnectorBase<ConnectorEntry, ConnectorHeader, ConnectorFooter> {	
	
	private Vector pendingItems = new Vector();
	
	private Vector readyItems = new Vector();
	
	private Vector failedItems = new Vector();
	
	/**
	 * Null unless the owner implements ConnectorListener; each callback checks it before
	 * forwarding.
	 */
	private ConnectorListener delegate = null;
		
	public OAuthGoogleAdapter(Object owner, Object appContext) {
		super(owner, appContext, 0);	
		if (owner instanceof ConnectorListener) {
			delegate = (ConnectorListener)owner;
		}
		eventsEnabled = true;
	}
	
	@Override
	protected ConnectorEntry createEntry() {
		return new ConnectorEntry();
	}
 
	@Override
	protected ConnectorHeader createHeader() {
		return new ConnectorHeader();
	}

	@Override
	protected ConnectorFooter createFooter() {
		return new ConnectorFooter();
	}
 
	/**
	 * Each of the three list getters rebuilds its list if the field was set to null, so a caller
	 * always receives a non-null Vector.
	 */
	@Override
	protected Vector getPendingItems() {
		if (pendingItems == null) {
			pendingItems = new Vector();
		}
		return pendingItems;
	}

	@Override
	protected Vector getReadyItems() {
		if (readyItems == null) {
			readyItems = new Vector();
		}
		return readyItems;
	}
	
	@Override
	protected Vector getFailedItems() {
		if (failedItems == null) {
			failedItems = new Vector();
		}
		return failedItems;     
	} 	
	
	/**
	 * GoogleProjectId and OAuthAuthorization are matched by name: a read returns the current
	 * value, while a write stores the request value and returns an empty string. Any other name
	 * goes to the base class.
	 */
	@Override
	protected String resolveSetting(SettingRequest request) throws CoreException {		
		if (request.hasName("GoogleProjectId")) {
			if (request.isRead()) {
				return getGoogleProjectId();
			}
			setGoogleProjectId(request.getValue());
			return "";
		}
		else if (request.hasName("OAuthAuthorization")) {
			if (request.isRead()) {
				return getOAuthAuthorization();
			}
			else {
				setOAuthAuthorization(request.getValue());
				return "";
			}
		}
		
		return super.resolveSetting(request);
	}	
	
	@Override
	public void onEvent(String level, String errorCode, String description, String detail)
 	{
		if (delegate != null) {
			delegate.onEvent(level, errorCode, description, detail);
		}
 	}
 	
	/**
	 * The cancel array is passed through as the same reference, so a flag the listener sets in it
	 * is visible to the caller.
	 */
	@Override
 	public void onStatus(int swimlane, int errorCode, boolean[] cancel)
 	{
 		if (delegate != null) {
			delegate.onStatus(swimlane, errorCode, cancel);
		}
 	
 	}

	@Override
 	public void onMessage(String code, String message)
 	{
 		if (delegate != null) {
			delegate.onMessage(code, message);
		}
 	
 	}

	@Override
 	public void onRecord(String seq, String kind, String id, long records, String field1, String field2, String field3, String field4, String field5, boolean deleted, boolean billing)
 	{
 		if (delegate != null) {
			delegate.onRecord(seq, kind, id, records, field1, field2, field3, field4, field5, deleted, billing);
		}
 	
 	}

	@Override
 	public void onRecordDetail(int seq, String field1, String field2, long field3, String status, String originalTable, String fetchedTable)
 	{
 		if (delegate != null) {
			delegate.onRecordDetail(seq, field1, field2, field3, status, originalTable, fetchedTable);
		}
 	
 	}
 	
	@Override
 	public void onWarning(String code, String message)
 	{
 		if (delegate != null) {
			delegate.onWarning(code, message);
		}
 	}

 }
