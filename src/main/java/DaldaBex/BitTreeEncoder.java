/*
 * Codes a numBitLevels-wide symbol one bit at a time through a binary tree of adaptive bit models
 * held in models, most significant bit first in encode and least significant first in
 * encodeReverse. The tree index m starts at 1 and becomes m*2+bit after each bit, so earlier bits
 * choose the model for the next one; the price methods walk the same path and sum
 * RangeEncoder.getPrice without changing any model.
 */
package DaldaBex;

import java.io.IOException;

public class BitTreeEncoder {

	short[] models;
	int numBitLevels;

	public BitTreeEncoder(int numBitLevels) {
		this.numBitLevels = numBitLevels;
		// Index 0 is never used; the deepest index reached is (1 << numBitLevels) - 1.
		models = new short[1 << numBitLevels];
	}

	public void init() {
		RangeDecoder.initModels(models);
	}

	public void encode(RangeEncoder rangeEncoder, int symbol) throws IOException {
		int m = 1;
		for (int bitIndex = numBitLevels; bitIndex != 0;) {
			bitIndex--;
			int bit = (symbol >>> bitIndex) & 1;
			rangeEncoder.encodeBit(models, m, bit);
			// With numBitLevels 3 and symbol 5 (binary 101) the models used are 1, 3 and 6.
			m = (m << 1) | bit;
		}
	}

	public void encodeReverse(RangeEncoder rangeEncoder, int symbol) throws IOException {
		int m = 1;
		for (int i = 0; i < numBitLevels; i++) {
			int bit = symbol & 1;
			rangeEncoder.encodeBit(models, m, bit);
			m = (m << 1) | bit;
			symbol >>= 1;
		}
	}

	public int getPrice(int symbol) {
		int price = 0;
		int m = 1;
		for (int bitIndex = numBitLevels; bitIndex != 0;) {
			bitIndex--;
			int bit = (symbol >>> bitIndex) & 1;
			price += RangeEncoder.getPrice(models[m], bit);
			m = (m << 1) + bit;
		}
		return price;
	}

	public int getReversePrice(int symbol) {
		int price = 0;
		int m = 1;
		for (int i = numBitLevels; i != 0; i--) {
			int bit = symbol & 1;
			symbol >>>= 1;
			price += RangeEncoder.getPrice(models[m], bit);
			m = (m << 1) | bit;
		}
		return price;
	}

	public static int getReversePrice(short[] models, int startIndex, int numBitLevels,
			int symbol) {
		int price = 0;
		int m = 1;
		for (int i = numBitLevels; i != 0; i--) {
			int bit = symbol & 1;
			symbol >>>= 1;
			price += RangeEncoder.getPrice(models[startIndex + m], bit);
			m = (m << 1) | bit;
		}
		return price;
	}

	public static void encodeReverse(short[] models, int startIndex, RangeEncoder rangeEncoder,
			int numBitLevels, int symbol) throws IOException {
		int m = 1;
		for (int i = 0; i < numBitLevels; i++) {
			int bit = symbol & 1;
			rangeEncoder.encodeBit(models, startIndex + m, bit);
			m = (m << 1) | bit;
			symbol >>= 1;
		}
	}
}
