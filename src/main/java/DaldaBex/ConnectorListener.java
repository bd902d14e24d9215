/*
 * Callback interface for connector events: general events with a level and error code, status
 * updates that take a boolean[] cancel argument, messages, warnings, per-record reports and
 * record-detail reports.
 */
package DaldaBex;

public interface ConnectorListener {
  void onEvent(String level, String errorCode, String description, String detail);
  void onStatus(int swimlane, int errorCode, boolean[] cancel);
  void onMessage(String code, String message);
  void onRecord(String seq, String kind, String id, long records, String field1, String field2, String field3, String field4,
      String field5, boolean deleted, boolean billing);
  void onRecordDetail(int seq, String field1, String field2, long field3, String status, String originalTable, String fetchedTable);
  void onWarning(String code, String message);
}
