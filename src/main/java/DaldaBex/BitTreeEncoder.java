package DaldaBex;

import java.io.IOException;

public class BitTreeEncoder {

	short[] Models;
	int NumBitLevels;

	public BitTreeEncoder(int numBitLevels) {
		NumBitLevels = numBitLevels;
		Models = new short[1 << numBitLevels];
	}

	public void init() {
		RangeDecoder.initModels(Models);
	}

	public void encode(RangeEncoder rangeEncoder, int symbol) throws IOException {
		int m = 1;
		for (int bitIndex = NumBitLevels; bitIndex != 0;) {
			bitIndex--;
			int bit = (symbol >>> bitIndex) & 1;
			rangeEncoder.encodeBit(Models, m, bit);
			m = (m << 1) | bit;
		}
	}

	public void encodeReverse(RangeEncoder rangeEncoder, int symbol) throws IOException {
		int m = 1;
		for (int i = 0; i < NumBitLevels; i++) {
			int bit = symbol & 1;
			rangeEncoder.encodeBit(Models, m, bit);
			m = (m << 1) | bit;
			symbol >>= 1;
		}
	}

	public int getPrice(int symbol) {
		int price = 0;
		int m = 1;
		for (int bitIndex = NumBitLevels; bitIndex != 0;) {
			bitIndex--;
			int bit = (symbol >>> bitIndex) & 1;
			price += RangeEncoder.getPrice(Models[m], bit);
			m = (m << 1) + bit;
		}
		return price;
	}

	public int getReversePrice(int symbol) {
		int price = 0;
		int m = 1;
		for (int i = NumBitLevels; i != 0; i--) {
			int bit = symbol & 1;
			symbol >>>= 1;
			price += RangeEncoder.getPrice(Models[m], bit);
			m = (m << 1) | bit;
		}
		return price;
	}

	public static int getReversePrice(short[] Models, int Start, int NumBitLevels,
			int symbol) {
		int price = 0;
		int m = 1;
		for (int i = NumBitLevels; i != 0; i--) {
			int bit = symbol & 1;
			symbol >>>= 1;
			price += RangeEncoder.getPrice(Models[Start + m], bit);
			m = (m << 1) | bit;
		}
		return price;
	}

	public static void encodeReverse(short[] Models, int Start, RangeEncoder rangeEncoder,
			int NumBitLevels, int symbol) throws IOException {
		int m = 1;
		for (int i = 0; i < NumBitLevels; i++) {
			int bit = symbol & 1;
			rangeEncoder.encodeBit(Models, Start + m, bit);
			m = (m << 1) | bit;
			symbol >>= 1;
		}
	}
}
