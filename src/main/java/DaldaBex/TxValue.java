/*
 * Value node of type TX that wraps one TextPosition and takes its text from it.
 */
package DaldaBex;

class TxValue extends ValueNode {

	private TextPosition txPos;

	public TxValue(TextPosition txPos) {
		super();
		this.txPos = txPos;
	}

	@Override
	public String getType() {
		return "TX";
	}

	@Override
	public String getText() {
		return txPos.getText();
	}
	
	@Override
	public int getTypeId() {
		return 5;
	}

	@Override
	public TextPosition getStart() {
		return txPos;
	}

	/**
	 * Returns the same position as getStart, so start and end never differ.
	 */
	@Override
	public TextPosition getEnd() {
		return txPos;
	}
	
}
