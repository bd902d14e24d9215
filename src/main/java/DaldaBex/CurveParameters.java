package DaldaBex;

// A group order L = 2^(32*(limbCount-1)+topBitShift) - c, with c in modulusWords (32-bit words, least significant first).
class CurveParameters {
  int limbCount;
  int topBitShift;
  int modulusLength;
  int[] modulusWords;

  CurveParameters(int limbCount, int topBitShift, int modulusLength, int[] modulusWords) {
    this.limbCount = limbCount;
    this.topBitShift = topBitShift;
    this.modulusLength = modulusLength;
    this.modulusWords = modulusWords;
  }
}
