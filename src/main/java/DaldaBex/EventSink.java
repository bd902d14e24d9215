/*
 * Declares the callbacks through which events are reported, one method per kind of payload: status
 * and plain codes, messages, names, flag arrays, name/value pairs and triples, timings with start
 * and end times, object records, blobs and positioned data chunks.
 */
package DaldaBex;

/**
 * Callback interface for reported events.
 */
public interface EventSink
{
	public void onStatus(int status);

	public void onMessage(int code, String message);

	public void onFlags(int code, int length,
			boolean[] value);

	public void onPair(String name, String value);

	public void onTriple(int code, String name,
			String value);

	public void onTiming(int code,
			long start, long end, int delta);

	public void onRecord(String type, String name, String oid, int version, String ID, String parentID,
			long objectTime, String regID, String sequence, String batch, boolean readOnly, String state);

	public void onBlob(byte[] value,
			String name, String type, String version, boolean[] readOnly);

	public void onName(String name);

	public void onCode(int value);

	public void onData(int size, long position, int offset,
			byte[] value);
}
