/*
 * Decodes symbols of a fixed number of bits from a RangeDecoder one bit at a time. It walks a
 * binary tree of adaptive probability models kept in a flat array, where node m has children 2m
 * and 2m+1. reset re-initialises the models through RangeDecoder.initModels.
 */
package DaldaBex;

import java.io.IOException;

public class BitTreeDecoder
{
  short[] models;
  int levels;
  
  public BitTreeDecoder(int levels)
  {
    this.levels = levels;
    // Index 0 is never read; nodes use indexes 1 to 2^levels - 1.
    models = new short[1 << levels];
  }
  
  public void reset()
  {
    RangeDecoder.initModels(models);
  }
  
  public int decode(RangeDecoder rangeDecoder)
    throws IOException
  {
    int m = 1;
    for (int bitIndex = levels; bitIndex != 0; bitIndex--)
      m = (m << 1) + rangeDecoder.decodeBit(models, m);
    // m ends with a leading 1 above the symbol bits, which the subtraction removes: with levels 3
    // and bits 1,0,1, m goes 3, 6, 13, and 13 - 8 gives 5.
    return m - (1 << levels);
  }
  
  // Builds the symbol with the first decoded bit as its lowest bit.
  public int reverseDecode(RangeDecoder rangeDecoder)
    throws IOException
  {
    int m = 1;
    int symbol = 0;
    for (int bitIndex = 0; bitIndex < levels; bitIndex++)
    {
      int bit = rangeDecoder.decodeBit(models, m);
      m <<= 1;
      m += bit;
      symbol |= (bit << bitIndex);
    }
    return symbol;
  }

  /**
   * Works like reverseDecode but on a caller's array, reading node m at startIndex + m, so several
   * trees can share one array.
   */
  public static int reverseDecodeAt(short[] models, int startIndex,
                                    RangeDecoder rangeDecoder, int levels)
                                    throws IOException
  {
    int m = 1;
    int symbol = 0;
    for (int bitIndex = 0; bitIndex < levels; bitIndex++)
    {
      int bit = rangeDecoder.decodeBit(models, startIndex + m);
      m <<= 1;
      m += bit;
      symbol |= (bit << bitIndex);
    }
    return symbol;
  }

}
