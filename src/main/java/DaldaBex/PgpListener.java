package DaldaBex;

public interface PgpListener {
  void onMessage(String level, String code, String[] messages);

  // a recipient key was selected: its user id and key id
  void onPartName(String name, String recipientId);

  // a signature was checked: the signer's user id, key id and the status
  void onPartHeader(String level, String code, String message);

  void onPartIndex(String name, int index);

  void onPartText(String message);

  void onProgress(long bytesTransferred, int percentDone, int estimatedSecondsLeft, boolean[] cancel);
}
