/*
 * Mutable holder of container properties, filled through setters. Name, ETag and last-modified
 * text start empty, the flags start false and the two integer codes start at 0.
 */
package DaldaBex;

public class ContainerInfo {
  private String name = "";
  private String eTag = "";
  private String lastModified = "";
  private boolean hasImmutabilityPolicy;
  private boolean hasLegalHold;
  private boolean leaseLocked;
  private boolean leaseInfinite;
  /**
   * Starts at 0, which the codes below read as available.
   */
  private int leaseState;
  /**
   * Starts at 0, which means no public access.
   */
  private int publicAccess;

  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getETag() { return eTag; }
  public void setETag(String v) { eTag = v; }
  public String getLastModified() { return lastModified; }
  public void setLastModified(String v) { lastModified = v; }
  public void setHasImmutabilityPolicy(boolean v) { hasImmutabilityPolicy = v; }
  public void setHasLegalHold(boolean v) { hasLegalHold = v; }
  public boolean isLeaseLocked() { return leaseLocked; }
  public void setLeaseLocked(boolean v) { leaseLocked = v; }
  public void setLeaseInfinite(boolean v) { leaseInfinite = v; }
  // 0 available, 1 leased, 2 expired, 3 breaking, 4 broken
  public int getLeaseState() { return leaseState; }
  public void setLeaseState(int v) { leaseState = v; }
  // 0 none, 1 blob, 2 container
  public void setPublicAccess(int v) { publicAccess = v; }
}
