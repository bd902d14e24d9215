/*
 * Parses and encodes a BER ContentInfo, a SEQUENCE holding a content-type object identifier and an
 * optional [0]-tagged content whose parser is picked from that identifier. parse is incremental:
 * each call resumes where the previous one stopped and returns the position reached while the type
 * or the content is incomplete. finishParse is called only once both are done.
 */
package DaldaBex;

class ContentInfoParser extends BerParser {
    ContentTypeParser contentType = new ContentTypeParser();
    /**
     * 160 is 0xA0, the context-specific constructed tag [0].
     */
    TaggedContentParser taggedContent = new TaggedContentParser(160);
    BerParser contentParser = null;
    private ParserContext context;

    public ContentInfoParser() {
        // 48 is 0x30, the universal SEQUENCE tag.
        this.tag = 48;
    }

    public ContentInfoParser(ParserContext context) {
        this.context = context;
        this.tag = 48;
    }

    @Override
    public void encode(DerWriter output) throws CryptoException {
        // Children go into a local writer first so wrap can enclose them under this.tag.
        DerWriter local = new DerWriter();
        this.contentType.encode(local);

        if (this.taggedContent.isPresent())
            this.taggedContent.encode(local);

        local.wrap(this.tag);
        output.write(local.toByteArray());
    }

    @Override
    protected int parse(byte[] source, int position) {
        if (!this.contentType.complete) {
            position = this.contentType.parseHeader(source, position);

            if (!this.contentType.complete)
                return position;
        }

        // limit is the number of bytes the content type occupies; with a definite length, content
        // exists only if totalLength exceeds it.
        int limit = this.contentType.headerLength + this.contentType.contentLength;
        if (this.indefiniteLength) {
            // Two bytes are needed to see whether end-of-contents follows; with fewer the call
            // returns and waits for more input.
            if (position + 1 >= source.length)
                return position;

            // end-of-contents octets: no explicit content follows
            if (contentParser == null && readByte(source, position) == 0
                    && readByte(source, position + 1) == 0)
                taggedContent.setPresent(false);
        } else {
            if (limit >= totalLength)
                taggedContent.setPresent(false);
        }

        if (taggedContent.isPresent()) {
            // The content parser is built once, by the first call that gets here, and is reused
            // when later calls resume; an unrecognised identifier fails with error 224.
            if (contentParser == null) {
                if (contentType.oid.equals("1.2.840.113549.1.7.3")) {
                    // EnvelopedData
                    contentParser = new EnvelopedDataParser(context);
                } else if (contentType.oid.equals("1.2.840.113549.1.7.2")) {
                    // SignedData
                    contentParser = new SignedDataParser(context);
                } else if (contentType.oid.equals("1.2.840.113549.1.7.1")) {
                    contentParser = new CmsDataParser(context);
                } else if (contentType.oid.equals("1.2.840.113549.1.9.16.1.9")) {
                    // CompressedData
                    contentParser = new CompressedDataParser(context);
                } else if (contentType.oid.equals("1.2.840.113549.1.7.6")) {
                    contentParser = new EncryptedDataParser();
                } else if (contentType.oid.equals("1.3.6.1.5.5.7.12.3")) {
                    contentParser = new PkiResponseParser();
                } else if (contentType.oid.equals("1.2.840.113549.1.9.16.1.23")) {
                    contentParser = new AuthEnvelopedDataParser(context);
                } else {
                    throw new CryptoException(224,
                            "Unrecognized Content-Type object identifier "
                                    + contentType.oid);
                }
            }

            if (!taggedContent.complete)
                position = taggedContent.parse(source, position, contentParser);

            if (!taggedContent.complete)
                return position;
        }

        if (taggedContent.isPresent() && !taggedContent.complete)
            return position;

        return finishParse(source, position);
    }
}
