package DaldaBex;

// A key the PGP engine works with: embedded key data, or a key id to find in the key ring.
class SignatureTarget {
  final byte[] publicKey;
  final byte[] secretKey;
  final String keyId;
  String userId = "";
  String signerKey = "";

  SignatureTarget(byte[] publicKey, byte[] secretKey, String userId) {
    this.publicKey = publicKey;
    this.secretKey = secretKey;
    this.keyId = "";
    setUserId(userId);
  }

  SignatureTarget(String keyId) {
    this.publicKey = null;
    this.secretKey = null;
    this.keyId = keyId == null ? "" : keyId;
  }

  void setSignerKey(String value) {
    signerKey = value == null ? "" : value;
  }

  void setUserId(String value) {
    userId = value == null ? "" : value;
  }
}
