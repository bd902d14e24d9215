/*
 * Converts packed binary decimals into a word array and formats such a word array as decimal text.
 * readDecimal reads precision and scale bytes, checks the remaining length against decimalBinSize,
 * then readDecimalBody unpacks the digit groups into DecimalValue.words, nine digits per int,
 * integer groups first. writeDecimal calls removeLeadingZeroes, which sets startIndex past zero
 * words, then appends sign, integer digits, point and fraction to a StringBuilder. Both return 0
 * when nothing was cut, 1 when fraction digits were cut and 2 when integer digits were cut.
 */
package DaldaBex;

class DecimalBinaryCodec {

	/**
	 * Indexed by digit count 0 to 9; used to bound group values and to scale partial fraction
	 * groups.
	 */
	private static final int powersOfTen[]= new int[] {
	   1, 10, 100, 1000, 10000, 100000, 1000000,
	   10000000, 100000000, 1000000000 };

	/**
	 * Byte width of a leftover group of n digits (n from 0 to 9), matched by the switches below to
	 * readInt8 through readInt32.
	 */
	private static final int digitCountTable[] = new int[] {0,1,1,2,2,3,3,4,4,4};

/**
 * len counts the two header bytes plus the packed payload.
 */
protected static int readDecimal(ByteReader reader, int len, DecimalValue to)
		throws Exception {
	if (len < 2) {
		throw new Exception("JSON wrapper: Binary data length is too short.");
	}
	byte precision = reader.readByte();
	byte scale = reader.readByte();
	// Example: precision 10, scale 2 gives 8 integer digits (4 bytes) and 2 fraction digits (1
	// byte), so len must be 7.
	if (decimalBinSize(precision, scale) != len - 2) {
		throw new Exception("JSON wrapper: Mismatch in binary data size and expected size.");
	}
	// isData true keeps zero integer groups instead of dropping them.
	return readDecimalInline(reader, to, precision, scale, true);
}

/* write decimal to string */
protected static int writeDecimal(DecimalValue value, StringBuilder sb,
		int bufSize, int precision, int scale) throws Exception {
	// Must run first: it sets startIndex and returns the count of significant integer digits.
	int prefixDigits = removeLeadingZeroes(value);
	int words[] = value.words;
	int offset, intLen, intPrec, fracPrec, len;
	int wordIndex = value.startIndex;
	int frac = value.fracDigits;
	int errCode = 0;

	// Precision 0 means free format, with widths taken from the value itself.
	intPrec = precision != 0 ? precision - scale : 0;

	// At least one integer position, so a zero integer part still prints as "0".
	intLen = Math.max(1, (precision != 0) ? intPrec : prefixDigits);
	fracPrec = (precision != 0) ? scale : frac;

	len = (value.negative ? 1 : 0) + intLen + (frac != 0 ? 1 : 0) + fracPrec;

	if (precision != 0) {
		if (frac > scale) {
			errCode = 1;
			frac = scale;
		}
		if (prefixDigits > intPrec) {
			errCode = 2;
			prefixDigits = intPrec;
		}
	} else if (len > --bufSize) {
		int diffSize = len - bufSize;
		errCode = frac != 0 &&
			diffSize <= frac + 1 /* sizeof(".") */ ? 1 : 2;
		/*
		  Worse case how many extra characters we need to remove:
		  strlen(".") + zero or sign  (we need only one character
		  for both)
		*/
		if (frac != 0 &&
			diffSize >= frac + 1)
			diffSize--;

		// Example: frac 3 and diffSize 5 give errCode 2; diffSize drops to 4, which exceeds frac
		// by 1, so one integer digit and the whole fraction are removed.
		if (diffSize > frac) {
			/* remove chunk of fraction and whole fraction part */
			intLen = prefixDigits -= (diffSize - frac);/* remove (from integer part) how
						 much we cant remove from
						 fraction part */
			frac = fracPrec = 0;
		} else {
			/* fix fraction part length */
			frac -= diffSize;
		}
		fracPrec = frac;
		len = (value.negative ? 1 : 0) + intLen + (frac != 0 ? 1 : 0) +
			fracPrec;
	}

	if (value.negative) {
		sb.append('-');
	}

	// Left-pads with zeros up to the fixed integer width; when there are no significant digits one
	// slot is left for the '0' appended below.
	if (precision != 0) {
		offset = intLen - prefixDigits;
		if (prefixDigits == 0) {
			offset--; /* reverse one character for 0 */
		}
		while (offset > 0) {
			sb.append('0');
			offset--;
		}
	}

	if (prefixDigits != 0) {
		// The first word holds only prefixDigits % 9 digits; example: 12 digits print 3 from the
		// first word, then one full 9-digit word.
		int c0 = prefixDigits % 9;
		if (c0 != 0) {
			int word = words[wordIndex++];
			// The word can hold more digits than c0 when prefixDigits was cut above, so the excess
			// high digits are dropped.
			if (word >= powersOfTen[c0]) {
				word %= powersOfTen[c0];
			}
			DigitUtils.appendDigits(word, c0, sb);
			prefixDigits -= c0;
		}
		while (prefixDigits > 0) {
			DigitUtils.appendDigits(words[wordIndex++], 9, sb);
			prefixDigits -= 9;
		}

		if (prefixDigits != 0) {
			throw new Exception("JSON wrapper: Error occurred while converting integer part of decimal to string.");
		}
	} else {
		sb.append('0');
	}

	if (frac != 0) {
		// Zeros appended after the digits to fill the fixed scale.
		offset = fracPrec - frac;

		sb.append('.');

		while (frac >= 9) {
			DigitUtils.appendDigits(words[wordIndex++], 9, sb);
			frac -= 9;
		}
		if (frac < 0 || frac >= 9) {
			throw new Exception("JSON wrapper: Error occurred while converting fractional part of decimal to string.");
		}
		// The last partial fraction word is stored left-aligned, so it is divided back; example:
		// frac 2 and word 450000000 give 45.
		if (frac > 0) {
			int word = words[wordIndex++];
			int c = 9 - frac;
			word = divByPow10(word, c);
			DigitUtils.appendDigits(word, frac, sb);
		}

		while (offset > 0) {
			sb.append('0');
			offset--;
		}
	}

	return errCode;
}

private static int decimalBinSize(int precision, int scale)
		throws Exception {
	return decimalBinSizeInline(precision, scale);
}

private static int decimalBinSizeInline(int precision, int scale)
		throws Exception {
	if (scale < 0 || precision <= 0 || scale > precision) {
		throw new Exception("JSON wrapper: Invalid precision and scale values for decimalBinSizeInline.");
	}
	// Example: precision 20, scale 5 gives 15 integer digits, so 4 bytes plus 3 for 6 digits, plus
	// 3 bytes for 5 fraction digits, 10 in total.
	int intg = (precision - scale);
	int intg0 = (intg / 9);
	int frac0 = (scale / 9);
	int intg0x = ((intg - (intg0 * 9)));

	int frac0x = (scale - (frac0 * 9));
	return intg0 * 4 + digitCountTable[intg0x] +
			frac0 * 4 + digitCountTable[frac0x];
}


private static int readDecimalInline(ByteReader reader, DecimalValue resultValue,
									int precision, int scale, boolean isData)
		throws Exception {
	return readDecimalBody(reader, resultValue, precision, scale, isData);
}

private static int readDecimalBody(ByteReader source, DecimalValue resultValue,
									int precision, int scale, boolean isData)
		throws Exception {
	int intg, frac;
	int intp;
	int frac0;
	int tarSize;
	int mask;
	int z = 0;
	// intg and frac are leftover digits; intp and frac0 are full nine-digit words.
	intg = (precision - scale) % 9;
	intp = (precision - scale) / 9;
	frac = scale % 9;
	frac0 = scale / 9;

	int intg1 = ( intg > 0 ? 1 : 0 );
	int frac1 =  ( frac > 0 ? 1 : 0 );

	int bufIntdg = intp + intg1;
	int bufFracdg = frac0 + frac1;

	int[] resultBuf = resultValue.words;

	int intpEnd;
	int fracEnd;
	int resultBufIndex = 0;
	// The sign is peeked, then the position rewound so the sign byte is copied with the rest.
	int startPos = source.getPosition();

	/* the sign bit of the first byte is set for non-negative values */
	mask = ((source.readByte() & 0x80) != 0) ? 0 : -1;

	source.setPosition(startPos);
	tarSize = decimalBinSizeInline(precision, scale);

	byte[] ucval = source.readBytes(tarSize);
	// Flipping the top bit of the copy restores the first group; XOR with mask (-1 for negatives)
	// then inverts every group.
	ucval[0] ^= 0x80;
	ByteReader reader = new ByteReader(ucval, 0, tarSize);

	// capacity counts words; if the integer words don't fit, the leading ones are skipped and the
	// fraction dropped (z 2), else the fraction is shortened (z 1).
	if ((bufIntdg + bufFracdg) > resultValue.capacity) {
		if (bufIntdg > resultValue.capacity) {
			bufIntdg = resultValue.capacity;
			bufFracdg = 0;
			z = 2;
		} else {
			bufFracdg = resultValue.capacity - bufIntdg;
			z = 1;
		}
	}

	if (z > 0) {
		if (bufIntdg < intp + intg1) {
			/* skip the integer words that do not fit */
			reader.skip(digitCountTable[intg] + 4 * (intp - bufIntdg));
			intg = 0;
			frac = 0;
			frac0 = 0;
			intp = bufIntdg;
		} else {
			frac = 0;
			frac0 = bufFracdg;
		}
	}

	resultValue.negative = (mask != 0);
	resultValue.intDigits = (intp * 9 + intg);
	resultValue.fracDigits = (frac0 * 9 + frac);

	if (intg > 0) {
		int x = 0;
		switch (digitCountTable[intg]) {
			case 1 :
				x = reader.readInt8();
				break;
			case 2 :
				x = reader.readInt16();
				break;
			case 3 :
				x = reader.readInt24();
				break;
			case 4 :
				x = reader.readInt32();
				break;
			default :
				throw new Exception("JSON wrapper: Invalid digit length during conversion.");
		}
		resultBuf[resultBufIndex] = (x ^ mask);
		if (resultBuf[resultBufIndex] >= powersOfTen[intg + 1]) {
			throw new Exception("JSON wrapper: Digit value exceeds allowed range.");
		}
		// Without isData, zero groups are not stored and intDigits shrinks instead.
		if (resultBuf[resultBufIndex] == 0 && !isData) {
			resultValue.intDigits -= intg;
		} else {
			resultBufIndex++;
		}
	}
	intpEnd = reader.getPosition() + intp * 4;
	while (reader.getPosition() < intpEnd) {
		resultBuf[resultBufIndex] = reader.readInt32() ^ mask;
		if(resultBuf[resultBufIndex] >
				999999999) {
			throw new Exception("JSON wrapper: Digit value exceeds allowed range.");
		}
		if (resultBuf[resultBufIndex] == 0 && !isData) {
			resultValue.intDigits -= 9;
		} else {
			resultBufIndex++;
		}
	}

	if (resultValue.intDigits < 0) {
		throw new Exception("JSON wrapper: Invalid integer part length.");
	}

	fracEnd = reader.getPosition() + frac0 * 4;
	while (reader.getPosition() < fracEnd) {
		resultBuf[resultBufIndex] = reader.readInt32() ^ mask;
		if(resultBuf[resultBufIndex] >
				999999999) {
			throw new Exception("JSON wrapper: Digit value exceeds allowed range.");
		}
		resultBufIndex++;
	}

	if (frac > 0) {
		int x = 0;
		switch (digitCountTable[frac]) {
			case 1 :
				x = reader.readInt8();
				break;
			case 2 :
				x = reader.readInt16();
				break;
			case 3 :
				x = reader.readInt24();
				break;
			case 4 :
				x = reader.readInt32();
				break;
			default :
				throw new Exception("JSON wrapper: Invalid digit length during conversion.");
		}
		resultBuf[resultBufIndex] = (x ^ mask);
		// Left-aligns the partial fraction group: frac 2 and value 45 become 450000000.
		resultBuf[resultBufIndex] *= powersOfTen[9 - frac];
		resultBufIndex++;
	}

	resultValue.usedWords = resultBufIndex;

	// If nothing is left after trimming, the value becomes the canonical zero.
	if ((resultValue.intDigits == 0) && (resultValue.fracDigits == 0)) {
		setZero(resultValue);
	}

	return z;

}


/**
 * Canonical zero: one integer digit, no fraction, positive sign.
 */
private static void setZero(DecimalValue value) {
	int buf[];

	buf = value.words;
	buf[0] = 0;
	value.intDigits = 1;
	value.fracDigits = 0;
	value.negative = false;
}

/**
 * Example: intDigits 12 and words [0, 5] give ev 18, then 9 after skipping the zero word, then 1
 * since 5 has one digit.
 */
private static int removeLeadingZeroes(DecimalValue value)
		throws Exception {
	int sv = 0;
	int ev = wordCount(value.intDigits) * 9;
	int[] vbuf = value.words;
	while (ev > 0 && vbuf[sv] == 0) {
		sv++;
		ev -= 9;
	}

	if (ev > 0) {
		int count = DigitUtils.countDigits(vbuf[sv]);
		if (count > 9) {
			throw new Exception("JSON wrapper: Invalid digit count while removing leading zeroes.");
		}
		ev -= 9 - count;
		if (ev <= 0) {
			throw new Exception("JSON wrapper: Invalid digit count while removing leading zeroes.");
		}
	}

	value.startIndex = sv;

	return ev;
}

/*
 * Calculate number of words for given number of digits.
*/
private static int wordCount(int digits) {
	// Ceiling division: 10 digits need 2 words.
	return ((digits) + 9 - 1) / 9;
}

/**
 * Powers 0 to 8 use literal divisors; others fall back to the table.
 */
private static int divByPow10(int val, int pow) throws Exception {
	 if (val < 0) {
		 throw new Exception("JSON wrapper: Negative input value for divByPow10.");
	 }
	 switch (pow) {
		case 0:
			return val / 1;
		case 1:
			return val / 10;
		case 2:
			return val / 100;
		case 3:
			return val / 1000;
		case 4:
			return val / 10000;
		case 5:
			return val / 100000;
		case 6:
			return val / 1000000;
		case 7:
			return val / 10000000;
		case 8:
			return val / 100000000;
		default:
			return val / powersOfTen[pow];
	 }
}

}
