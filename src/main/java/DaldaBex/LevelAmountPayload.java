/*
 * Carries a level and an amount, written and read in the same order, with getters that call
 * ensureParsed before returning.
 */
package DaldaBex;

class LevelAmountPayload extends PayloadBase {

	private int level;
	private int amount;
	
	public LevelAmountPayload() {
		initialize(5, false);
		level = 0;
		amount = 0;
	}
	
	public int getLevel() {
		ensureParsed();
		return level;
	}
	public int getAmount() {
		ensureParsed();
		return amount;
	}
	
	@Override
	protected void writeFields(ByteWriter writer) throws CoreException {
		writeInt(writer, level, 1);
		writeInt(writer, amount, 1);
	}
	
	@Override
	protected void readFields() throws CoreException {
		// Must mirror writeFields: level first, then amount.
		level = readInt(1);
		amount = readInt(1);
	}
	
	@Override
	public String toString() {
		// The result is ignored; fields are appended to the shared textBuffer, whose text is
		// returned.
		super.toString();
		textBuffer.append("\r\n\t\t\tLevel: ");
		textBuffer.appendInt(getLevel());
		textBuffer.append("\r\n\t\t\tAmount: ");
		textBuffer.appendInt(getAmount());
		return textBuffer.getText();
	}

}
