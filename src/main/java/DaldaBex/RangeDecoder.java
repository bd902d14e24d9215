package DaldaBex;

import java.io.IOException;
import java.io.InputStream;

// The LZMA range decoder: adaptive binary decoding with 11-bit probabilities.
public class RangeDecoder {
  static final int kNumBitModelTotalBits = 11;
  /**
   * 2048. Probabilities start at half of this, 1024.
   */
  static final int kBitModelTotal = 1 << kNumBitModelTotalBits;
  static final int kNumMoveBits = 5;
  /**
   * The top 8 bits. Once range falls below 2^24, one more byte is shifted in.
   */
  static final int kTopMask = ~((1 << 24) - 1);

  int range;
  int code;
  InputStream stream;

  public void setStream(InputStream stream) {
    this.stream = stream;
  }

  public void init() throws IOException {
    code = 0;
    // -1 is 0xFFFFFFFF, the full 32-bit range.
    range = -1;
    // Five bytes go into a 32-bit code, so the first one is shifted out.
    for (int i = 0; i < 5; i++)
      code = (code << 8) | stream.read();
  }

  public int decodeBit(short[] probs, int index) throws IOException {
    int prob = probs[index];
    int newBound = (range >>> kNumBitModelTotalBits) * prob;
    int bit;
    // XOR with 0x80000000 turns the signed comparison into an unsigned one.
    if ((code ^ 0x80000000) < (newBound ^ 0x80000000)) {
      range = newBound;
      // A 0 moves the probability 1/32 of the way toward 2048, so 1024 becomes 1056.
      probs[index] = (short) (prob + ((kBitModelTotal - prob) >>> kNumMoveBits));
      bit = 0;
    } else {
      range -= newBound;
      code -= newBound;
      // A 1 moves it 1/32 toward 0, so 1024 becomes 992.
      probs[index] = (short) (prob - (prob >>> kNumMoveBits));
      bit = 1;
    }
    if ((range & kTopMask) == 0) {
      code = (code << 8) | stream.read();
      range <<= 8;
    }
    return bit;
  }

  public static void initModels(short[] probs) {
    for (int i = 0; i < probs.length; i++)
      probs[i] = (kBitModelTotal >>> 1);
  }
}
