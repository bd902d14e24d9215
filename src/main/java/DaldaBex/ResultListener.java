/*
 * Callback contract for reporting outcomes: plain, detailed and numbered status messages at a
 * severity, plus named values delivered either as bytes or as text.
 */
package DaldaBex;

public interface ResultListener {
	
	void onStatus(int severity,  String msg);
	
	void onStatusDetail(int severity, String clsid, int errno, String errmsg, boolean instance);

	void onStatusMessage(int severity, String msg, String msgnum);

	void onBinaryValue(String name, int code, byte[] value, String typeName, String valuePath, String errmsg, boolean[] values);

	void onTextValue(String name,  int code, String value);

}
