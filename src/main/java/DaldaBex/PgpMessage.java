/*
 * Signs, encrypts and verifies a byte buffer held in data, together with its Content-Type header
 * in contentType, and builds or parses the multipart/encrypted and multipart/signed MIME forms.
 * Each public operation replaces data and contentType with its result, so the output of one call
 * is the input of the next. When pgpMode is 0 the cryptography goes through a provider class that
 * setProvider loads by reflection. Any other mode uses a PgpEngine set up from the key fields by
 * configureEngine: signing and encryption build a new engine each time, while verification reuses
 * the engine field. Engine events go on to an optional listener, and two of them also fill in user
 * ids on that engine's keys.
 */
package DaldaBex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PgpMessage extends Constants implements PgpListener {
  private PgpEngine engine;
  /**
   * 0 selects the reflective provider; any other value selects the built-in PgpEngine.
   */
  private int pgpMode = 1;
  private String providerName = "";
  private String defaultProviderName = "IPWorksGISBPGPProvider";
  /**
   * Armor setting for detached signatures only; signWithEngine applies it after configureEngine
   * has applied armored.
   */
  private boolean armorOutput = true;

  private Class providerClass = null;
  private Object providerInstance = null;
  /**
   * Input of the next operation and, afterwards, its result.
   */
  private byte[] data = new byte[0];
  private String contentType = "";
  private boolean quoteBoundary = false;
  private boolean includeContentType = true;
  private boolean useCrlf = false;
  private boolean includeHeaderOnSign = true;
  private boolean includeHeaderOnVerify = false;
  private boolean verifyHeader = false;

  /**
   * A non-empty value makes configureEngine embed keys with user "*" instead of looking them up by
   * keyId.
   */
  private byte[] publicKey = null;
  private byte[] secretKey = null;
  private String keyId = "";
  private String signerKey = "";
  private String recipientKey = "";
  private String signerId = "";
  /**
   * Goes unchanged into the micalg parameter of signMessage, and through normalizeHashAlgorithm to
   * the engine.
   */
  private String hashAlgorithm = "sha256";
  private String passphrase = "";

  private String keyRing = "";
  private String signatureHashAlgorithm = "";
  private boolean compressed = false;
  private boolean armored = false;
  private PgpListener listener = null;
  private int compressionLevel = 1;

  public PgpMessage(Object listener, Object parent) {
    super(parent);
    providerName = "";
    // Long-lived engine used by verifyWithEngine and consulted by the key callbacks; sign and
    // encrypt do not use it.
    engine = new PgpEngine(this, parent);

    // A listener object that is not a PgpListener is ignored, and events are then dropped.
    if (listener instanceof PgpListener) {
      this.listener = (PgpListener)listener;
    }
  }

  public int getCompressionLevel() {
    return compressionLevel;
  }

  public void setCompressionLevel(int value) {
    compressionLevel = value;
    // Also pushed to the long-lived engine; engines created per call get the value through
    // configureEngine.
    engine.setCompressionLevel(compressionLevel);
  }

  public void setPublicKey(byte[] value) {
    publicKey = value;
  }

  public void setSecretKey(byte[] value) {
    secretKey = value;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String value) {
    contentType = value;
  }

  public void setQuoteBoundary(boolean value) {
    quoteBoundary = value;
  }

  public void setUseCrlf(boolean value) {
    useCrlf = value;
  }

  public boolean isIncludeContentType() {
    return includeContentType;
  }

  public void setIncludeContentType(boolean includeContentType) {
    this.includeContentType = includeContentType;
  }

  public boolean isIncludeHeaderOnSign() {
    return includeHeaderOnSign;
  }

  public void setIncludeHeaderOnSign(boolean includeHeaderOnSign) {
    this.includeHeaderOnSign = includeHeaderOnSign;
  }

  public int getPgpMode() {
    return pgpMode;
  }

  public void setPgpMode(int mode) {
    pgpMode = mode;
  }

  public boolean isArmorOutput() {
    return armorOutput;
  }

  public void setArmorOutput(boolean armorDetachedSignature) {
    armorOutput = armorDetachedSignature;
  }

  public boolean isIncludeHeaderOnVerify() {
    return includeHeaderOnVerify;
  }

  public void setIncludeHeaderOnVerify(boolean includeHeaderOnVerify) {
    this.includeHeaderOnVerify = includeHeaderOnVerify;
  }

  public boolean isVerifyHeader() {
    return verifyHeader;
  }

  public void setVerifyHeader(boolean verifyHeader) {
    this.verifyHeader = verifyHeader;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public void setCompressed(boolean value) {
    compressed = value;
  }

  public boolean isArmored() {
    return armored;
  }

  public void setArmored(boolean value) {
    armored = value;
  }

  /**
   * Loads the class by name and makes an instance with its no-argument constructor. Any failure,
   * with InvocationTargetException wrappers removed, becomes CryptoException 665, and providerName
   * keeps the new value even then.
   */
  public void setProvider(String value) throws CryptoException {
    try {
      providerName = value;
      providerClass = Class.forName(providerName);
      providerInstance = providerClass.newInstance();
    }
    catch (Throwable x) {
      while (x instanceof InvocationTargetException) {
        x = x.getCause();
      }
      throw new CryptoException(x, 665, "Unable to load the PGP Provider");
    }
  }

  public String getProviderName() {
    return providerName;
  }

  /**
   * Maps pgp-sha1 and pgp-md5, in any case, to sha1 and md5; other names are returned in their
   * original case.
   */
  private static String normalizeHashAlgorithm(String alg) {
    String lower = alg.toLowerCase();
    if (lower.equals("pgp-sha1")) {
      return "sha1";
    }
    else if (lower.equals("pgp-md5")) {
      return "md5";
    }
    else {
      return alg;
    }
  }

  /**
   * Encrypts data, prefixed with contentType and CRLF only when includeHeaderOnSign and useMime
   * are both set. With useMime the result becomes a two-part multipart/encrypted message, a
   * version part followed by the ciphertext; otherwise data becomes a copy of the ciphertext
   * alone.
   */
  public void encryptMessage(boolean useMime, boolean sign) throws CryptoException {

    CryptoUtil clearData = new CryptoUtil();

    if (includeHeaderOnSign && useMime) {
      clearData.append(ByteUtils.toBytes(contentType));
      clearData.append(CRLF);
    }

    clearData.append(data);
    byte[] toEncrypt = clearData.toByteArray();

    byte[] results;
    if (pgpMode == 0) {
      results = encryptData(toEncrypt, sign);
    }
    else {
      results = encryptWithEngine(toEncrypt, sign);
    }

    //Now add headers
    if (useMime) {
      MimeMessage mime = new MimeMessage(null, this);
      mime.setGenerateHeaders(false);
      mime.setQuoteBoundary(quoteBoundary);
      mime.setUseCrlf(useCrlf);

      mime.getParts().addElement(new MimePart("Content-Type: application/pgp-encrypted", 0, ByteUtils.toAsciiBytes("Version: 1\r\n")));
      mime.getParts().addElement(new MimePart("Content-Type: application/octet-stream", 0, results));
      mime.assemble();

      data = mime.getData();
      // The boundary gets double quotes here only when quoteBoundary is false, so a boundary abc
      // becomes boundary="abc".
      contentType = "Content-Type: multipart/encrypted; protocol=\"application/pgp-encrypted\"; boundary=" + (quoteBoundary ? "" : "\"") + mime.getBoundary() + (quoteBoundary ? "" : "\"");
    }
    else {
      data = ByteUtils.copy(results);
    }
  }

  /**
   * Makes a detached signature over data, prefixed with contentType and CRLF only when
   * includeHeaderOnVerify and signatureHeader are both set. With signatureHeader the original data
   * and the signature become multipart/signed parts; otherwise data becomes the signature alone.
   */
  public void signMessage(boolean signatureHeader) throws CryptoException {

    CryptoUtil clearData = new CryptoUtil();

    if (includeHeaderOnVerify && signatureHeader) {
      clearData.append(ByteUtils.toBytes(contentType));
      clearData.append(CRLF);
    }

    clearData.append(data);
    byte[] toSign = clearData.toByteArray();

    byte[] results;
    if (pgpMode == 0) {
      results = signData(toSign);
    }
    else {
      results = signWithEngine(toSign);
    }

    //Now add headers
    if (signatureHeader) {
      MimeMessage mime = new MimeMessage(null, this);
      mime.setGenerateHeaders(false);
      mime.setQuoteBoundary(quoteBoundary);
      mime.setUseCrlf(useCrlf);

      // With includeContentType off, the first part is built with empty headers instead of
      // contentType.
      if (includeContentType) {
        mime.getParts().addElement(new MimePart(contentType, 0, data));
      }
      else {
        MimePart part = new MimePart("", -1, data);
        part.setHeaders("");
        mime.getParts().addElement(part);
      }

      mime.getParts().addElement(new MimePart("Content-Type: application/pgp-signature", 0, results));
      mime.assemble();

      data = mime.getData();
      // micalg is built from the raw hashAlgorithm, so sha256 gives micalg=pgp-sha256; unlike the
      // encrypted header, this one ends in CRLF.
      contentType = "Content-Type: multipart/signed; protocol=\"application/pgp-signature\"; micalg=pgp-" + hashAlgorithm + "; " +
                       "boundary=" + (quoteBoundary ? "" : "\"") + mime.getBoundary() + (quoteBoundary ? "" : "\"") + "\r\n";
    }
    else {
      data = ByteUtils.copy(results);
    }
  }

  /**
   * Parses data as multipart/signed, then replaces data and contentType with the first part. It
   * checks the second part as the signature over the first part's data, prefixed by its header and
   * CRLF when verifyHeader is set. Any failure while parsing becomes CryptoException 665.
   */
  public boolean verifySignature() throws CryptoException {

    byte[] signature = null;
    byte[] message = null;

    try {
      MimeMessage mime = new MimeMessage(null, this);
      mime.setQuoteBoundary(quoteBoundary);
      mime.setUseCrlf(useCrlf);

      // The check runs inside the try, so its exception is wrapped again as code 665.
      if (contentType.toLowerCase().indexOf("application/pgp-signature") == -1) {
        throw new CryptoException(0, "Data is not PGP signed data.");
      }

      mime.setContentType(contentType);
      mime.setData(data);
      mime.parse();

      //Get the parts
      data = mime.getPart(0).getData();
      contentType = mime.getPart(0).getContentTypeHeader();
      signature = mime.getPart(1).getData();

      if (mime.getPart(1).getContentType().toLowerCase().indexOf("application/pgp-signature") == -1) {
        throw new CryptoException(0, "Unable to find PGP signature.");
      }

      //merge the data
      CryptoUtil clearData = new CryptoUtil();

      if (verifyHeader) {
        clearData.append(ByteUtils.toBytes(contentType));
        clearData.append(CRLF);
      }

      clearData.append(data);
      message = clearData.toByteArray();
    }
    catch (Throwable x) {
      while (x instanceof InvocationTargetException) {
        x = x.getCause();
      }
      throw new CryptoException(x, 665, "Unable to verify signature: " + CryptoException.describe(x));
    }

    // Runs outside the try, so provider and engine errors keep their own wrapping.
    if (pgpMode == 0) {
      return verifyData(signature, message);
    }
    else {
      return verifyWithEngine(signature, message);
    }
  }

  /**
   * Calls the provider's public encrypt(byte[]) or signAndEncrypt(byte[]) by reflection. A null or
   * empty result is thrown inside the try and wrapped again by the catch, so every failure
   * surfaces as 665 with a message starting with err.
   */
  private byte[] encryptData(byte[] data, boolean sign) throws CryptoException {
    //Let's encrypt this
    String err = "Failure to " + (sign ? "sign and encrypt " : "encrypt ") + "message: ";

    // Called before the try, so a missing provider reaches the caller without the extra wrapping.
    checkProvider(err + "No PGP provider has been specified");

    Method method = null;
    try {
      method = providerClass.getMethod(sign ? "signAndEncrypt" : "encrypt", new Class[] {data.getClass()});
      byte[] encryptedData = (byte[])method.invoke(providerInstance, new Object[] {data});

      if (encryptedData == null || encryptedData.length == 0) {
        throw new CryptoException(665, err + "data returned from the provider was empty.");
      }

      return encryptedData;
    }
    catch (Throwable x) {
      while (x instanceof InvocationTargetException) {
        x = x.getCause();
      }
      throw new CryptoException(x, 665, err + CryptoException.describe(x));
    }
  }

  /**
   * Calls the provider's sign(byte[]) by reflection; null or empty output and all other failures
   * end as CryptoException 665 prefixed with err.
   */
  private byte[] signData(byte[] toSign) throws CryptoException {
    //Let's sign this
    String err = "Unable to compute signature: ";

    checkProvider(err + "No PGP provider has been specified");

    Method method = null;

    try {
      method = providerClass.getMethod("sign", new Class[] {toSign.getClass()});
      byte[] signature = (byte[])method.invoke(providerInstance, new Object[] {toSign});

      if (signature == null || signature.length == 0) {
        throw new CryptoException(665, "Failure to sign message: data returned from the provider was empty.");
      }

      return signature;
    }
    catch (Throwable x) {
      while (x instanceof InvocationTargetException) {
        x = x.getCause();
      }
      throw new CryptoException(x, 665, err + CryptoException.describe(x));
    }
  }

  private boolean verifyData(byte[] signature, byte[] message) throws CryptoException {
    //Let's verify
    String err = "Unable to verify signature: ";

    checkProvider(err + "No PGP provider has been specified");

    Method method = null;

    try {
      method = providerClass.getMethod("verifySignature", new Class[] {signature.getClass(), data.getClass()});
      // A null Boolean from the provider fails on unboxing and is wrapped as 665 like any other
      // error.
      return ((Boolean)method.invoke(providerInstance, new Object[] {signature, message})).booleanValue();
    }
    catch (Throwable x) {
      while (x instanceof InvocationTargetException) {
        x = x.getCause();
      }
      throw new CryptoException(x, 665, err + CryptoException.describe(x));
    }
  }

  /**
   * Only pgpMode 0 needs a provider; every other mode returns at once.
   */
  private void checkProvider(String errMessage) throws CryptoException {
    if (pgpMode != 0) {
      return;
    }

    if (providerClass == null) {
      throw new CryptoException(665, errMessage);
    }
  }

  /**
   * Applies all message settings to e. An encrypt and sign target carries signerKey and
   * recipientKey, and a verify target carries signerId and is registered as both recipient and
   * signer key. An empty keyRing, passphrase, hashAlgorithm or signatureHashAlgorithm leaves the
   * engine's value untouched.
   */
  private void configureEngine(PgpEngine e) throws Exception {
    // Resets first because verifyWithEngine passes the same shared engine on every call.
    e.reset();
    //Make sure this is enabled
    e.config("AutoSelectDSASignatureHashAlgorithm=true");
    e.setCompressionLevel(compressionLevel);

    //Handle the key now.
    SignatureTarget target;
    SignatureTarget verifyTarget;

    // secretKey may still be null when keys are embedded.
    boolean embedKeys = publicKey != null && publicKey.length > 0;

    if (embedKeys) {
      target = new SignatureTarget(publicKey, secretKey, "*");
      verifyTarget = new SignatureTarget(publicKey, secretKey, "*");
    }
    else {
      target = new SignatureTarget(keyId);
      verifyTarget = new SignatureTarget(keyId);
    }

    target.setSignerKey(signerKey);
    target.setUserId(recipientKey);
    e.getKeys().add(target);

    verifyTarget.setUserId(signerId);
    e.getRecipientKeys().add(verifyTarget);
    // The one verifyTarget object sits in both lists, so a user id set through either list is seen
    // in the other.
    e.getSignerKeys().add(verifyTarget);

    e.setOverwrite(true);
    e.setCompress(compressed);
    e.setArmor(armored);

    if (!ByteUtils.isEmpty(keyRing)) {
      e.setKeyRing(keyRing);
    }

    if (!ByteUtils.isEmpty(passphrase)) {
      e.setPassphrase(passphrase);
    }

    if (!ByteUtils.isEmpty(hashAlgorithm)) {
      e.setHashAlgorithm(normalizeHashAlgorithm(hashAlgorithm));
    }

    if (!ByteUtils.isEmpty(signatureHashAlgorithm)) {
      // A non-empty signatureHashAlgorithm replaces the true value configured at the top.
      e.config("AutoSelectDSASignatureHashAlgorithm=" + signatureHashAlgorithm);
    }
  }

  /**
   * Builds a new PgpEngine for each call instead of using the engine field, and wraps any failure
   * as 665.
   */
  private byte[] encryptWithEngine(byte[] data, boolean sign) throws CryptoException {
    PgpEngine e = null;
    try {
      e = new PgpEngine(this, owner);
      configureEngine(e);

      e.setInputData(data);
      if (sign) {
        e.signAndEncrypt();
      }
      else {
        e.encrypt();
      }

      return e.getOutputData();
    }
    catch (Throwable x) {
      throw new CryptoException(x, 665, "Failure to " + (sign ? "sign and encrypt" : "encrypt") + " message: " + CryptoException.describe(x));
    }
  }

  private byte[] signWithEngine(byte[] data) throws CryptoException {
    PgpEngine e = null;
    try {
      e = new PgpEngine(this, owner);

      configureEngine(e);

      e.setInputData(data);
      // Must follow configureEngine, which sets armor from armored, so that detached signatures
      // use armorOutput.
      e.setArmor(armorOutput);
      e.setDetached(true);
      e.sign();

      return e.getOutputData();
    }
    catch (Throwable x) {
      throw new CryptoException(x, 665, "Unable to compute signature: " + CryptoException.describe(x));
    }
  }

  /**
   * Unlike sign and encrypt, this uses the shared engine, the one whose key lists onRecipientKey
   * and onSignatureStatus update. The signature goes in as text from ByteUtils.encode(8, ...)
   * under DetachedSignatureData. The method returns true only when verifySignature throws nothing,
   * and every failure becomes 665.
   */
  private boolean verifyWithEngine(byte[] signature, byte[] data) throws CryptoException {
    try {
      configureEngine(engine);

      final String DETACHED_SIGNATURE_INITIALIZER = "DetachedSignatureData=";

      engine.config(DETACHED_SIGNATURE_INITIALIZER + ByteUtils.toText(ByteUtils.encode(8, signature)));
      engine.setDetached(true);
      engine.setInputData(data);
      engine.verifySignature();
      return true;
    }
    catch (Throwable x) {
      throw new CryptoException(x, 665, "Unable to decrypt: " + CryptoException.describe(x));
    }
  }

  /**
   * Each callback forwards to the listener only when the constructor received one.
   */
  @Override
  public void onMessage(String level, String code, String[] messages) {
    if (listener != null) {
      listener.onMessage(level, code, messages);
    }
  }

  @Override
  public void onRecipientKey(String userId, String keyId) {
    // When no recipientKey was set, the first key target of the shared engine takes the reported
    // user id.
    if (ByteUtils.isEmpty(recipientKey) && engine.getKeys().size() > 0) {
      engine.getKeys().get(0).setUserId(userId);
    }

    if (listener != null) {
      listener.onRecipientKey(userId, keyId);
    }
  }

  @Override
  public void onSignatureStatus(String userId, String keyId, String status) {
    // When no signerId was set, the first signer target of the shared engine takes the reported
    // user id.
    if (ByteUtils.isEmpty(signerId) && engine.getSignerKeys().size() > 0) {
      engine.getSignerKeys().get(0).setUserId(userId);
    }

    if (listener != null) {
      listener.onSignatureStatus(userId, keyId, status);
    }
  }

  @Override
  public void onPartIndex(String name, int index) {
    if (listener != null) {
      listener.onPartIndex(name, index);
    }
  }

  @Override
  public void onPartText(String message) {
    if (listener != null) {
      listener.onPartText(message);
    }
  }

  @Override
  public void onProgress(long bytesTransferred, int percentDone, int estimatedSecondsLeft, boolean[] cancel) {
    if (listener != null) {
      // The cancel array goes on by reference, so a value the listener writes into it is seen by
      // the caller.
      listener.onProgress(bytesTransferred, percentDone, estimatedSecondsLeft, cancel);
    }
  }
}
