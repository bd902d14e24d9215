package DaldaBex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides static methods to encrypt or decrypt a buffer using the
 * RC4 stream cipher.
 */
public class Rc4Cipher 
{ 
  /** 
   * Encrypt a byte buffer array using the RC4 algorithm and return the encrypted
   * buffer
   *
   * @param input The input byte array.
   * @param secret The secret key.
   * @return the resulting byte array.
   */
  public static byte[] encrypt(byte[] input, byte[] secret) throws Exception {
	  // In FIPS mode RC4 is rejected before any key or cipher instance is created.
	  if (SecurityConfig.fipsMode)
		  throw new CoreException("Symmetric algorithm \"RC4\" is not supported in FIPS compliance mode.");
	  
	  // Each call starts a fresh cipher, so the keystream restarts at every call. A buffer must be
	  // decrypted in one call with the same key that encrypted it, and the output length equals
	  // the input length.
	  SecretKeySpec key = new SecretKeySpec(secret, "RC4");
	  Cipher cipher = Cipher.getInstance("RC4");
	  cipher.init(Cipher.ENCRYPT_MODE, key);
	  return cipher.doFinal(input);
    			
  }  

  /** 
   * Decrypt a byte buffer array using the RC4 algorithm and return the decrypted
   * buffer
   *
   * @param input The input byte array.
   * @param secret The secret key.
   * @return the resulting byte array.
   */
  public static byte[] decrypt(byte[] input, byte[] secret) throws Exception {
	  // Uses the same FIPS rule as encrypt.
	  if (SecurityConfig.fipsMode)
		  throw new CoreException("Symmetric algorithm \"RC4\" is not supported in FIPS compliance mode.");

	  SecretKeySpec key = new SecretKeySpec(secret, "RC4");
	  Cipher cipher = Cipher.getInstance("RC4");
	  cipher.init(Cipher.DECRYPT_MODE, key);
	  return cipher.doFinal(input);
  }

}
