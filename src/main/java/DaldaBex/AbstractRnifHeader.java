/*
 * Base for header builders that sit on an XmlReader: setValue loads a header document as the
 * reader's input and calls the subclass's buildHeader, which picks fields with selectField and
 * appends their text into a TextBuilder through writeField, writeText or writeYesNo. setValue and
 * selectField hold the inherited lock, so one header value is worked on at a time.
 */
package DaldaBex;

public abstract class AbstractRnifHeader extends XmlReader {
    protected String headerValue = "";
    protected boolean hasValue = false;

    private String headerName = "";

    private int rnifVersion = 1;

    public AbstractRnifHeader(Object parent, String headerName) {
        super(null, parent);

        this.headerName = headerName;
    }

    /**
     * Returns the version only after checking it, so callers get 0 or 1, or a CryptoException with
     * code 3004.
     */
    protected int getRnifVersion() throws CryptoException {
        // Throw CryptoException if the version is outside the accepted range.
        validateRnifVersion();

        return this.rnifVersion;
    }

    private void validateRnifVersion() throws CryptoException {
        if ((this.rnifVersion >= 0 && this.rnifVersion < 2)) {
            return;
        }

        throw new CryptoException(3004, "Invalid RNIF version value.");
    }


    /**
     * The reader is reset before the new value is loaded, so a path selected for an earlier value
     * does not carry over. process runs only when the outer envelope is asked for, after the
     * header is built, and hasValue is cleared on the way out whatever buildHeader wrote.
     */
    public void setValue(String value, boolean writeOuterEnvelope) throws CryptoException {
        synchronized (this.lock) {
            this.reset();

            this.setReady(true);

            this.headerValue = value;
            setInput(value);

            this.buildHeader();

            if (writeOuterEnvelope) {
                super.process();
            }

            this.hasValue = false;
        }
    }

    /**
     * A missing optional field gives false and leaves the selection as it was; a missing required
     * one raises CryptoException 3007 naming both the header and the field.
     */
    protected boolean selectField(String fieldName, boolean isRequired) throws CryptoException {
        synchronized (this.lock) {
            if (hasPath(fieldName)) {
                selectPath(fieldName);

                return true;
            } else if (isRequired) {
                throw new CryptoException(3007,
                        this.headerName + " header is missing the required field \"" + fieldName + "\".");
            } else {
                return false;
            }
        }
    }

    protected void writeField(TextBuilder headerText, String fieldName, boolean isRequired) throws CryptoException {
        headerText.append(
                (this.selectField(fieldName, isRequired)
                ? getText()
                : ""));
    }

    protected void writeFieldWithValue(TextBuilder headerText,
                                       String fieldName, String fieldValue, boolean isRequired) throws CryptoException {
        // Write the field name.
        this.writeField(headerText, fieldName, isRequired);

        // This second lookup is always required, so a missing value path raises 3007 even when the
        // name was optional.
        this.writeField(headerText, fieldValue, true);
    }

    protected void writeText(TextBuilder headerText, String value) {
        headerText.append(value);
        this.hasValue = true;
    }

    protected void writeYesNo(TextBuilder headerText, boolean value) {
        this.writeText(headerText, value
                ? "Yes"
                : "No");
    }

    protected abstract void buildHeader() throws CryptoException;
}
