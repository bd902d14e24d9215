/*
 * Builds one RSA key ring for the whole class, then runs PgpMessage's encryption and signing and
 * checks the output directly with Bouncy Castle. The tests check the multipart/encrypted and
 * multipart/signed MIME layouts, decryption and one-pass signature checks, rejection of a changed
 * byte, recipient choice on a key whose primary only signs and whose subkey encrypts, and armored
 * plain output.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgpMessageTest {
  /**
   * The generator is kept so that tests can build the public and secret rings again and get
   * private keys from them.
   */
  static PGPKeyRingGenerator keys;
  static byte[] pub, sec;
  static final byte[] TEXT = "Hello PGP/MIME\r\nsecond line\r\n".getBytes();

  @BeforeAll
  static void makeKeyPair() throws Exception {
    // The secret key encryptor argument is null, so the secret key has no passphrase. That is why
    // extractPrivateKey(null) works later. Both null subpacket vectors leave the primary key
    // without key flags.
    keys = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, rsa(), "test <t@example.com>",
        new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
        new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256), null);
    pub = keys.generatePublicKeyRing().getEncoded();
    sec = keys.generateSecretKeyRing().getEncoded();
  }

  static PGPKeyPair rsa() throws Exception {
    RSAKeyPairGenerator g = new RSAKeyPairGenerator();
    // This makes 1024-bit RSA keys with public exponent 65537 and a prime certainty of 80.
    g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 1024, 80));
    return new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, g.generateKeyPair(), new Date());
  }

  static PgpMessage message(String contentType, byte[] data) {
    PgpMessage m = new PgpMessage(null, null);
    m.setPublicKey(pub);
    m.setSecretKey(sec);
    m.setContentType(contentType);
    m.setData(data);
    return m;
  }

  @Test
  void signedAndEncryptedMimeBodyDecryptsToTheInputAndItsSignatureVerifies() throws Exception {
    PgpMessage m = message("Content-Type: text/plain", TEXT);
    // With both flags true, the result is a multipart/encrypted body that holds a one-pass-signed
    // literal, as the checks below decode.
    m.encryptMessage(true, true);
    assertTrue(m.getContentType().startsWith("Content-Type: multipart/encrypted; protocol=\"application/pgp-encrypted\"; boundary=\""));

    MimeMessage mime = new MimeMessage(null, null);
    mime.setContentType(m.getContentType());
    mime.setData(m.getData());
    // parse splits the body at the boundary taken from the content type. Part 0 is the control
    // part and part 1 holds the PGP data.
    mime.parse();
    assertEquals("application/pgp-encrypted", mime.getPart(0).getContentType());
    assertEquals("Version: 1\r\n", new String(mime.getPart(0).getData()));
    assertEquals("application/octet-stream", mime.getPart(1).getContentType());

    // getDecoderStream accepts either armored or binary input, so this works whatever the
    // message's armor setting is.
    PGPEncryptedDataList list = (PGPEncryptedDataList) new BcPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(mime.getPart(1).getData()))).nextObject();
    PGPPublicKeyEncryptedData ed = (PGPPublicKeyEncryptedData) list.get(0);
    PGPPrivateKey key = keys.generateSecretKeyRing().getSecretKey(ed.getKeyID()).extractPrivateKey(null);
    PGPObjectFactory f = new BcPGPObjectFactory(ed.getDataStream(new BcPublicKeyDataDecryptorFactory(key)));
    PGPOnePassSignature ops = ((PGPOnePassSignatureList) f.nextObject()).get(0);
    byte[] clear = ((PGPLiteralData) f.nextObject()).getInputStream().readAllBytes();
    // The literal data is the whole signed MIME entity: the content-type header, a CRLF, then
    // TEXT.
    assertEquals("Content-Type: text/plain\r\n" + new String(TEXT), new String(clear));
    // The one-pass signature is checked against the same cleartext, using the public key named by
    // its key ID.
    ops.init(new BcPGPContentVerifierBuilderProvider(), keys.generatePublicKeyRing().getPublicKey(ops.getKeyID()));
    ops.update(clear);
    assertTrue(ops.verify(((PGPSignatureList) f.nextObject()).get(0)));
    // This checks the integrity protection of the encrypted data, separately from the signature.
    assertTrue(ed.verify());
  }

  @Test
  void signedMimeBodyVerifiesAndAChangedByteIsRefused() {
    PgpMessage m = message("Content-Type: text/plain", TEXT);
    m.signMessage(true);
    assertTrue(m.getContentType().contains("multipart/signed; protocol=\"application/pgp-signature\"; micalg=pgp-sha256"));
    String type = m.getContentType();
    byte[] body = m.getData();

    // v gets a copy, so flipping a byte in body below leaves v's input unchanged. After
    // verification, v's data is only the signed content, without the header.
    PgpMessage v = message(type, body.clone());
    assertTrue(v.verifySignature());
    assertArrayEquals(TEXT, v.getData());

    // This flips the low bit of the "s" in "second", turning 0x73 into 0x72 ("r"). The change
    // falls inside the signed text, so the signature no longer matches.
    int at = new String(body).indexOf("second");
    body[at] ^= 1;
    assertEquals(665, assertThrows(CryptoException.class, () -> message(type, body).verifySignature()).getCode());
  }

  @Test
  void aGpgStyleKeyIsEncryptedToItsEncryptionSubkeyNotToItsSigningPrimary() throws Exception {
    PGPSignatureSubpacketGenerator sc = new PGPSignatureSubpacketGenerator(), e = new PGPSignatureSubpacketGenerator();
    // The primary key may only sign and certify, and the subkey may only encrypt. This forces the
    // encrypt path to choose by key flags.
    sc.setKeyFlags(false, KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER);
    e.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
    PGPKeyRingGenerator g = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, rsa(), "gpg <g@example.com>",
        new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), sc.generate(), null,
        new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256), null);
    PGPKeyPair sub = rsa();
    g.addSubKey(sub, e.generate(), null);
    PgpMessage m = new PgpMessage(null, null);
    m.setPublicKey(g.generatePublicKeyRing().getEncoded());
    m.setData(TEXT);
    // Encrypting with both flags false gives bare PGP packets with no MIME wrapper, so the bytes
    // go straight into the object factory.
    m.encryptMessage(false, false);

    PGPPublicKeyEncryptedData ed = (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) new BcPGPObjectFactory(m.getData()).nextObject()).get(0);
    // The message is addressed to the subkey's ID, not the primary's.
    assertEquals(sub.getKeyID(), ed.getKeyID());
    PGPObjectFactory f = new BcPGPObjectFactory(ed.getDataStream(new BcPublicKeyDataDecryptorFactory(sub.getPrivateKey())));
    assertArrayEquals(TEXT, ((PGPLiteralData) f.nextObject()).getInputStream().readAllBytes());
  }

  @Test
  void plainOutputIsTheRawPgpDataAndAnUnsignedBodyIsRefused() throws Exception {
    // The content type is empty, and the message is armored and compressed.
    PgpMessage m = message("", TEXT);
    m.setArmored(true);
    m.setCompressed(true);
    m.encryptMessage(false, false);
    assertTrue(new String(m.getData()).startsWith("-----BEGIN PGP MESSAGE-----"));
    // A plain text/plain body has no signature part, so verifySignature throws.
    assertThrows(CryptoException.class, () -> message("Content-Type: text/plain", TEXT).verifySignature());
  }
}
