package DaldaBex;

import java.util.Vector;

/**
 * Client for Azure Blob Storage container and blob operations.
 */
public class BlobClient extends StorageClient  implements ProgressListener {

    private Vector blockIds = new Vector();

private Vector blobs = new Vector();

private Vector blockListEntries = new Vector();

private Vector containers = new Vector();

private Vector metadata = new Vector();

private Vector pageRanges = new Vector();

private Vector queryParams = new Vector();

private TextBuilder accountKey = new TextBuilder();

private TextBuilder accountName = new TextBuilder();

private TextBuilder apiVersion = new TextBuilder();

private long appendedBlockCount;

private boolean autoAddBlocks;

private ByteStream uploadSource = new ByteStream();

private TextBuilder delimiter = new TextBuilder();

private TextBuilder marker = new TextBuilder();

private TextBuilder blockListSeparator = new TextBuilder();

private TextBuilder containerName = new TextBuilder();

private TextBuilder containersMarker = new TextBuilder();

private TextBuilder copyId = new TextBuilder();

private TextBuilder copyProgress = new TextBuilder();

private TextBuilder copyStatus = new TextBuilder();

private TextBuilder copySourceUrl = new TextBuilder();

private TextBuilder copyStatusDescription = new TextBuilder();

private boolean encodeBlockIds;

private TextBuilder endpointSuffix = new TextBuilder();

private TextBuilder ifMatch = new TextBuilder();

private boolean includeSnapshots;

private boolean includeSoftDeleted;

private boolean includeUncommittedBlobs;

private int leaseBreakPeriod;

private TextBuilder leaseId = new TextBuilder();

private boolean listWithMetadata;

private int maxResults;

private TextBuilder dateFormat = new TextBuilder();

private TextBuilder prefix = new TextBuilder();

private StringList prefixes = new StringList();

private TextBuilder previousSnapshot = new TextBuilder();

private boolean sendMetadata;

private boolean sendMetadataOnCopy;

private boolean sendMetadataOnPutBlockList;

private boolean sendMetadataOnSnapshot;

private TextBuilder sharedAccessSignature = new TextBuilder();

private long simpleUploadLimit;

private TextBuilder snapshot = new TextBuilder();

private boolean storePrefixList;

private TextBuilder authorization = new TextBuilder();

private TextBuilder rawHeaders = new TextBuilder();

private boolean useHttps;

private ProgressListener listener = null;

private SharedKeySigner signer;

private PropertyHandler propertyHandler;

private TextBuilder currentUploadBlob = new TextBuilder();

    /**
     * Creates the client and resets all properties to their initial values.
     *
     * @param caller if it implements {@link ProgressListener}, it receives the events raised by this client.
     * @param config the configuration passed to the base client and the request signer.
     */
    public BlobClient(Object caller, Object config) {
        super(caller, config);
        if (caller instanceof ProgressListener) {
            listener = (ProgressListener) caller;
        }
        signer = new SharedKeySigner(config);
        // The handler is configured before reset, and reset configures it again with the same
        // empty values.
        propertyHandler = new PropertyHandler(null, config, this);
        propertyHandler.configure("", "", "");
        reset();

    }
    
    private void reset() {
        // -1 is reported until getBlobInfo reads a committed block count.
        appendedBlockCount = -1;
        autoAddBlocks = true;
        encodeBlockIds = true;
        // 104857600 = 100 * 1024 * 1024, which is 100 MB.
        blockSize = 104857600;
        includeSnapshots = false;
        includeSoftDeleted = false;
        includeUncommittedBlobs = false;
        leaseBreakPeriod = -1;
        listWithMetadata = false;
        maxResults = -1;
        prefixes.clear();
        keepAlive = true;
        sendMetadata = false;
        sendMetadataOnCopy = false;
        sendMetadataOnPutBlockList = false;
        sendMetadataOnSnapshot = false;
        // 268435456 = 256 * 1024 * 1024, which is 256 MB.
        simpleUploadLimit = 268435456;
        storePrefixList = false;
        useHttps = true;
        accountKey.clear();
        blockIds.clear();
        accountName.clear();
        apiVersion.set("2019-12-12");
        blobs.clear();
        uploadSource.clear();
        delimiter.clear();
        marker.clear();
        blockListEntries.clear();
        blockListSeparator.set(",");
        containerName.clear();
        containers.clear();
        containersMarker.clear();
        copyId.clear();
        copyProgress.clear();
        copySourceUrl.clear();
        copyStatus.clear();
        copyStatusDescription.clear();
        dateFormat.clear();
        endpointSuffix.set(".core.windows.net");
        ifMatch.clear();
        leaseId.clear();
        metadata.clear();
        currentUploadBlob.clear();
        prefix.clear();
        previousSnapshot.clear();
        pageRanges.clear();
        queryParams.clear();
        sharedAccessSignature.clear();
        snapshot.clear();
        authorization.clear();
        rawHeaders.clear();
        propertyHandler.configure("", "", "");
    }

    /**
     * The storage account key used to sign requests with Shared Key authentication.
     *
     * @param value The new value for the property.
     *
     * @see BlobClient#setAccountName
     */
    public void setAccountKey(String value) {
        accountKey.set(value);
    }

    /**
     * The name of the storage account to access. This property must be set when accessing
     * an account resource or one of its containers or blobs.
     *
     * @param value The new value for the property.
     *
     * @see BlobClient#setAccountKey
     */
    public void setAccountName(String value) {
        accountName.set(value);
    }

    /**
     * The Blob REST API Version, sent in the <i>x-ms-version</i> header.
     * By default, this property is set to 2019-12-12.
     * @return The value for the property.
     * @see BlobClient#setApiVersion
     */
    public String getApiVersion() {
        return apiVersion.value();
    }

    /**
     * The Blob REST API Version, sent in the <i>x-ms-version</i> header.
     * By default, this property is set to 2019-12-12.
     * @param value The new value for the property.
     * @see BlobClient#getApiVersion
     */
    public void setApiVersion(String value) {
        apiVersion.set(value);
    }

    /**
     * Authorization: when not empty, this value is sent as the authorization of each request
     * instead of a computed Shared Key signature.
     * @return The value for the property.
     * @see BlobClient#setAuthorization
     */
    @Override
    public String getAuthorization() {
        return authorization.value();
    }

    /**
     * Authorization: when not empty, this value is sent as the authorization of each request
     * instead of a computed Shared Key signature.
     * @param value The new value for the property.
     * @see BlobClient#getAuthorization
     */
    @Override
    public void setAuthorization(String value) {
        authorization.set(value);
    }

    /**
     * (Read Only) Contains the list of blobs and their properties.
     * This property is populated by calling {@link BlobClient#listBlobs} or {@link BlobClient#getBlobInfo}.
     *
     * @return The Vector that contains the blobs property.
     */
    public Vector getBlobs() {
        return blobs;
    }

    /**
     * The delimiter used when listing blobs. Blob names that share the same part up to the delimiter
     * are reported as a single prefix.
     *
     * @param value The new value for the property.
     *
     * @see BlobClient#getPrefix
     */
    public void setDelimiter(String value) {
        delimiter.set(value);
    }

    /**
     * (Read Only) If more blobs are available after a call to {@link BlobClient#listBlobs},
     * this property holds the marker used to retrieve the next page of data.
     * It is cleared when the listing is complete.
     * 
     * @return The value for the property.
     * @see BlobClient#listBlobs
     */
    public String getMarker() {
        return marker.value();
    }

    /**
     * The container name as used for container and blob operations. Slashes are removed from the value.
     *
     * @param value The new value for the property.
     *
     *
     */
    public void setContainerName(String value) {
        // For example, "my/cont" becomes "mycont".
        containerName.set(value);
        containerName.replace("/", "");
        containerName.normalize();
    }

    /**
     * After a call to {@link BlobClient#listContainers}, this property contains 
     * the marker for the next page of containers.
     * 
     * This value is empty if the list enumeration is complete.
     * @return The value for the property.
     * @see BlobClient#listContainers
     */
    public String getContainersMarker() {
        return containersMarker.value();
    }

    /**
     * The URL suffix for the endpoint of the server. By default, this value is ".core.windows.net".
     * @return The value for the property.
     * @see BlobClient#setEndpointSuffix
     */
    public String getEndpointSuffix() {
        return endpointSuffix.value();
    }

    /**
     * The URL suffix for the endpoint of the server. By default, this value is ".core.windows.net".
     * An empty value restores the default; a trailing slash is removed.
     * @param value The new value for the property.
     * @see BlobClient#getEndpointSuffix
     */
    public void setEndpointSuffix(String value) {
        // For example, " .core.example.net/ " becomes ".core.example.net". Only one trailing slash
        // is removed, so "x//" becomes "x/".
        endpointSuffix.set(value);
        endpointSuffix.trim();
        if (endpointSuffix.length() == 0) {
            endpointSuffix.set(".core.windows.net");
        }
        else if (endpointSuffix.endsWith("/")) {
            endpointSuffix.keepRange(0, endpointSuffix.length() - 1);
        }
    }

    private int getMaxResults() {
        return maxResults;
    }

    private void setMaxResults(int value) {
        // Values of 0 or 5001 are rejected. With -1, no maxresults parameter is sent, because
        // listing adds it only when the value is above 0.
        if (value == -1 || value >= 1 && value <= 5000) {
            maxResults = value;
        }
        else {
            throw new CryptoException(202, "Valid values for MaxResults are -1 or 1-5000 (inclusive).");
        }
    }

    /**
     * When set, a CRLF-delimited list of request headers to send to the server.
     * @return The value for the property.
     *
     *
     * @see BlobClient#setRawHeaders
     */
    @Override
    public String getRawHeaders() {
        return rawHeaders.value();
    }

    /**
     * When set, a CRLF-delimited list of request headers to send to the server.
     *
     * @param value The new value for the property.
     *
     *
     * @see BlobClient#getRawHeaders
     */
    @Override
    public void setRawHeaders(String value) {
        rawHeaders.set(value);
    }

    /**
     * Filters the results to return only containers/blobs whose names begin with the specified prefix.
     *
     * @return The value for the property.
     *
     * @see BlobClient#setPrefix
     */
    public String getPrefix() {
        return prefix.value();
    }

    /**
     * Filters the results to return only containers/blobs whose names begin with the specified prefix.
     *
     * @param value The new value for the property.
     *
     * @see BlobClient#getPrefix
     */
    public void setPrefix(String value) {
        prefix.set(value);
    }

    /**
     * Overrides the value of the <i>Host</i> header.
     * 
     * @param value The new value for the property.
     */
    @Override
    public void setHost(String value) {
        host.set(value);
    }

    /**
     * The Shared Access Signature token. When set, it is appended to the query string of each request URL.
     * @return The value for the property.
     */
    public String getSharedAccessSignature() {
        return sharedAccessSignature.value();
    }

    /**
     * Specifies the maximum length of an upload that is allowed prior to arranging for
     * a block upload. If the upload is being made to a block blob and exceeds this size,
     * it will be uploaded as a series of blocks.  Specify -1 for this property
     * to always use simple blob uploads for block blobs; doing so will disable
     * block upload support. The default value for this property is 256*1024*1024 (256 MB).
     * 
     * @return The value for the property.
     *
     * @see BlobClient#setSimpleUploadLimit
     */
    public long getSimpleUploadLimit() {
        return simpleUploadLimit;
    }

    /**
     * Specifies the maximum length of an upload that is allowed prior to arranging for
     * a block upload. If the upload is being made to a block blob and exceeds this size,
     * it will be uploaded as a series of blocks.  Specify -1 for this property
     * to always use simple blob uploads for block blobs; doing so will disable
     * block upload support. Valid values are -1 up to 5 GB.
     * 
     * @param value The new value for the property.
     *
     * @see BlobClient#getSimpleUploadLimit
     */
    public void setSimpleUploadLimit(long value) {
        // The valid range is -1 to 5368709120 bytes. A value of 0 sends every non-empty block blob
        // upload in blocks.
        if (value >= -1 && value <= 5L * 1024 * 1024 * 1024) {
            simpleUploadLimit = value;
        }
        else {
            throw new CryptoException(202, "Invalid SimpleUploadLimit value.");
        }
    }

    /**
     * When true, the prefixes found while listing blobs are stored in the <i>Prefix</i> list,
     * and the list is kept across calls that continue from a marker.
     *
     * @return The value for the property.
     *
     * @see BlobClient#setStorePrefixList
     */
    public boolean isStorePrefixList() {
        return storePrefixList;
    }

    /**
     * When true, the prefixes found while listing blobs are stored in the <i>Prefix</i> list,
     * and the list is kept across calls that continue from a marker.
     *
     * @param value The new value for the property.
     *
     * @see BlobClient#isStorePrefixList
     */
    public void setStorePrefixList(boolean value) {
        storePrefixList = value;
    }

    /**
     * Clears the client state and resets all properties to their initial values.
     */
    @Override
    public void clearState() {
        super.clearState();
        reset();
    }

    /**
     * Gets or sets the configuration setting identified by the given option.
     * @param info The ConfigOption that specifies the setting and, for a set, its value.
     */
    @Override
    protected String getOrSetProperty(ConfigOption info) throws CryptoException {
        if (info.isNamed("APIVersion")) {
            if (info.isGet()) 
                return getApiVersion();
            setApiVersion(info.getValue());
        }
        else if (info.isNamed("AppendedBlockCount") && info.isGet()) {
            return "" + appendedBlockCount;
        }
        else if (info.isNamed("AutoAddBlocks")) {
            if (info.isGet()) 
                return autoAddBlocks?"True":"False";
            autoAddBlocks = info.getBooleanValue();
        }
        else if (info.isNamed("BlobAccessTier") && info.isGet()) {
            int index = info.getIndex();
            // Index-based entries throw 605 for an index outside Blobs.
            if (index < 0 || index >= blobs.size())
                throw new CryptoException(605, "Invalid index.");
            return ((BlobProperties) blobs.get(index)).getAccessTier();
        }
        else if (info.isNamed("BlobAccessTierChanged") && info.isGet()) {
            int index = info.getIndex();
            if (index < 0 || index >= blobs.size())
                throw new CryptoException(605, "Invalid index.");
            return ((BlobProperties) blobs.get(index)).getAccessTierChanged();
        }
        else if (info.isNamed("BlobAccessTierInferred") && info.isGet()) {
            int index = info.getIndex();
            if (index < 0 || index >= blobs.size())
                throw new CryptoException(605, "Invalid index.");
            return ((BlobProperties) blobs.get(index)).isAccessTierInferred()?"True":"False";
        }
        else if (info.isNamed("BlobArchiveStatus") && info.isGet()) {
            int index = info.getIndex();
            if (index < 0 || index >= blobs.size())
                throw new CryptoException(605, "Invalid index.");
            return ((BlobProperties) blobs.get(index)).getArchiveStatus();
        }
        else if (info.isNamed("BlobCacheControl")) {
            int index = info.getIndex();
            if (index < 0 || index >= blobs.size())
                throw new CryptoException(605, "Invalid index.");
            BlobProperties blob = (BlobProperties) blobs.get(index);
            if (info.isGet()) 
                return blob.getCacheControl();
            blob.setCacheControl(info.getValue());
        }
        else if (info.isNamed("BlobContentLanguage")) {
            int index = info.getIndex();
            if (index < 0 || index >= blobs.size())
                throw new CryptoException(605, "Invalid index.");
            BlobProperties blob = (BlobProperties) blobs.get(index);
            if (info.isGet()) 
                return blob.getContentLanguage();
            blob.setContentLanguage(info.getValue());
        }
        else if (info.isNamed("BlobRetentionDaysLeft") && info.isGet()) {
            int index = info.getIndex();
            if (index < 0 || index >= blobs.size())
                throw new CryptoException(605, "Invalid index.");
            return "" + ((BlobProperties) blobs.get(index)).getRetentionDaysLeft();
        }
        else if (info.isNamed("BlobSoftDeleteTime") && info.isGet()) {
            int index = info.getIndex();
            if (index < 0 || index >= blobs.size())
                throw new CryptoException(605, "Invalid index.");
            return ((BlobProperties) blobs.get(index)).getDeletedTime();
        }
        else if (info.isNamed("BlockListStringSeparator")) {
            if (info.isGet()) 
                return blockListSeparator.value();
            blockListSeparator.set(info.getValue());
        }
        else if (info.isNamed("CopyId") && info.isGet()) {
            return copyId.value();
        }
        else if (info.isNamed("CopyProgress") && info.isGet()) {
            return copyProgress.value();
        }
        else if (info.isNamed("CopyStatus") && info.isGet()) {
            return copyStatus.value();
        }
        else if (info.isNamed("CopySourceURL")) {
            if (info.isGet()) 
                return copySourceUrl.value();
            copySourceUrl.set(info.getValue());
        }
        else if (info.isNamed("CopyStatusDesc") && info.isGet()) {
            return copyStatusDescription.value();
        }
        else if (info.isNamed("EncodeBlockIds")) {
            if (info.isGet()) 
                return encodeBlockIds?"True":"False";
            encodeBlockIds = info.getBooleanValue();
        }
        else if (info.isNamed("Endpoint")) {
            if (info.isGet()) 
                return getEndpointSuffix();
            setEndpointSuffix(info.getValue());
        }
        else if (info.isNamed("IfMatch")) {
            if (info.isGet()) 
                return ifMatch.value();
            ifMatch.set(info.getValue());
        }
        else if (info.isNamed("IncludeSnapshots")) {
            if (info.isGet()) 
                return includeSnapshots?"True":"False";
            includeSnapshots = info.getBooleanValue();
        }
        else if (info.isNamed("IncludeSoftDeleted")) {
            if (info.isGet()) 
                return includeSoftDeleted?"True":"False";
            includeSoftDeleted = info.getBooleanValue();
        }
        else if (info.isNamed("IncludeUncommittedBlobs")) {
            if (info.isGet()) 
                return includeUncommittedBlobs?"True":"False";
            includeUncommittedBlobs = info.getBooleanValue();
        }
        else if (info.isNamed("LastStringToSign") && info.isGet()) {
            return signer.getLastStringToSign();
        }
        else if (info.isNamed("LeaseBreakPeriod") && info.isGet()) {
            return "" + leaseBreakPeriod;
        }
        else if (info.isNamed("ListWithMetadata")) {
            if (info.isGet()) 
                return listWithMetadata?"True":"False";
            listWithMetadata = info.getBooleanValue();
        }
        else if (info.isNamed("MaxResults")) {
            if (info.isGet()) 
                return "" + getMaxResults();
            setMaxResults(info.getIntValue());
        }
        else if (info.isNamed("PageRangeCleared") && info.isGet()) {
            int index = info.getIndex();
            if (index < 0 || index >= pageRanges.size())
                throw new CryptoException(605, "Invalid index.");
            return ((PageRange) pageRanges.get(index)).isCleared()?"True":"False";
        }
        else if (info.isNamed("Prefix") && info.isGet()) {
            int index = info.getIndex();
            if (index < 0 || index >= prefixes.size())
                throw new CryptoException(605, "Invalid index.");
            return prefixes.get(index);
        }
        else if (info.isNamed("PrefixCount") && info.isGet()) {
            return "" + prefixes.size();
        }
        else if (info.isNamed("PreviousSnapshot")) {
            if (info.isGet()) 
                return previousSnapshot.value();
            previousSnapshot.set(info.getValue());
        }
        else if (info.isNamed("SendMetadata")) {
            if (info.isGet()) 
                return sendMetadata?"True":"False";
            sendMetadata = info.getBooleanValue();
        }
        else if (info.isNamed("SendMetadataOnCopy")) {
            if (info.isGet()) 
                return sendMetadataOnCopy?"True":"False";
            sendMetadataOnCopy = info.getBooleanValue();
        }
        else if (info.isNamed("SendMetadataOnPutBlockList")) {
            if (info.isGet()) 
                return sendMetadataOnPutBlockList?"True":"False";
            sendMetadataOnPutBlockList = info.getBooleanValue();
        }
        else if (info.isNamed("SendMetadataOnSnapshot")) {
            if (info.isGet()) 
                return sendMetadataOnSnapshot?"True":"False";
            sendMetadataOnSnapshot = info.getBooleanValue();
        }
        else if (info.isNamed("SharedAccessSignature")) {
            if (info.isGet()) 
                return sharedAccessSignature.value();
            sharedAccessSignature.set(info.getValue());
        }
        else if (info.isNamed("SimpleUploadLimit")) {
            if (info.isGet()) 
                return "" + getSimpleUploadLimit();
            setSimpleUploadLimit(info.getLongValue());
        }
        else if (info.isNamed("StorePrefixList")) {
            if (info.isGet()) 
                return isStorePrefixList()?"True":"False";
            setStorePrefixList(info.getBooleanValue());
        }
        else if (info.isNamed("DateFormat")) {
            if (info.isGet()) 
                return dateFormat.value();
            dateFormat.set(info.getValue());
        }
        else {
            // The token handler gets the first chance at every name not listed above.
            if (propertyHandler != null && propertyHandler.handles(info)) {
                return propertyHandler.getOrSetProperty(info);
            }
            if (info.isNamed("LogLevel")) {
                if (info.isGet()) {
                    return super.getOrSetProperty(info);
                }
                // A LogLevel set is applied to both the token handler and the base client.
                propertyHandler.getOrSetProperty(info);
                return super.getOrSetProperty(info);
            }
            return super.getOrSetProperty(info);
        }
        // A successful set returns an empty string.
        return "";
    }


    /**
    * Adds a block to the collection of blocks committed by {@link BlobClient#putBlockList}.
    * Blocks uploaded by this client are added automatically while <i>AutoAddBlocks</i> is true.
    *
    * @param strBlockId The block Id.
    * @param lBlockType The block list type, one of the following:
    * <ul>
    * <li>(0) Specifies the committed list.</li>
    * <li>(1) Specifies the uncommitted list.</li>
    * <li>(2) Specifies the latest list.
    * </ul>
    */
    public void addBlock(String strBlockId, int lBlockType) {
        requireNotEmpty(strBlockId, "Id must be specified when calling this method.");
        if (lBlockType < 0 || lBlockType > 2) {
            throw new CryptoException(202, "BlockListType must be 0, 1, or 2.");
        }
        BlockEntry entry = new BlockEntry();
        entry.setId(strBlockId);
        entry.setType(lBlockType);
        blockListEntries.add(entry);

    }
    /**
    * This call copies an existing blob, or the blob at <i>CopySourceURL</i> when it is set,
    * to the specified destination blob. The copy is performed by the server.
    *
    * @param strSrcBlob Name of the blob to copy from.
    * @param strDestBlob Name of the blob to copy to.
    * @param strDestContainer Name of the container for the destination (may be empty for the same container).
    * @return The copy operation ID if the copy is still pending, otherwise an empty string.
    * @throws CryptoException If <i>CopySourceURL</i> is set and no destination container is known.
    */
    public String copyBlob(String strSrcBlob, String strDestBlob, String strDestContainer) {
        // Without CopySourceURL, the source is a blob in Container, so both Container and SrcBlob
        // are needed. With it, only a destination container is required.
        if (copySourceUrl.length() == 0) {
            checkContainerSet();
            requireArgument(strSrcBlob, "SrcBlob must be specified when calling this method.", true);
        }
        else {
            if (containerName.length() == 0 && lengthOf(strDestContainer) == 0) {
                throw new CryptoException(202, 
                        "The destination container must be specified using the Container property or DestContainer when CopySourceURL is set.");
            }
        }
        requireArgument(strDestBlob, "DestBlob must be specified when calling this method.", true);
        TextBuilder url = new TextBuilder();
        if (copySourceUrl.length() > 0) {
            addHeader("x-ms-copy-source", copySourceUrl.value());
        }
        else {
            // the copy source URL is always built with https
            boolean savedUseHttps = useHttps;
            useHttps = true;
            try {
                // buildUrl also appends the SAS token, so the copy source URL carries it.
                buildUrl(containerName.value(), strSrcBlob, url);
            }
            finally {
                // useHttps is restored even when buildUrl throws because no account is set.
                useHttps = savedUseHttps;
            }
            if (snapshot.length() > 0) {
                // The snapshot is joined with '?' or '&', depending on whether a SAS token already
                // started the query string.
                url.append(url.indexOf('?') < 0?"?snapshot=":"&snapshot=");
                url.appendEncoded(snapshot.value());
            }
            addHeader("x-ms-copy-source", url.value());
        }
        // A DestContainer argument takes precedence over the Container property.
        workBuffer.set(lengthOf(strDestContainer) > 0?strDestContainer:containerName.value());
        workBuffer.normalize();
        // buildUrl overwrites url, so the source URL is already stored in the header and the same
        // builder is reused.
        buildUrl(workBuffer.value(), strDestBlob, url);
        addHeaderIfSet("x-ms-lease-id", leaseId.value());
        if (sendMetadataOnCopy) {
            addMetadataHeaders(metadata);
        }
        // Without Overwrite, If-None-Match: * makes the request conditional on the destination not
        // existing. IfMatch is sent only when overwriting.
        if (!overwrite) {
            addHeader("If-None-Match", "*");
        }
        else {
            addHeaderIfSet("If-Match", ifMatch.value());
        }
        executeRequest(url.value(), 5, "");
        parseCopyHeaders();
        // The copy ID is returned only while the copy is still pending.
        return copyStatus.isEqual("pending")?this.copyId.value():"";
    }
    /**
    * This method creates or updates a blob.  You may create a block,
    * page, or append blob.
    *
    * @param strBlob The name of the blob to create.
    * @param lBlobType The type of blob to create, can be one of the following:
    * <ul>
    * <li>(0) Specifies a block blob.
    * <li>(1) Specifies a page blob.
    * <li>(2) Specifies an append blob.
    * </ul>
    * @param llPageBlobSize Specifies the size for the page blob.
    * The page blob size must be a multiple of 512. This is only used when
    * a page blob is created.
    */
    public void createBlob(String strBlob, int lBlobType, long llPageBlobSize) {
        checkContainerSet();
        requireArgument(strBlob, "Blob must be specified when calling this method.", true);
        if (lBlobType < 0 || lBlobType > 2) {
            throw new CryptoException(202, "BlobType must be 0, 1, or 2.");
        }
        // A page blob size of 0 is allowed. For example, 1024 passes, while 1000 is rejected
        // because 1000 % 512 = 104.
        if (lBlobType == 1) {
            if (llPageBlobSize < 0 || llPageBlobSize % 512 != 0) {
                throw new CryptoException(202, 
                    "When creating a page blob, PageBlobSize must be greater than or equal to 0, and a multiple of 512.");
            }
        }
        long llUploadSize = 0;
        if (lBlobType == 0) {
            prepareUploadData();
            llUploadSize = getUploadSize(uploadSource);
            // A limit of -1 sends all data in one request, so the data is capped at 5 GB, which is
            // 5368709120 bytes.
            if (simpleUploadLimit == -1 && llUploadSize > 5L * 1024 * 1024 * 1024) {
                TextBuilder message = new TextBuilder();
                message.set("When performing a direct upload,  upload data size cannot be greater than ");
                message.append(5L);
                message.append(" GB.");
                throw new CryptoException(202, message.value());
            }
            // resume a block upload that already started
            if (uploadPosition > 0) {
                // A resumed upload skips the creation request and its headers and continues with
                // the remaining blocks.
                uploadBlockBlob(strBlob, llUploadSize);
                return;
            }
        }
        TextBuilder url = new TextBuilder();
        buildUrl(containerName.value(), strBlob, url);
        appendBlobType(lBlobType, workBuffer);
        addHeader("x-ms-blob-type", workBuffer.value());
        addHeaderIfSet("x-ms-lease-id", leaseId.value());
        if (lBlobType == 1) {
            addLongHeader("x-ms-blob-content-length", llPageBlobSize);
        }
        if (sendMetadata) {
            addMetadataHeaders(metadata);
        }
        if (!overwrite) {
            addHeader("If-None-Match", "*");
        }
        else {
            addHeaderIfSet("If-Match", ifMatch.value());
        }
        if (lBlobType == 0) {
            // The -1 check is needed because any size is greater than -1. With the default limit
            // of 268435456 bytes (256 MB), a 300 MB upload goes in blocks.
            if (llUploadSize > simpleUploadLimit && simpleUploadLimit != -1) {
                // A first request without a body creates the blob with its headers. The data then
                // follows as blocks and a block list commit.
                executeRequest(url.value(), 5, "");
                uploadBlockBlob(strBlob, llUploadSize);
            }
            else {
                uploadBlob(url.value(), true);
            }
        }
        else {
            executeRequest(url.value(), 5, "");
        }
    }
    /**
    * This method creates the container named by the <i>Container</i> property.
    * Metadata is sent with the request when <i>SendMetadata</i> is true.
    */
    public void createContainer() {
        checkContainerSet();
        TextBuilder url = new TextBuilder();
        buildUrl(containerName.value(), "", url);
        addQueryParam("restype", "container");
        if (sendMetadata) {
            addMetadataHeaders(metadata);
        }
        executeRequest(url.value(), 5, "");
    }
    /**
    * This method deletes the specified blob, or the snapshot named by the <i>Snapshot</i> property.
    *
    * @param strBlob The name of the blob to delete.
    * @param lDeleteAction The action taken on the blob's snapshots; ignored when a snapshot is set:
    * <ul>
    * <li>(0) Does not specify snapshot deletion.</li>
    * <li>(1) Deletes only the snapshots.</li>
    * <li>(2) Deletes the blob and its snapshots.</li>
    * </ul>
    */
    public void deleteBlob(String strBlob, int lDeleteAction) {
        checkContainerSet();
        requireArgument(strBlob, "Blob must be specified when calling this method.", true);
        // DeleteAction is validated only without a snapshot, because a snapshot delete ignores it.
        if (snapshot.length() == 0) {
            if (lDeleteAction < 0 || lDeleteAction > 2) {
                throw new CryptoException(202, "DeleteAction must be 0, 1, or 2.");
            }
        }
        TextBuilder url = new TextBuilder();
        buildUrl(containerName.value(), strBlob, url);
        addHeaderIfSet("x-ms-lease-id", leaseId.value());
        addHeaderIfSet("If-Match", ifMatch.value());
        if (snapshot.length() > 0) {
            addQueryParam("snapshot", snapshot.value());
        }
        else if (lDeleteAction >= 1) {
            // Action 1 sends "only" and action 2 sends "include". Action 0 sends no header.
            addHeader("x-ms-delete-snapshots", lDeleteAction == 1?"only":"include");
        }
        executeRequest(url.value(), 6, "");
    }
    /**
    * This method deletes the container named by the <i>Container</i> property.
    */
    public void deleteContainer() {
        checkContainerSet();
        TextBuilder url = new TextBuilder();
        buildUrl(containerName.value(), "", url);
        addQueryParam("restype", "container");
        addHeaderIfSet("x-ms-lease-id", leaseId.value());
        addHeaderIfSet("If-Match", ifMatch.value());
        executeRequest(url.value(), 6, "");
    }
    /**
    * This method downloads the blob, or the snapshot named by the <i>Snapshot</i> property.
    *
    * @param strBlob The name of the blob to download.
    */
    public void downloadBlob(String strBlob) {
        checkContainerSet();
        requireArgument(strBlob, "Blob must be specified when calling this method.", true);
        TextBuilder url = new TextBuilder();
        TextBuilder range = new TextBuilder();
        buildUrl(containerName.value(), strBlob, url);
        addQueryParamIfSet("snapshot", snapshot.value());
        addHeaderIfSet("x-ms-lease-id", leaseId.value());
        addHeaderIfSet("If-Match", ifMatch.value());
        buildRange(range);
        addHeaderIfSet("x-ms-range", range.value());
        try {
            setStreamResponse(true);
            setWriteResponse(true);
            executeDownloadRequest(url.value(), 1, "", false);
        }
        finally {
            // The download is finished even when the request fails. The result is stored only
            // after a successful request.
            endDownload();
        }
        storeDownload(uploadSource, true);
    }
    /**
    * This method retrieves the properties and metadata of a blob and stores them in
    * {@link BlobClient#getBlobs Blobs}.
    *
    * @param strBlob The name of the blob to get information for.
    */
    public void getBlobInfo(String strBlob) {
        checkContainerSet();
        requireArgument(strBlob, "Blob must be specified when calling this method.", true);
        addHeaderIfSet("If-Match", ifMatch.value());
        // The lease ID is sent only when reading the base blob, not a snapshot.
        if (snapshot.length() == 0) {
            addHeaderIfSet("x-ms-lease-id", leaseId.value());
        }
        BlobProperties blob = new BlobProperties();
        fetchBlobInfo(strBlob, snapshot.value(), blob);
        parseCopyHeaders();
        // The committed block count from the response is stored for AppendedBlockCount.
        appendedBlockCount = parseLong(getResponseHeader("x-ms-blob-committed-block-count"));
        // Blobs is replaced by this single entry.
        blobs.clear();
        blobs.add(blob);
        // Metadata is replaced by the response's metadata. A later call with SendMetadata sends
        // these values unless they are changed.
        metadata.clear();
        collectMetadata(metadata);
        onBlobInfo(blob.getName(), blob.getContainer(), blob.getBlobType(), blob.getSnapshot(), blob.getContentLength(), blob.getContentType(), blob.getCreationTime(), blob.getLastModified(), blob.getETag(), blob.isDeleted(), blob.isLeaseLocked(), blob.getLeaseState());
        MetadataEntry entry = null;
        for (int ii = 0; ii < metadata.size(); ++ii) {
            entry = (MetadataEntry) metadata.get(ii);
            onMetadataInfo(containerName.value(), blob.getName(), blob.getSnapshot(), entry.getName(), entry.getValue());
        }

    }
    /**
    * This method returns a list of the blobs under the specified container.
    * 
    * Set <i>MaxResults</i> to return a specified number of blobs per call. If more results are
    * available, the {@link BlobClient#getMarker Marker} property holds the continuation token;
    * call this method again to retrieve the next set of results. The <i>Marker</i> property is
    * cleared once all blobs have been returned.
    * 
    * Unless data is buffered, the previous list of blobs is cleared before populating the updated list.
    * The <i>Prefix</i> property filters the results, and the <i>Delimiter</i> property can be used
    * to form a hierarchical blob listing.
    *
    */
    public void listBlobs() {
        checkContainerSet();
        TextBuilder url = new TextBuilder();
        buildUrl(containerName.value(), "", url);
        addQueryParam("restype", "container");
        addQueryParam("comp", "list");
        addQueryParamIfSet("marker", marker.value());
        addQueryParamIfSet("prefix", prefix.value());
        addQueryParamIfSet("delimiter", delimiter.value());
        addIntQueryParamIf(maxResults > 0, "maxresults", maxResults);
        StringList include = new StringList();
        if (includeSoftDeleted) include.add("deleted");
        if (listWithMetadata) include.add("metadata");
        if (includeSnapshots) include.add("snapshots");
        if (includeUncommittedBlobs) include.add("uncommittedblobs");
        // For example, IncludeSoftDeleted with ListWithMetadata gives include=deleted,metadata.
        // With no flags, the list is empty and the parameter is omitted.
        join(include, ",", workBuffer);
        addQueryParamIfSet("include", workBuffer.value());
        executeRequest(url.value(), 1, "");
        // This runs before Marker is updated below, so it checks the marker of the request just
        // sent. With BufferData, a continuation page is appended, while a first page always starts
        // a new list.
        if (bufferData == false || marker.length() == 0) blobs.clear();
        // Prefixes are kept across pages only when StorePrefixList is true and this call continued
        // from a marker.
        if (storePrefixList == false || marker.length() == 0) prefixes.clear();
        parseBlobList();
        // A missing NextMarker clears Marker, which signals that the listing is complete.
        if (tryGetXmlValue("/EnumerationResults/NextMarker", marker) == false) marker.clear();
    }
    /**
    * This method returns a list of account containers.
    *
    */
    public void listContainers() {
        TextBuilder url = new TextBuilder();
        buildUrl("", "", url);
        addQueryParam("comp", "list");
        addQueryParamIfSet("marker", containersMarker.value());
        addQueryParamIfSet("prefix", prefix.value());
        addIntQueryParamIf(maxResults > 0, "maxresults", maxResults);
        addQueryParamIf(listWithMetadata, "include", "metadata");
        executeRequest(url.value(), 1, "");
        // The same buffering rule as listBlobs applies, keyed on ContainersMarker.
        if (bufferData == false || containersMarker.length() == 0) containers.clear();
        parseContainerList();
        if (tryGetXmlValue("/EnumerationResults/NextMarker", containersMarker) == false) containersMarker.clear();
    }
    /**
    * This method commits a block blob by specifying the set of block IDs. 
    * 
    * Do not call this method to update a page or append blob.
    *
    * @param strBlockBlob The blob that this operation applies to.
    * @param strBlockList The raw list of blocks as a string, separated by the <i>BlockListStringSeparator</i>;
    * each item begins with "C:", "U:", or "L:" followed by the block Id. When empty, the blocks
    * already added are used.
    */
    public void putBlockList(String strBlockBlob, String strBlockList) {
        checkContainerSet();
        requireArgument(strBlockBlob, "BlockBlob must be specified when calling this method.", true);
        try {
            // When called from uploadBlockBlob, the transfer state is already kept and is not
            // reset here. The finally block clears the flag in both cases.
            if (keepTransferState == false) {
                keepTransferState = true;
                resetTransfer();
            }
            TextBuilder savedRawHeaders = new TextBuilder();
            BlobProperties existing = new BlobProperties();
            Vector existingMetadata = new Vector();
            // This If-Match header applies to the following read of the existing blob.
            addHeaderIfSet("If-Match", ifMatch.value());
            // the existing blob is read without the user's raw headers
            savedRawHeaders.append(rawHeaders);
            rawHeaders.clear();
            try {
                // A failed read, for example when the blob does not exist yet, is ignored. In that
                // case existing stays empty: no name, no ETag and no properties to copy.
                fetchBlobInfo(strBlockBlob, "", existing);
                collectMetadata(existingMetadata);
            }
            catch (Exception e) {
            }
            rawHeaders.append(savedRawHeaders);
            // Only a blob that was found and is not a block blob (type 0) is rejected.
            if (lengthOf(existing.getName()) > 0 && existing.getBlobType() != 0) {
                throw new CryptoException(604, "The specified blob is not a block blob.");
            }
            // A non-empty strBlockList replaces the blocks added so far. An empty one commits the
            // blocks already in blockListEntries.
            parseBlockList(strBlockList);
            TextBuilder url = new TextBuilder();
            buildUrl(containerName.value(), strBlockBlob, url);
            addQueryParam("comp", "blocklist");
            // The ETag of the blob just read takes precedence over IfMatch. The commit is then
            // conditional on the blob being unchanged since that read.
            addHeaderIfSet("If-Match", (lengthOf(existing.getETag()) > 0?existing.getETag():ifMatch.value()));
            // Without SendMetadataOnPutBlockList, the metadata read from the existing blob is sent
            // again with the commit.
            addMetadataHeaders(sendMetadataOnPutBlockList?metadata:existingMetadata);
            if (existing.isLeaseLocked()) {
                addHeaderIfSet("x-ms-lease-id", leaseId.value());
            }
            // If any raw header starts with x-ms-blob-, none of the existing blob's properties are
            // copied. This avoids sending the same header twice.
            if (rawHeaders.contains("x-ms-blob-") == false) {
                addHeaderIfSet("x-ms-blob-cache-control", existing.getCacheControl());
                addHeaderIfSet("x-ms-blob-content-disposition", existing.getContentDisposition());
                addHeaderIfSet("x-ms-blob-content-encoding", existing.getContentEncoding());
                addHeaderIfSet("x-ms-blob-content-language", existing.getContentLanguage());
                addHeaderIfSet("x-ms-blob-content-md5", existing.getContentMD5());
                addHeaderIfSet("x-ms-blob-content-type", existing.getContentType());
            }
            startXmlBody();
            xmlWriter.startElement("BlockList", "");
            TextBuilder elementName = new TextBuilder();
            BlockEntry entry = null;
            for (int ii = 0; ii < blockListEntries.size(); ++ii) {
                entry = (BlockEntry) blockListEntries.get(ii);
                // The capitalized element names Committed, Uncommitted and Latest are written into
                // the request body.
                appendBlockListType(entry.getType(), false, elementName);
                // When block IDs are encoded, the same encoding is used as in putBlock, so the
                // committed IDs match the uploaded blockid values.
                if (encodeBlockIds) {
                    entry.writeEncodedId(workBuffer);
                    writeElement(elementName.value(), workBuffer.value());
                }
                else {
                    writeElement(elementName.value(), entry.getId());
                }
            }
            xmlWriter.endElement();
            xmlWriter.endDocument();
            executeRequest(url.value(), 5, xmlWriter.getXml());
        }
        finally {
            keepTransferState = false;
            clearFields();
        }

    }
    /**
     * A name without the prefix gets it added. For example, "color" becomes "x-ms-meta-color",
     * while a name that already has the prefix is sent unchanged.
     */
    private void addMetadataHeaders(Vector entries) {
        MetadataEntry entry = null;
        TextBuilder headerName = new TextBuilder();
        for (int ii = 0; ii < entries.size(); ++ii) {
            entry = (MetadataEntry) entries.get(ii);
            headerName.set(entry.getName());
            if (headerName.startsWith("x-ms-meta-") == false) {
                headerName.set("x-ms-meta-");
                headerName.append(entry.getName());
            }
            addHeader(headerName.value(), entry.getValue());
        }

    }
    private void buildUrl(String strContainer, String strBlobName, TextBuilder url) {
        if (accountName.length() == 0) {
            throw new CryptoException(603, "Account must be set.");
        }
        url.set(useHttps?"https://":"http://");
        url.append(accountName.value());
        url.append(".blob");
        url.append(endpointSuffix.value());
        url.append('/');
        // A blob name is ignored when no container is given. An empty container gives the
        // account-level URL used by listContainers.
        if (lengthOf(strContainer) > 0) {
            url.append(strContainer);
            if (lengthOf(strBlobName) > 0) {
                url.append('/');
                SharedKeySigner.appendEncodedPath(strBlobName, url);
            }
        }
        // The SAS token is appended to every URL built here, including copy source URLs.
        appendSasToken(url);
    }
    private void parseBlockList(String strData) {
        // An empty string keeps the blocks already added.
        if (lengthOf(strData) == 0) return;
        StringList items = new StringList();
        splitList(strData, blockListSeparator.value(), items, false, false, true);
        if (items.size() == 0) {
            throw new CryptoException(202, "Malformed block list string.");
        }
        // Added blocks are dropped only after the string splits into items. An item that fails
        // later leaves the items before it in the list.
        blockListEntries.clear();
        String strItem = "";
        int lType = 0;
        for (int ii = 0; ii < items.size(); ++ii) {
            strItem = items.get(ii);
            // For example, "C:a,U:b" with the default separator adds committed block a and
            // uncommitted block b. A bare "C:" is rejected.
            if (compareStart("C:", strItem, 2) == 0) {
                lType = 0;
            }
            else if (compareStart("U:", strItem, 2) == 0) {
                lType = 1;
            }
            else if (compareStart("L:", strItem, 2) == 0) {
                lType = 2;
            }
            else {
                throw new CryptoException(202, "Malformed block list string; each item must begin with \"C:\", \"U:\", or \"L:\".");
            }
            if (lengthOf(strItem) <= 2) {
                throw new CryptoException(202, "Malformed block string; each item must include a block Id.");
            }
            addBlock(strItem.substring(2), lType);
        }

    }
    /**
     * Converts a date from the given source format to the target format; the date is returned
     * unchanged when no target format is set.
     */
    private String convertDate(String strDate, String strSourceFormat, TextBuilder targetFormat) {
        // Empty dates are returned unchanged, as is any date when no target format is set.
        if (targetFormat.length() == 0 || strDate.length() == 0) {
            return strDate;
        }
        return new DateConverter(strDate, strSourceFormat).format(targetFormat.value());
    }
    protected void fetchBlobInfo(String strBlob, String strSnapshot, BlobProperties blob) {
        TextBuilder url = new TextBuilder();
        buildUrl(containerName.value(), strBlob, url);
        addQueryParamIfSet("snapshot", strSnapshot);
        executeRequest(url.value(), 3, "");
        readBlobProperties(strBlob, strSnapshot, blob);
    }
    /**
     * Unrecognized or empty types map to 0, the block blob.
     */
    private int parseBlobType(String strBlobType) {
        if (compareIgnoreCase(strBlobType, "AppendBlob") == 0) {
            return 2;
        }
        if (compareIgnoreCase(strBlobType, "PageBlob") == 0) {
            return 1;
        }
        return 0;
    }
    private void appendBlobType(int lBlobType, TextBuilder strBlobType) {
        switch (lBlobType) {
            case 1:
                strBlobType.set("PageBlob");
                break;
            case 2:
                strBlobType.set("AppendBlob");
                break;
            default:
                strBlobType.set("BlockBlob");
                break;
        }

    }
    private void appendBlockListType(int lBlockListType, boolean bLower, TextBuilder strType) {
        switch (lBlockListType) {
            case 1:
                strType.set(bLower?"uncommitted":"Uncommitted");
                break;
            case 2:
                // The lowercase form of the latest list is "all", not "latest".
                strType.set(bLower?"all":"Latest");
                break;
            default:
                strType.set(bLower?"committed":"Committed");
                break;
        }

    }
    /**
     * Unrecognized or empty states map to 0.
     */
    private int parseLeaseState(String strState) {
        if (compareIgnoreCase(strState, "broken") == 0) {
            return 4;
        }
        if (compareIgnoreCase(strState, "breaking") == 0) {
            return 3;
        }
        if (compareIgnoreCase(strState, "expired") == 0) {
            return 2;
        }
        if (compareIgnoreCase(strState, "leased") == 0) {
            return 1;
        }
        return 0;
    }
    private int parsePublicAccess(String strPublicAccess) {
        if (compareIgnoreCase(strPublicAccess, "container") == 0) {
            return 2;
        }
        if (compareIgnoreCase(strPublicAccess, "blob") == 0) {
            return 1;
        }
        return 0;
    }
    /**
     * The container comes from the Container property, and the name and snapshot come from the
     * arguments, not from the response.
     */
    private void readBlobProperties(String strBlob, String strSnapshot, BlobProperties blob) {
        blob.clear();
        blob.setAccessTier(getResponseHeader("x-ms-access-tier"));
        blob.setAccessTierChanged(getResponseHeader("x-ms-access-tier-change-time"));
        blob.setAccessTierInferred(compareStrings("true", getResponseHeader("x-ms-access-tier-inferred")) == 0);
        blob.setArchiveStatus(getResponseHeader("x-ms-archive-status"));
        blob.setCacheControl(getResponseHeader("Cache-Control"));
        blob.setContainer(containerName.value());
        blob.setContentDisposition(getResponseHeader("Content-Disposition"));
        blob.setContentEncoding(getResponseHeader("Content-Encoding"));
        blob.setContentLanguage(getResponseHeader("Content-Language"));
        blob.setContentLength(parseLong(getResponseHeader("Content-Length")));
        blob.setContentMD5(getResponseHeader("Content-MD5"));
        blob.setContentType(getResponseHeader("Content-Type"));
        blob.setCreationTime(getResponseHeader("x-ms-creation-time"));
        blob.setETag(getResponseHeader("ETag"));
        blob.setLeaseLocked(compareStrings("locked", getResponseHeader("x-ms-lease-status")) == 0);
        blob.setLeaseInfinite(compareStrings("infinite", getResponseHeader("x-ms-lease-duration")) == 0);
        blob.setLeaseState(parseLeaseState(getResponseHeader("x-ms-lease-state")));
        // Last-Modified is converted only when DateFormat is set. Otherwise the header text is
        // kept.
        blob.setLastModified(convertDate(getResponseHeader("Last-Modified"), "ddd, dd MMM yyyy HH':'mm':'ss 'GMT'", dateFormat));
        blob.setName(strBlob);
        blob.setSnapshot(strSnapshot);
        blob.setBlobType(parseBlobType(getResponseHeader("x-ms-blob-type")));
        // A sequence number is read only for page blobs (type 1).
        if (blob.getBlobType() == 1) {
            blob.setSequenceNumber(parseLong(getResponseHeader("x-ms-blob-sequence-number")));
        }
    }
    private void parseBlobList() {
        TextBuilder container = new TextBuilder();
        // The container name is taken from the response attribute, falling back to the Container
        // property.
        if (tryGetAttribute("/EnumerationResults", "ContainerName", container) == false) container.append(containerName);
        selectXPath("/EnumerationResults/Blobs");
        int lCount = getChildCount();
        BlobProperties blob = null;
        TextBuilder path = new TextBuilder();
        // Child positions are 1-based.
        for (int ii = 1; ii <= lCount; ++ii) {
            selectChild("/EnumerationResults/Blobs", ii);
            if (compareIgnoreCase("Blob", getElementName()) == 0) {
                path.set(getCurrentXPath());
                blob = new BlobProperties();
                blob.setContainer(container.value());
                if (selectRelative(path.value(), "/Properties/AccessTier")) {
                    blob.setAccessTier(getText());
                }
                if (selectRelative(path.value(), "/Properties/AccessTierChangeTime")) {
                    blob.setAccessTierChanged(getText());
                }
                if (selectRelative(path.value(), "/Properties/AccessTierInferred")) {
                    blob.setAccessTierInferred(getBoolean());
                }
                if (selectRelative(path.value(), "/Properties/ArchiveStatus")) {
                    blob.setArchiveStatus(getText());
                }
                if (selectRelative(path.value(), "/Properties/Cache-Control")) {
                    blob.setCacheControl(getText());
                }
                if (selectRelative(path.value(), "/Properties/Content-Disposition")) {
                    blob.setContentDisposition(getText());
                }
                if (selectRelative(path.value(), "/Properties/Content-Encoding")) {
                    blob.setContentEncoding(getText());
                }
                if (selectRelative(path.value(), "/Properties/Content-Language")) {
                    blob.setContentLanguage(getText());
                }
                if (selectRelative(path.value(), "/Properties/Content-Length")) {
                    blob.setContentLength(getLong());
                }
                if (selectRelative(path.value(), "/Properties/Content-MD5")) {
                    blob.setContentMD5(getText());
                }
                if (selectRelative(path.value(), "/Properties/Content-Type")) {
                    blob.setContentType(getText());
                }
                if (selectRelative(path.value(), "/Properties/Creation-Time")) {
                    blob.setCreationTime(getText());
                }
                if (selectRelative(path.value(), "/Properties/Etag")) {
                    blob.setETag(getText());
                }
                if (selectRelative(path.value(), "/Properties/LeaseStatus")) {
                    blob.setLeaseLocked(compareIgnoreCase("locked", getText()) == 0);
                }
                if (selectRelative(path.value(), "/Properties/LeaseDuration")) {
                    blob.setLeaseInfinite(compareIgnoreCase("infinite", getText()) == 0);
                }
                if (selectRelative(path.value(), "/Properties/LeaseState")) {
                    blob.setLeaseState(parseLeaseState(getText()));
                }
                if (selectRelative(path.value(), "/Properties/RemainingRetentionDays")) {
                    blob.setRetentionDaysLeft(getInt());
                }
                if (selectRelative(path.value(), "/Properties/Last-Modified")) {
                    blob.setLastModified(convertDate(getText(), "ddd, dd MMM yyyy HH':'mm':'ss 'GMT'", dateFormat));
                }
                if (selectRelative(path.value(), "/Name")) {
                    blob.setName(getText());
                }
                if (selectRelative(path.value(), "/Properties/x-ms-blob-sequence-number")) {
                    blob.setSequenceNumber(getLong());
                }
                if (selectRelative(path.value(), "/Snapshot")) {
                    blob.setSnapshot(getText());
                }
                if (selectRelative(path.value(), "/Deleted")) {
                    blob.setDeleted(getBoolean());
                }
                if (selectRelative(path.value(), "/Properties/DeletedTime")) {
                    blob.setDeletedTime(getText());
                }
                if (selectRelative(path.value(), "/Properties/BlobType")) {
                    blob.setBlobType(parseBlobType(getText()));
                }
                blobs.add(blob);
                // The blob event is raised before the metadata events of that blob.
                onBlobInfo(blob.getName(), blob.getContainer(), blob.getBlobType(), blob.getSnapshot(), blob.getContentLength(), blob.getContentType(), blob.getCreationTime(), blob.getLastModified(), blob.getETag(), blob.isDeleted(), blob.isLeaseLocked(), blob.getLeaseState());
                if (listWithMetadata && selectRelative(path.value(), "/Metadata")) {
                    if (getChildCount() > 0) {
                        // path now points at the metadata node. It is set again for the next blob
                        // at the top of the loop.
                        path.set(getCurrentXPath());
                        int lCount2 = getChildCount();
                        for (int ii2 = 1; ii2 <= lCount2; ++ii2) {
                            selectChild(path.value(), ii2);
                            // Entries named x-ms-invalid-name are skipped.
                            if (compareIgnoreCase("x-ms-invalid-name", getElementName()) != 0) {
                                onMetadataInfo(blob.getContainer(), blob.getName(), blob.getSnapshot(), getElementName(), getText());
                            }
                        }
                    }
                }
            }
            else if (compareIgnoreCase("BlobPrefix", getElementName()) == 0) {
                selectChildPath("/EnumerationResults/Blobs", ii, "/Name");
                // A prefix is stored only with StorePrefixList, but the prefix event is always
                // raised.
                if (storePrefixList) {
                    prefixes.add(getText());
                }
                onPrefix(getText());
            }
        }

    }
    private void parseContainerList() {
        selectXPath("/EnumerationResults/Containers");
        int lCount = getChildCount();
        ContainerInfo container = null;
        TextBuilder path = new TextBuilder();
        for (int ii = 1; ii <= lCount; ++ii) {
            selectChild("/EnumerationResults/Containers", ii);
            path.set(getCurrentXPath());
            container = new ContainerInfo();
            if (selectRelative(path.value(), "/Properties/Etag")) {
                container.setETag(getText());
            }
            if (selectRelative(path.value(), "/Properties/HasImmutabilityPolicy")) {
                container.setHasImmutabilityPolicy(getBoolean());
            }
            if (selectRelative(path.value(), "/Properties/HasLegalHold")) {
                container.setHasLegalHold(getBoolean());
            }
            if (selectRelative(path.value(), "/Properties/LeaseStatus")) {
                container.setLeaseLocked(compareIgnoreCase("locked", getText()) == 0);
            }
            if (selectRelative(path.value(), "/Properties/LeaseDuration")) {
                container.setLeaseInfinite(compareIgnoreCase("infinite", getText()) == 0);
            }
            if (selectRelative(path.value(), "/Properties/LeaseState")) {
                container.setLeaseState(parseLeaseState(getText()));
            }
            if (selectRelative(path.value(), "/Properties/Last-Modified")) {
                container.setLastModified(convertDate(getText(), "ddd, dd MMM yyyy HH':'mm':'ss 'GMT'", dateFormat));
            }
            if (selectRelative(path.value(), "/Name")) {
                container.setName(getText());
            }
            if (selectRelative(path.value(), "/Properties/PublicAccess")) {
                container.setPublicAccess(parsePublicAccess(getText()));
            }
            containers.add(container);
            onContainerInfo(container.getName(), container.getLastModified(), container.getETag(), container.isLeaseLocked(), container.getLeaseState());
            if (listWithMetadata && selectRelative(path.value(), "/Metadata")) {
                if (getChildCount() > 0) {
                    path.set(getCurrentXPath());
                    int lCount2 = getChildCount();
                    for (int ii2 = 1; ii2 <= lCount2; ++ii2) {
                        selectChild(path.value(), ii2);
                        if (compareIgnoreCase("x-ms-invalid-name", getElementName()) != 0) {
                            onMetadataInfo(container.getName(), "", "", getElementName(), getText());
                        }
                    }
                }
            }
        }

    }
    private void parseCopyHeaders() {
        copyId.set(getResponseHeader("x-ms-copy-id"));
        copyProgress.set(getResponseHeader("x-ms-copy-progress"));
        copyStatus.set(getResponseHeader("x-ms-copy-status"));
        copyStatusDescription.set(getResponseHeader("x-ms-copy-status-description"));
    }
    private void collectMetadata(Vector entries) {
        TextBuilder name = new TextBuilder();
        Vector headers = getResponseHeaders();
        RawHeader header = null;
        MetadataEntry entry = null;
        for (int ii = 0; ii < headers.size(); ++ii) {
            header = (RawHeader) headers.get(ii);
            name.set(header.getName());
            if (name.startsWith("x-ms-meta-")) {
                // strip the "x-ms-meta-" prefix
                name.deleteFirst(10);
                entry = new MetadataEntry();
                entry.setName(name.value());
                entry.setValue(header.getValue());
                entries.add(entry);
            }
        }

    }
    private void putBlock(String strBlob, String strBlockId, TextBuilder encodedBlockId, ByteStream chunk) {
        TextBuilder url = new TextBuilder();
        buildUrl(containerName.value(), strBlob, url);
        addQueryParam("comp", "block");
        // The encoded ID is written into the caller's buffer, which is workBuffer when called from
        // uploadStream.
        encodedBlockId.clear();
        if (encodeBlockIds) {
            encodedBlockId.setEncoded(strBlockId, lengthOf(strBlockId));
        }
        else {
            encodedBlockId.set(strBlockId);
        }
        addQueryParam("blockid", encodedBlockId.value());
        addHeaderIfSet("x-ms-lease-id", leaseId.value());
        // With no chunk, the whole upload data is sent as a single block.
        if (chunk != null) {
            sendRequest(url.value(), 5, chunk.getBuffer(), chunk.getLength(), false);
        }
        else {
            uploadBlob(url.value(), false);
        }
        // The raw ID is stored as an uncommitted block (type 1). It is encoded again when the
        // block list is written.
        if (autoAddBlocks) {
            addBlock(strBlockId, 1);
        }

    }
    private void uploadBlob(String strUrl, boolean bCheckDupe) {
        prepareUploadData();
        TextBuilder tempFile = new TextBuilder();
        boolean tempFileWritten = false;
        long lContentLength = getUploadSize(uploadSource);
        // A temp file is written only for a simple upload that has data or an input stream. The
        // content length is then taken from that file.
        if (bCheckDupe && (lContentLength > 0 || inputStream != null) && useTempFile()) {
            createTempFileName(tempFile);
            writeTempFile(tempFile.value(), true, uploadSource, inputStream);
            tempFileWritten = true;
            lContentLength = getFileSize(tempFile.value());
        }
        // Whether to send from memory is decided after the temp file step, so it accounts for the
        // file just written.
        boolean fromMemory = sendFromMemory(tempFile.value());
        try {
            setUploadLength(lContentLength);
            if (fromMemory) {
                sendRequest(strUrl, 5, uploadSource.getBuffer(), uploadSource.getLength(), false);
            }
            else {
                // The body is not an in-memory payload here, so the signer gets the length
                // explicitly. sendRequest only sets it from a positive payload length.
                signer.setContentLength(lContentLength);
                executeRequest(strUrl, 5, "");
            }
        }
        finally {
            // Upload data is closed and the temp file deleted even when the request fails.
            closeUploadData();
            if (tempFileWritten) {
                deleteTempFile(tempFile.value());
            }
        }
    }
    private void uploadBlockBlob(String strBlob, long llUploadSize) {
        TextBuilder tempFile = new TextBuilder();
        boolean tempFileWritten = false;
        boolean bSendMetadataOnPutBlockList = sendMetadataOnPutBlockList;
        try {
            // Keeping the transfer state stops sendRequest from resetting the transfer between
            // block requests.
            keepTransferState = true;
            resetTransfer();
            // If uploadPosition already reaches llUploadSize, all blocks were sent earlier and
            // only the commit is repeated.
            if (uploadPosition < llUploadSize) {
                // The block list is cleared only on a fresh start. A resumed upload keeps the
                // blocks it already sent so they are committed too.
                if (uploadPosition == 0) {
                    blockListEntries.clear();
                }
                if ((llUploadSize > 0 || inputStream != null) && useTempFile()) {
                    createTempFileName(tempFile);
                    writeTempFile(tempFile.value(), true, uploadSource, inputStream);
                    tempFileWritten = true;
                    llUploadSize = getFileSize(tempFile.value());
                }
                currentUploadBlob.set(strBlob);
                uploadInBlocks(llUploadSize, uploadSource, tempFile.value());
            }
            // For the commit, the client's metadata is sent only when SendMetadata is true. The
            // caller's SendMetadataOnPutBlockList is restored in finally.
            sendMetadataOnPutBlockList = sendMetadata;
            putBlockList(strBlob, "");
            // uploadPosition goes back to 0 only after a successful commit. A failure leaves it
            // set, so the next createBlob call resumes.
            uploadPosition = 0;
        }
        finally {
            sendMetadataOnPutBlockList = bSendMetadataOnPutBlockList;
            keepTransferState = false;
            currentUploadBlob.clear();
            if (tempFileWritten) {
                deleteTempFile(tempFile.value());
            }
            clearFields();
        }

    }
    private void checkContainerSet() {
        if (containerName.length() == 0) {
            throw new CryptoException(604, "The Container property must be set before calling this method.");
        }
    }
    @Override
    protected void uploadStream(ByteStream chunk, long lLength) {
        // AutoAddBlocks is forced on so that every uploaded chunk joins the block list.
        // uploadBlockBlob commits that list through putBlockList(strBlob, ""). The caller's
        // setting is restored in finally.
        boolean savedAutoAddBlocks = autoAddBlocks;
        autoAddBlocks = true;
        try {
            TextBuilder strBlockId = new TextBuilder();
            generateBlockId(strBlockId);
            if (!encodeBlockIds) {
                // sent as it is, to the block and to the block list: it must be Base64 already
                strBlockId.setEncoded(strBlockId.value(), strBlockId.length());
            }
            putBlock(currentUploadBlob.value(), strBlockId.value(), workBuffer, chunk);
            // uploadPosition advances by the chunk length. createBlob resumes through
            // uploadBlockBlob whenever it is above 0.
            uploadPosition += chunk.getLength();
        }
        finally {
            autoAddBlocks = savedAutoAddBlocks;
        }
    }
    private void addExtraQueryParams(boolean bForRequestUrl) {
        NameValuePair p = null;
        for (int ii = 0; ii < queryParams.size(); ++ii) {
            p = (NameValuePair) queryParams.get(ii);
            // With bForRequestUrl true, names already in requestQueryParams are skipped. With
            // false, every extra parameter is added.
            if (bForRequestUrl == false || containsName(requestQueryParams, p.getName()) == false) {
                addQueryParam(p.getName(), p.getValue());
            }
        }

    }
    /**
     * Only the part after '?' in the token is kept. For example, "?sv=x&sig=y" is appended as
     * "sv=x&sig=y" after '?' or '&'.
     */
    private void appendSasToken(TextBuilder url) {
        if (lengthOf(getSharedAccessSignature()) > 0) {
            TextBuilder token = new TextBuilder();
            token.set(getSharedAccessSignature());
            // keep only the query part of the token
            int lPos = token.indexOf('?');
            if (lPos > -1) {
                token.deleteFirst(lPos + 1);
            }
            lPos = url.indexOf('?');
            if (lPos == -1) {
                url.append("?");
            }
            else url.append("&");
            url.append(token.value());
        }

    }
    /**
     * The query string of strUrl, including any SAS token, is moved into requestQueryParams and
     * rebuilt from them. This way the signer sees exactly the parameters that are sent.
     */
    private void buildRequestUrl(String strUrl, TextBuilder requestUrl) {
        requestUrl.set(strUrl);
        requestUrl.compact();
        int lPos = requestUrl.indexOf('?');
        if (lPos > -1) {
            // move the query string of the URL into the request query parameters
            StringList sQueryParams = new StringList();
            split(requestUrl.substring(lPos + 1), "&", sQueryParams);
            requestUrl.keepRange(0, lPos);
            int lFind = -1;
            String strName = "";
            String strValue = "";
            TextBuilder item = new TextBuilder();
            TextBuilder decodedValue = new TextBuilder();
            for (int ii = 0; ii < sQueryParams.size(); ++ii) {
                item.set(sQueryParams.get(ii));
                lFind = item.indexOf('=');
                // An item without '=' becomes a name with an empty value, and an item starting
                // with '=' is skipped. For example, "a=1&b&=x" yields a="1" and b="".
                if (lFind < 0) {
                    strName = item.value();
                    strValue = "";
                    decodedValue.clear();
                }
                else if (lFind > 0) {
                    // Values are decoded here because appendEncoded encodes them again below.
                    // Keeping them encoded would double the encoding.
                    decodedValue.set(item.substring(lFind + 1));
                    decodedValue.urlDecode();
                    strValue = decodedValue.value();
                    item.keepRange(0, lFind);
                    strName = item.value();
                }
                else continue;
                addQueryParam(strName, strValue);
            }

        }
        NameValuePair p = null;
        for (int ii2 = 0; ii2 < requestQueryParams.size(); ++ii2) {
            p = (NameValuePair) requestQueryParams.get(ii2);
            // The first parameter is joined with '?' and the rest with '&'.
            requestUrl.append((ii2 > 0?'&':'?'));
            requestUrl.appendEncoded(p.getName());
            requestUrl.append('=');
            requestUrl.appendEncoded(p.getValue());
        }

    }
    private void buildRequestHeaders() {
        TextBuilder lineData = new TextBuilder();
        int lPos = -1;
        HeaderEntry h = null;
        // x-ms-version is added before the raw headers.
        addHeader("x-ms-version", apiVersion.value());
        LineReader r = new LineReader();
        r.setText(rawHeaders.value(), "\r\n");
        r.setSkipEmpty(true);
        while (r.hasNext()) {
            lineData.set(r.next());
            lPos = lineData.indexOf(':');
            // A line with a colon starts a new header. The name is the text before the colon, and
            // the value is the trimmed text after it.
            if (lPos >= 0) {
                h = new HeaderEntry();
                h.setName(lineData.value(), lPos);
                lineData.keepFrom(lPos + 1);
                lineData.trim();
                h.setValue(lineData.value());
                requestHeaders.add(h);
            }
            else if (h != null) {
                // continuation line of the previous header
                lineData.trim();
                h.appendValue(" ");
                h.appendValue(lineData.value());
            }
        }

    }
    private void authorizeRequest(int lType, String strUrl) {
        if (authorization.length() == 0) {
            // Authorization is chosen in this order: an explicit Authorization value, then the
            // token handler's access token, then a Shared Key signature over the method, URL,
            // query parameters and headers.
            if (lengthOf(propertyHandler.getAccessToken()) > 0) {
                super.setAuthorization(propertyHandler.getAccessToken());
                return;
            }
            TextBuilder method = new TextBuilder();
            TextBuilder signature = new TextBuilder();
            appendMethodName(lType, method);
            // Credentials are handed to the signer on every request, so changes to AccountName or
            // AccountKey take effect on the next call.
            signer.setCredentials(accountName.value(), accountKey.value());
            signer.sign(method.value(), strUrl, requestQueryParams, requestHeaders, signature);
            super.setAuthorization(signature.value());
        }
        else {
            super.setAuthorization(authorization.value());
        }

    }
    private void sendHeaders() {
        TextBuilder headers = new TextBuilder();
        NameValuePair p = null;
        for (int ii = 0; ii < requestHeaders.size(); ++ii) {
            p = (NameValuePair) requestHeaders.get(ii);
            headers.append(p.getName());
            headers.append(": ");
            headers.append(p.getValue());
            headers.append("\r\n");
        }
        super.setRawHeaders(headers.value());
    }
    @Override
    protected void sendRequest(String strUrl, int lType, byte[] bPayload, int lPayloadLength, boolean bAppend) {
        if (lPayloadLength < 0) lPayloadLength = bPayload.length;
        // A fresh access token is fetched only when the token handler is enabled, its token has
        // expired, and neither Authorization nor an account key is set. Either of those takes
        // precedence in authorizeRequest.
        if (propertyHandler.isEnabled() && propertyHandler.isExpired() && authorization.length() == 0 && accountKey.length() == 0) {
            propertyHandler.refresh(false);
            super.setAuthorization(propertyHandler.getAccessToken());
        }
        try {
            TextBuilder requestUrl = new TextBuilder();
            // The order matters. Query parameters and headers must be complete before
            // authorizeRequest signs them, and the signed URL is the one that is sent.
            addExtraQueryParams(false);
            buildRequestUrl(strUrl, requestUrl);
            buildRequestHeaders();
            if (lPayloadLength > 0) {
                signer.setContentLength(lPayloadLength);
            }
            authorizeRequest(lType, requestUrl.value());
            sendHeaders();
            super.setRequestUrl(requestUrl.value());
            setRequestBody(bPayload, 0, lPayloadLength);
            performRequest(lType, bAppend);
        }
        finally {
            // During a multi-request upload, keepTransferState keeps the transfer position between
            // requests. Otherwise the transfer is reset after every request.
            if (keepTransferState == false) {
                resetTransfer();
            }
            finishRequest();
            // Authorization, raw headers, extra headers and host are cleared after every request,
            // so none of them carry over into the next one.
            clearFields();
        }
    }
    @Override
    protected void clearFields() {
        super.clearFields();
        super.setAuthorization("");
        super.setExtraHeaders("");
        super.setRawHeaders("");
        super.setHost("");
    }
    @Override
    protected void checkServerError() {
        String strCode = getResponseHeader("x-ms-error-code");
        // Nothing is thrown when the response has no x-ms-error-code header.
        if (lengthOf(strCode) <= 0) return;
        TextBuilder message = new TextBuilder();
        // A failure while reading the body is ignored, and the message keeps the "Server Error
        // [code]: " part.
        try {
            message.format("Server Error [%s]: ", new Object[]{strCode});
            message.append(formatResponseText(getResponseBody()));
        }
        catch (Exception ex2) {
        }
        if (message.length() > 0) {
            // AuthenticationFailed errors use code 603, and all other server errors use 600.
            if (message.contains("AuthenticationFailed")) {
                throw new CryptoException(603, message.value());
            }
            throw new CryptoException(600, message.value());
        }
    }
    @Override
    protected void parseError(TextBuilder strErrorBody) {
        TextBuilder message = new TextBuilder();
        resetXmlReader();
        // A body that cannot be parsed returns without throwing.
        try {
            xmlReader.setInput(strErrorBody.value());
            xmlReader.parse();
            selectXPath("/Error/Code");
            message.format("Server Error [%s]", new Object[]{getText()});
            if (hasXPath("/Error/Message")) {
                message.append(": ");
                message.append(getText());
            }
            if (hasXPath("/Error/Reason")) {
                message.append(" (Reason: ");
                message.append(getText());
                message.append(')');
            }
            if (hasXPath("/Error/HeaderName")) {
                message.append(" (HeaderName: ");
                message.append(getText());
                message.append(')');
            }
            if (hasXPath("/Error/QueryParameterName")) {
                message.append(" (QueryParameterName: ");
                message.append(getText());
                message.append(')');
            }
        }
        catch (Exception e) {
            return;
        }
        if (message.contains("AuthenticationFailed")) {
            throw new CryptoException(603, message.value());
        }
        throw new CryptoException(600, message.value());

    }

    
    @Override
    public void onBlobInfo(String name, String container, int blobType, String snapshot, long contentLength, String contentType, String creationTime, String lastModified, String eTag, boolean deleted, boolean leaseLocked, int leaseState) {
        if (listener != null) {
            listener.onBlobInfo(name, container, blobType, snapshot, contentLength, contentType, creationTime, lastModified, eTag, deleted, leaseLocked, leaseState);
        }
    }
    
    @Override
    public void onContainerInfo(String name, String lastModified, String eTag, boolean leaseLocked, int leaseState) {
        if (listener != null) {
            listener.onContainerInfo(name, lastModified, eTag, leaseLocked, leaseState);
        }
    }
    
    @Override
    public void onPageRanges(int offset, int count, boolean[] flags) {
        if (listener != null) {
            listener.onPageRanges(offset, count, flags);
        }
    }
    
    @Override
    public void onMetadataInfo(String container, String blob, String snapshot, String name, String value) {
        if (listener != null) {
            listener.onMetadataInfo(container, blob, snapshot, name, value);
        }
    }
    
    @Override
    public void onPrefix(String prefix) {
        if (listener != null) {
            listener.onPrefix(prefix);
        }
    }
}
