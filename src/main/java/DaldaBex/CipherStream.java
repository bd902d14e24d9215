package DaldaBex;

interface CipherStream {
  // encrypts, or decrypts after checking the tag
  byte[] process(byte[] input, int offset, int length) throws Exception;

  byte[] getTag();
}
