package DaldaBex;

import java.io.IOException;
import java.io.OutputStream;

// The LZMA range encoder, the counterpart of RangeDecoder, with the bit price table.
public class RangeEncoder {
  static final int kTopMask = ~((1 << 24) - 1);
  static final int kNumBitPriceShiftBits = 6;
  /**
   * 512 entries, indexed by probability divided by 4.
   */
  private static final int[] probPrices = new int[RangeDecoder.kBitModelTotal >>> 2];

  OutputStream stream;
  long low;
  int range;
  int cacheSize;
  int cache;

  static {
    // Prices are in 1/64 bit. For example, index 1 (p near 4/2048) gets 8*64+64 = 576, which is 9
    // bits, and index 256 (p = 1/2) gets 64, which is 1 bit.
    int kNumBits = RangeDecoder.kNumBitModelTotalBits - 2;
    for (int i = kNumBits - 1; i >= 0; i--) {
      int start = 1 << (kNumBits - i - 1);
      int end = 1 << (kNumBits - i);
      for (int j = start; j < end; j++)
        probPrices[j] = (i << kNumBitPriceShiftBits) + (((end - j) << kNumBitPriceShiftBits) >>> (kNumBits - i - 1));
    }
  }

  public void setStream(OutputStream stream) {
    this.stream = stream;
  }

  public void init() {
    low = 0;
    range = -1;
    // With cache 0 and cacheSize 1, the first byte written is 0, the byte the decoder's init
    // shifts out.
    cacheSize = 1;
    cache = 0;
  }

  public void flush() throws IOException {
    // Five shifts push out the cached byte and all four bytes of low.
    for (int i = 0; i < 5; i++)
      shiftLow();
  }

  public void shiftLow() throws IOException {
    // Bits above 32 hold a carry that must be added to the cached byte and to any pending 0xFF
    // bytes.
    int lowHi = (int) (low >>> 32);
    // A byte is written only when no later carry can change it. Otherwise the 0xFF bytes are only
    // counted in cacheSize.
    if (lowHi != 0 || low < 0xFF000000L) {
      int temp = cache;
      do {
        // write keeps the low 8 bits, so a carry turns each pending 0xFF into 0x00.
        stream.write(temp + lowHi);
        temp = 0xFF;
      } while (--cacheSize != 0);
      cache = ((int) low) >>> 24;
    }
    cacheSize++;
    low = (low & 0xFFFFFF) << 8;
  }

  public void encodeBit(short[] probs, int index, int bit) throws IOException {
    int prob = probs[index];
    int newBound = (range >>> RangeDecoder.kNumBitModelTotalBits) * prob;
    if (bit == 0) {
      range = newBound;
      probs[index] = (short) (prob + ((RangeDecoder.kBitModelTotal - prob) >>> RangeDecoder.kNumMoveBits));
    } else {
      // newBound is taken as unsigned, since range can exceed 2^31.
      low += (newBound & 0xFFFFFFFFL);
      range -= newBound;
      probs[index] = (short) (prob - (prob >>> RangeDecoder.kNumMoveBits));
    }
    if ((range & kTopMask) == 0) {
      range <<= 8;
      shiftLow();
    }
  }

  public static int getPrice(int prob, int bit) {
    // For bit 1 the index uses 2048 - prob, the chance of a 1. prob 1024 gives index 256 and a
    // price of 64 for either bit.
    return probPrices[(((prob - bit) ^ (-bit)) & (RangeDecoder.kBitModelTotal - 1)) >>> 2];
  }
}
