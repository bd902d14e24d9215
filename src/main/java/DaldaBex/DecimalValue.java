package DaldaBex;

//a decimal as base 10^9 words, filled by DecimalBinaryCodec
class DecimalValue {
  public int[] words;
  public int capacity;
  public int intDigits;
  public int fracDigits;
  public boolean negative;
  public int startIndex;
  public int usedWords;

  DecimalValue(int capacity) {
    this.capacity = capacity;
    this.words = new int[capacity];
  }
}
