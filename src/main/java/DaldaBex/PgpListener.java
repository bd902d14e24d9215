package DaldaBex;

/**
 * PgpEngine calls onRecipientKey for each encryption key it adds. It calls onSignatureStatus after
 * a good detached verify.
 */
public interface PgpListener {
  void onMessage(String level, String code, String[] messages);

  // a recipient key was selected: its user id and key id
  void onRecipientKey(String userId, String keyId);

  // a signature was checked: the signer's user id, key id and the status
  void onSignatureStatus(String userId, String keyId, String status);

  void onPartIndex(String name, int index);

  void onPartText(String message);

  void onProgress(long bytesTransferred, int percentDone, int estimatedSecondsLeft, boolean[] cancel);
}
