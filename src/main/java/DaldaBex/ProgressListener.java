/*
 * Callbacks that the storage clients raise. Every method has an empty default body, so an
 * implementation overrides only the events it handles.
 */
package DaldaBex;

// Events of the storage clients; a caller implements the ones it wants.
public interface ProgressListener {
  default void onBlobInfo(String name, String container, int blobType, String snapshot, long contentLength, String contentType,
      String creationTime, String lastModified, String eTag, boolean deleted, boolean leaseLocked, int leaseState) {}
  default void onContainerInfo(String name, String lastModified, String eTag, boolean leaseLocked, int leaseState) {}
  default void onPageRanges(int offset, int count, boolean[] flags) {}
  default void onMetadataInfo(String container, String blob, String snapshot, String name, String value) {}
  default void onPrefix(String prefix) {}
  /**
   * cancel is an array so that a value the listener stores in it stays visible to the caller after
   * the call.
   */
  default void notifyProgress(int current, int total, boolean[] cancel) {}
  default void notifyItemChanged(String id, String name, String path, String description, int type, String createdTime,
      String modifiedTime, long size, String eTag, boolean deleted) {}
}
