package DaldaBex;

import java.security.MessageDigest;

// A running digest and, once finished, its value.
class OutputSink {
  final MessageDigest digest;
  /**
   * Stays null until it is set from the finished digest.
   */
  byte[] result;

  OutputSink(MessageDigest digest) {
    this.digest = digest;
  }
}
