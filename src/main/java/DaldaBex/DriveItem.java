/*
 * A mutable record of one drive entry, filled through setters and read through getters. The crc32,
 * sha1 and quickXor hash strings have no getters of their own; getHash returns one of them, chosen
 * by hashType.
 */
package DaldaBex;

// A file (type 0) or folder (type 1) of a Graph drive.
public class DriveItem {
  /**
   * type holds 0 or 1 as the class comment describes; hashType selects the hash that getHash
   * returns.
   */
  private int type, childCount, hashType;
  /**
   * size is a long, so values past the int range fit.
   */
  private long size;
  /**
   * Every string starts empty, so a getter gives null only after a setter stored null.
   */
  private String id = "", name = "", path = "", parentPath = "", parentId = "", description = "", eTag = "", createdTime = "",
      modifiedTime = "", clientCreatedTime = "", clientModifiedTime = "", crc32Hash = "", driveId = "", mimeType = "",
      quickXorHash = "", sha1Hash = "", webUrl = "";
  private boolean deleted;

  public int getType() { return type; }
  public void setType(int v) { type = v; }
  public long getSize() { return size; }
  public void setSize(long v) { size = v; }
  public String getId() { return id; }
  public void setId(String v) { id = v; }
  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getPath() { return path; }
  public void setPath(String v) { path = v; }
  public String getParentPath() { return parentPath; }
  public void setParentPath(String v) { parentPath = v; }
  public String getParentId() { return parentId; }
  public void setParentId(String v) { parentId = v; }
  public String getDescription() { return description; }
  public void setDescription(String v) { description = v; }
  public String getETag() { return eTag; }
  public void setETag(String v) { eTag = v; }
  public String getCreatedTime() { return createdTime; }
  public void setCreatedTime(String v) { createdTime = v; }
  public String getModifiedTime() { return modifiedTime; }
  public void setModifiedTime(String v) { modifiedTime = v; }
  public String getClientCreatedTime() { return clientCreatedTime; }
  public void setClientCreatedTime(String v) { clientCreatedTime = v; }
  public String getClientModifiedTime() { return clientModifiedTime; }
  public void setClientModifiedTime(String v) { clientModifiedTime = v; }
  public boolean isDeleted() { return deleted; }
  public void setDeleted(boolean v) { deleted = v; }
  public void setChildCount(int v) { childCount = v; }
  public void setCrc32Hash(String v) { crc32Hash = v; }
  public void setDriveId(String v) { driveId = v; }
  public void setMimeType(String v) { mimeType = v; }
  public void setQuickXorHash(String v) { quickXorHash = v; }
  public void setSha1Hash(String v) { sha1Hash = v; }
  public void setWebUrl(String v) { webUrl = v; }

  // 0 crc32, 1 sha1, 2 quickXor
  public void setHashType(int v) { hashType = v; }

  /**
   * Any hashType other than 1 or 2, including the default 0 and negative values, falls through to
   * crc32Hash; for example, 2 gives quickXorHash.
   */
  public String getHash() {
    return hashType == 2 ? quickXorHash : hashType == 1 ? sha1Hash : crc32Hash;
  }
}
