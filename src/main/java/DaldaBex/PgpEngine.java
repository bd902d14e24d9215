/*
 * Produces OpenPGP messages from the input bytes with BouncyCastle. The setters and config fill
 * the engine's state, then encrypt, signAndEncrypt or sign writes the output, and verifySignature
 * checks the configured detached signature over the input. Key targets hold public or secret key
 * bytes, which are parsed into key rings on every call; signer takes the first signing secret key
 * that matches a selector, and encryptionKey takes the first encryption key that matches one. A
 * message is built as one chain of nested streams (armor, encryption, compression, one-pass
 * header, literal data, signature) and closed from the innermost layer out. reset returns every
 * setting to its default except compressionLevel and the listener.
 */
package DaldaBex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

// The built-in OpenPGP engine, on BouncyCastle: encrypt, sign and encrypt, detached sign and verify.
class PgpEngine {
  /**
   * Null when the constructor's argument is not a PgpListener; every callback below checks for
   * null first.
   */
  private final PgpListener listener;
  private final Vector<SignatureTarget> keys = new Vector<>();
  private final Vector<SignatureTarget> recipientKeys = new Vector<>();
  private final Vector<SignatureTarget> signerKeys = new Vector<>();
  /**
   * Passed as the ZLIB level to PGPCompressedDataGenerator, where -1 is zlib's default level
   * (Deflater.DEFAULT_COMPRESSION); reset leaves it as set.
   */
  private int compressionLevel = -1;
  private boolean compress, armor, detached, autoDsaHash, overwrite;
  private String keyRing = "", passphrase = "", hashAlgorithm = "sha256";
  /**
   * A null detachedSignature means none was given: verifySignature then throws, and config reads
   * it back as "".
   */
  private byte[] input = new byte[0], output = new byte[0], detachedSignature;

  PgpEngine(Object listener, Object parent) {
    this.listener = listener instanceof PgpListener ? (PgpListener) listener : null;
  }

  void setCompressionLevel(int value) {
    compressionLevel = value;
  }

  void reset() {
    keys.clear();
    recipientKeys.clear();
    signerKeys.clear();
    compress = armor = detached = autoDsaHash = overwrite = false;
    keyRing = passphrase = "";
    hashAlgorithm = "sha256";
    input = output = new byte[0];
    detachedSignature = null;
  }

  // "Name=Value": AutoSelectDSASignatureHashAlgorithm, DetachedSignatureData (base64)
  String config(String setting) {
    // The string splits at the first '='; with no '=' the value is null and the call reads the
    // setting instead of writing it. For example, "AutoSelectDSASignatureHashAlgorithm=no" turns
    // the option on, because only "false" (any case) turns it off.
    int eq = setting.indexOf('=');
    String name = eq < 0 ? setting : setting.substring(0, eq), value = eq < 0 ? null : setting.substring(eq + 1);
    if (name.equalsIgnoreCase("AutoSelectDSASignatureHashAlgorithm")) {
      if (value == null) return String.valueOf(autoDsaHash);
      autoDsaHash = !value.equalsIgnoreCase("false");
    } else if (name.equalsIgnoreCase("DetachedSignatureData")) {
      if (value == null) return detachedSignature == null ? "" : Base64.getEncoder().encodeToString(detachedSignature);
      // trim drops surrounding whitespace before decoding; text that is not valid base64 makes the
      // decoder throw IllegalArgumentException.
      detachedSignature = Base64.getDecoder().decode(value.trim());
    } else {
      // Unknown names fail with code 665 in both the read form and the write form.
      throw new CryptoException(665, "Unknown setting: " + name);
    }
    return "";
  }

  /**
   * The returned Vector is the live list that callers add targets to; keys serves as the
   * recipients when encrypting and as the signers when signerKeys is empty.
   */
  Vector<SignatureTarget> getKeys() {
    return keys;
  }

  Vector<SignatureTarget> getRecipientKeys() {
    return recipientKeys;
  }

  Vector<SignatureTarget> getSignerKeys() {
    return signerKeys;
  }

  void setOverwrite(boolean value) {
    overwrite = value;
  }

  void setCompress(boolean value) {
    compress = value;
  }

  void setArmor(boolean value) {
    armor = value;
  }

  void setKeyRing(String value) {
    keyRing = value;
  }

  void setPassphrase(String value) {
    passphrase = value;
  }

  void setHashAlgorithm(String value) {
    hashAlgorithm = value;
  }

  void setDetached(boolean value) {
    detached = value;
  }

  void setInputData(byte[] value) {
    input = value;
  }

  byte[] getOutputData() {
    return output;
  }

  void encrypt() throws Exception {
    output = encryptOrSign(true, false);
  }

  void signAndEncrypt() throws Exception {
    output = encryptOrSign(true, true);
  }

  void sign() throws Exception {
    // A detached signature covers the input alone, with no literal packet, and is armored only
    // when armor is set.
    if (detached) {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      OutputStream out = armor ? new ArmoredOutputStream(bout) : bout;
      PGPSignatureGenerator sg = signer(PGPSignature.BINARY_DOCUMENT);
      sg.update(input);
      sg.generate().encode(out);
      // Closing the ArmoredOutputStream writes the armor footer; without armor this closes the
      // ByteArrayOutputStream, which has no effect.
      out.close();
      output = bout.toByteArray();
    } else {
      output = encryptOrSign(false, true);
    }
  }

  void verifySignature() throws Exception {
    if (detachedSignature == null) throw new CryptoException(665, "No detached signature was given.");
    // getDecoderStream accepts the signature in either armored or binary form.
    Object o = new BcPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(detachedSignature))).nextObject();
    if (!(o instanceof PGPSignatureList)) throw new CryptoException(665, "The data is not a PGP signature.");
    // Only the first signature of the list is checked.
    PGPSignature sig = ((PGPSignatureList) o).get(0);
    // Signer targets are tried in order, and one whose ring lacks the signature's key id is
    // skipped. A target with no public key bytes throws from publicRing.
    for (SignatureTarget t : signerKeys) {
      PGPPublicKey key = publicRing(t).getPublicKey(sig.getKeyID());
      if (key == null) continue;
      sig.init(new BcPGPContentVerifierBuilderProvider(), key);
      sig.update(input);
      // Once a key with the right id is found, a failed check throws instead of trying later
      // targets.
      if (!sig.verify()) throw new CryptoException(665, "Bad signature.");
      if (listener != null) listener.onSignatureStatus(userId(key), keyId(key), "Valid");
      return;
    }
    // The key id here is uppercase hex without zero padding, unlike keyId's fixed 16 digits.
    throw new CryptoException(665, "No public key for the signer " + Long.toHexString(sig.getKeyID()).toUpperCase() + ".");
  }

  private byte[] encryptOrSign(boolean encrypt, boolean sign) throws Exception {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // target is where the next layer writes: it starts as out and becomes the encrypted stream
    // when encrypting.
    OutputStream out = armor ? new ArmoredOutputStream(bout) : bout, target = out;
    PGPEncryptedDataGenerator gen = null;
    if (encrypt) {
      // AES-256 with an integrity packet, and a fresh SecureRandom for the session key.
      gen = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
          .setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
      // Each target adds its own public-key method, so any one of the listed recipients can
      // decrypt the message.
      for (SignatureTarget t : keys) {
        PGPPublicKey key = encryptionKey(t);
        gen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
        if (listener != null) listener.onRecipientKey(userId(key), keyId(key));
      }
      // Checked after the loop, which does nothing when keys is empty.
      if (keys.isEmpty()) throw new CryptoException(665, "No recipient key was given.");
      // A 64 KiB buffer makes the generator write partial-length packets, so the total length need
      // not be known in advance.
      target = gen.open(out, new byte[1 << 16]);
    }
    PGPCompressedDataGenerator comp = compress ? new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZLIB, compressionLevel) : null;
    OutputStream body = comp != null ? comp.open(target) : target;
    PGPSignatureGenerator sg = sign ? signer(PGPSignature.BINARY_DOCUMENT) : null;
    // The one-pass header comes before the literal data so that a reader can hash the data while
    // reading it; false marks it as the only signature.
    if (sg != null) sg.generateOnePassVersion(false).encode(body);
    PGPLiteralDataGenerator lit = new PGPLiteralDataGenerator();
    // The literal packet has an empty file name, the current time, and input.length as its
    // declared length.
    OutputStream lo = lit.open(body, PGPLiteralData.BINARY, "", input.length, new Date());
    lo.write(input);
    // Closing the literal generator ends the literal packet but leaves body open, so the signature
    // can still follow inside the same compressed or encrypted stream.
    lit.close();
    if (sg != null) {
      sg.update(input);
      sg.generate().encode(body);
    }
    // Streams close from the innermost layer out (compression, then encryption, then armor);
    // closing in another order would leave the inner packets unfinished.
    if (comp != null) comp.close();
    if (gen != null) gen.close();
    if (armor) out.close();
    return bout.toByteArray();
  }

  private PGPSignatureGenerator signer(int type) throws Exception {
    // signerKeys takes precedence, and keys is used only when signerKeys is empty; targets without
    // secret key bytes are skipped.
    for (SignatureTarget t : signerKeys.isEmpty() ? keys : signerKeys) {
      if (t.secretKey == null || t.secretKey.length == 0) continue;
      PGPSecretKeyRing ring = new PGPSecretKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(t.secretKey)), new BcKeyFingerprintCalculator());
      // If the primary key matches the selector, every signing key in the ring qualifies;
      // otherwise each key must match on its own.
      boolean all = matches(ring.getPublicKey(), t.signerKey);
      for (Iterator<PGPSecretKey> it = ring.getSecretKeys(); it.hasNext(); ) {
        PGPSecretKey sk = it.next();
        if (!sk.isSigningKey() || !(all || matches(sk.getPublicKey(), t.signerKey))) continue;
        // The same passphrase is used for every ring; a wrong one throws here rather than moving
        // on to the next key.
        PGPPrivateKey key = sk.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase.toCharArray()));
        // The signature algorithm comes from the key itself, and the hash comes from hash().
        PGPSignatureGenerator sg = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(sk.getPublicKey().getAlgorithm(), hash(sk.getPublicKey())), sk.getPublicKey());
        sg.init(type, key);
        return sg;
      }
    }
    throw new CryptoException(665, "No secret key for signing was given.");
  }

  private int hash(PGPPublicKey key) {
    // The hash is sized to the DSA q parameter: a 160-bit q gives SHA1, a 224-bit q SHA224, a
    // 256-bit q SHA256, and anything larger SHA512.
    if (autoDsaHash && key.getAlgorithm() == PublicKeyAlgorithmTags.DSA) {
      int q = ((org.bouncycastle.bcpg.DSAPublicBCPGKey) key.getPublicKeyPacket().getKey()).getQ().bitLength();
      return q <= 160 ? HashAlgorithmTags.SHA1 : q <= 224 ? HashAlgorithmTags.SHA224 : q <= 256 ? HashAlgorithmTags.SHA256 : HashAlgorithmTags.SHA512;
    }
    // Case and hyphens are ignored, so "SHA-384" becomes "sha384".
    switch (hashAlgorithm.toLowerCase().replace("-", "")) {
      case "md5": return HashAlgorithmTags.MD5;
      case "sha1": return HashAlgorithmTags.SHA1;
      case "sha224": return HashAlgorithmTags.SHA224;
      case "sha384": return HashAlgorithmTags.SHA384;
      case "sha512": return HashAlgorithmTags.SHA512;
      case "sha256": return HashAlgorithmTags.SHA256;
      default: throw new CryptoException(665, "Unknown hash algorithm: " + hashAlgorithm);
    }
  }

  private static PGPPublicKeyRing publicRing(SignatureTarget t) throws Exception {
    if (t.publicKey == null || t.publicKey.length == 0)
      throw new CryptoException(665, "No key data for the key " + t.keyId + ".");
    // The key bytes may be armored or binary.
    return new PGPPublicKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(t.publicKey)), new BcKeyFingerprintCalculator());
  }

  private static PGPPublicKey encryptionKey(SignatureTarget t) throws Exception {
    PGPPublicKeyRing ring = publicRing(t);
    // A primary key that matches the user id lets any key in the ring qualify, the primary key
    // included.
    boolean all = matches(ring.getPublicKey(), t.userId);
    for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext(); ) {
      PGPPublicKey key = it.next();
      // The first key, in ring order, that is an encryption key, is allowed by its key flags, and
      // matches the selector is returned.
      if (key.isEncryptionKey() && mayEncrypt(key, ring.getPublicKey().getKeyID()) && (all || matches(key, t.userId))) return key;
    }
    throw new CryptoException(665, "No encryption key for \"" + t.userId + "\".");
  }

  // the key flags of the owner's self-signatures or binding signature, when they have any, must allow encryption
  private static boolean mayEncrypt(PGPPublicKey key, long owner) {
    // Only signatures issued by the primary key's id count, and the first one that carries key
    // flags decides; with none of them, encryption is allowed.
    for (Iterator<PGPSignature> it = key.getSignatures(); it.hasNext(); ) {
      PGPSignature sig = it.next();
      PGPSignatureSubpacketVector v = sig.getHashedSubPackets();
      if (sig.getKeyID() == owner && v != null && v.hasSubpacket(SignatureSubpacketTags.KEY_FLAGS))
        return (v.getKeyFlags() & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0;
    }
    return true;
  }

  // an empty selector or "*" takes any key; else a key id or a part of a user id
  private static boolean matches(PGPPublicKey key, String selector) {
    // A key id matches by uppercase suffix, so "89abcdef" matches any key id ending in 89ABCDEF.
    // User ids match on a case-sensitive substring.
    if (selector.isEmpty() || selector.equals("*") || keyId(key).endsWith(selector.toUpperCase())) return true;
    for (Iterator<String> it = key.getUserIDs(); it.hasNext(); )
      if (it.next().contains(selector)) return true;
    return false;
  }

  private static String userId(PGPPublicKey key) {
    Iterator<String> it = key.getUserIDs();
    return it.hasNext() ? it.next() : "";
  }

  private static String keyId(PGPPublicKey key) {
    // Sixteen zero-padded uppercase hex digits; a negative key id prints in its two's-complement
    // form.
    return String.format("%016X", key.getKeyID());
  }
}
