/*
 * A mutable set of a blob's properties, read and written through plain getters and setters. Every
 * string starts empty and every number and flag starts at zero or false. clear restores that
 * state, so one instance can be reused from one blob to the next. Lease state and blob type are
 * int codes, and all dates and times are kept as strings.
 */
package DaldaBex;

public class BlobProperties {
  /**
   * These are never null after clear, unless a setter is given null.
   */
  private String accessTier, accessTierChanged, archiveStatus, cacheControl, container, contentDisposition, contentEncoding,
      contentLanguage, contentMD5, contentType, creationTime, eTag, lastModified, name, snapshot, deletedTime;
  private boolean accessTierInferred, leaseLocked, leaseInfinite, deleted;
  private long contentLength, sequenceNumber;
  /**
   * The meanings of the leaseState and blobType codes are listed at their getters.
   */
  private int leaseState, blobType, retentionDaysLeft;

  public BlobProperties() {
    // The constructor takes its defaults from clear, so both start from the same state.
    clear();
  }

  public void clear() {
    // Chained assignment sets each of these fields to the same empty string.
    accessTier = accessTierChanged = archiveStatus = cacheControl = container = contentDisposition = contentEncoding = "";
    contentLanguage = contentMD5 = contentType = creationTime = eTag = lastModified = name = snapshot = deletedTime = "";
    accessTierInferred = leaseLocked = leaseInfinite = deleted = false;
    // A blob with no content also has length 0, so zero cannot tell an unset length from an empty
    // blob.
    contentLength = sequenceNumber = 0;
    leaseState = blobType = retentionDaysLeft = 0;
  }

  public String getAccessTier() { return accessTier; }
  public void setAccessTier(String v) { accessTier = v; }
  public String getAccessTierChanged() { return accessTierChanged; }
  public void setAccessTierChanged(String v) { accessTierChanged = v; }
  public boolean isAccessTierInferred() { return accessTierInferred; }
  public void setAccessTierInferred(boolean v) { accessTierInferred = v; }
  public String getArchiveStatus() { return archiveStatus; }
  public void setArchiveStatus(String v) { archiveStatus = v; }
  public String getCacheControl() { return cacheControl; }
  public void setCacheControl(String v) { cacheControl = v; }
  public String getContainer() { return container; }
  public void setContainer(String v) { container = v; }
  public String getContentDisposition() { return contentDisposition; }
  public void setContentDisposition(String v) { contentDisposition = v; }
  public String getContentEncoding() { return contentEncoding; }
  public void setContentEncoding(String v) { contentEncoding = v; }
  public String getContentLanguage() { return contentLanguage; }
  public void setContentLanguage(String v) { contentLanguage = v; }
  public long getContentLength() { return contentLength; }
  public void setContentLength(long v) { contentLength = v; }
  public String getContentMD5() { return contentMD5; }
  public void setContentMD5(String v) { contentMD5 = v; }
  public String getContentType() { return contentType; }
  public void setContentType(String v) { contentType = v; }
  public String getCreationTime() { return creationTime; }
  public void setCreationTime(String v) { creationTime = v; }
  public String getETag() { return eTag; }
  public void setETag(String v) { eTag = v; }
  public boolean isLeaseLocked() { return leaseLocked; }
  public void setLeaseLocked(boolean v) { leaseLocked = v; }
  public void setLeaseInfinite(boolean v) { leaseInfinite = v; }
  // 0 available, 1 leased, 2 expired, 3 breaking, 4 broken
  public int getLeaseState() { return leaseState; }
  /**
   * Any int is accepted; the value is not checked against the listed codes.
   */
  public void setLeaseState(int v) { leaseState = v; }
  public String getLastModified() { return lastModified; }
  public void setLastModified(String v) { lastModified = v; }
  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getSnapshot() { return snapshot; }
  public void setSnapshot(String v) { snapshot = v; }
  // 0 block, 1 page, 2 append
  public int getBlobType() { return blobType; }
  /**
   * Any int is accepted here as well, with no check against the three codes.
   */
  public void setBlobType(int v) { blobType = v; }
  public boolean isDeleted() { return deleted; }
  public void setDeleted(boolean v) { deleted = v; }
  public String getDeletedTime() { return deletedTime; }
  public void setDeletedTime(String v) { deletedTime = v; }
  public int getRetentionDaysLeft() { return retentionDaysLeft; }
  public void setRetentionDaysLeft(int v) { retentionDaysLeft = v; }
  public void setSequenceNumber(long v) { sequenceNumber = v; }
}
