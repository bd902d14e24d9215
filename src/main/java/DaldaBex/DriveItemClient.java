package DaldaBex;

import java.util.Vector;

/**
 * Works with the files and folders of a OneDrive drive or a SharePoint site
 * through the Microsoft Graph API.
 */
public class DriveItemClient extends BaseClient implements ProgressListener {
   private Vector history = new Vector();

   /**
    * Extra query parameters added to each request URL. Each entry is a
    * <code>KeyValue</code> instance.
    */
   private Vector extraQueryParams = new Vector();

   /**
    * A list of <code>DriveItem</code> elements retrieved by the listing methods.
    */
   private Vector items = new Vector();

   private TextBuilder authorization = new TextBuilder();

   private TextBuilder token = new TextBuilder();

   private TextBuilder ifMatch = new TextBuilder();

   private TextBuilder version = new TextBuilder();

   private TextBuilder cursor = new TextBuilder();

   private TextBuilder copyStatusUrl = new TextBuilder();

   private TextBuilder copyToDrive = new TextBuilder();

   private TextBuilder createLinkScope = new TextBuilder();

   private TextBuilder driveId = new TextBuilder();

   private TextBuilder ownerLabel = new TextBuilder();

   /**
    * The URL to access the graph API. The default value is
    * https://graph.microsoft.com.
    */
   private TextBuilder endpoint = new TextBuilder();

   private TextBuilder groupId = new TextBuilder();

   private int listDrivesScope;

   private boolean listSharedResources;

   private int maxResults;

   private TextBuilder deltaLink = new TextBuilder();

   private TextBuilder relativePath = new TextBuilder();

   private TextBuilder remoteId = new TextBuilder();

   private TextBuilder remotePath = new TextBuilder();

   private boolean renameIfExists;

   private ByteBuffer uploadBuffer = new ByteBuffer();

   private TextBuilder childrenLink = new TextBuilder();

   private TextBuilder uploadUrl = new TextBuilder();

   private TextBuilder searchNextLink = new TextBuilder();

   private TextBuilder siteId = new TextBuilder();

   private TextBuilder createdTime = new TextBuilder();

   private TextBuilder modifiedTime = new TextBuilder();

   private TextBuilder uploadExpDate = new TextBuilder();

   private TextBuilder userId = new TextBuilder();

   private TextBuilder specialFolder = new TextBuilder();

   /**
    * A reference to the listener object, if implemented.
    */
   private ProgressListener listener = null;

   /**
    * Helper class for handling authorization.
    */
   private OAuthHelper oauthHelper;

   /**
    * The behavior for dealing with resources with the same name: "fail",
    * "replace" or "rename".
    */
   private TextBuilder conflictBehavior = new TextBuilder();

   private boolean encodeParams;

   /**
    * Set while sending data to an upload session URL.
    */
   private boolean sessionUpload;

   private boolean fullUrl;

   private boolean isNextLink;

   private int lastCommand;

   /**
    * Creates a new instance of <code>DriveItemClient</code>.
    *
    * @param owner An object receiving events; used as the listener when it implements
    *              the <code>ProgressListener</code> interface.
    * @param config Authorization settings passed to the base client and
    *               the OAuth helper.
    */
   public DriveItemClient (Object owner, Object config) {
      super(owner, config);

      if (owner instanceof ProgressListener)
         listener = (ProgressListener)owner;

      oauthHelper = new OAuthHelper(null, config, this);

      String authEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
      String tokenEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
      oauthHelper.setEndpoints(authEndpoint, tokenEndpoint, "");

      // resetState also configures the OAuth helper, so it must run after the helper is created.
      resetState();
   }

   private void resetState() {
      encodeParams = false;
      sessionUpload = false;
      fullUrl = false;
      isNextLink = false;
      lastCommand = -1;

      listDrivesScope =  0;
      listSharedResources =  false;
      maxResults =  -1;
      renameIfExists =  false;
      setContentType("application/json");
      setTransferMode(1);
      token.clear();
      conflictBehavior.clear();
      ifMatch.clear();
      version.set("0.0");
      cursor.clear();
      copyStatusUrl.clear();
      copyToDrive.clear();
      createLinkScope.set("anonymous");
      driveId.clear();
      history.clear();
      ownerLabel.clear();
      endpoint.set("https://graph.microsoft.com");
      groupId.clear();
      queryParams.clear();
      deltaLink.clear();
      relativePath.clear();
      remoteId.clear();
      remotePath.clear();
      items.clear();
      uploadBuffer.clear();
      childrenLink.clear();
      uploadUrl.clear();
      searchNextLink.clear();
      siteId.clear();
      createdTime.clear();
      modifiedTime.clear();
      uploadExpDate.clear();
      userId.clear();
      specialFolder.clear();
      authorization.clear();

      String authEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
      String tokenEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
      oauthHelper.setEndpoints(authEndpoint, tokenEndpoint, "");
   }

   /**
    * @param v The new <code>Authorization</code> value.
    */
   @Override
   public void setAuthorization(String v) {
      // The local copy lets sendRequest tell an explicitly set value from one obtained through
      // OAuth.
      authorization.set(v);
      super.setAuthorization(v);
   }

   /**
    * @return The <code>Authorization</code> value.
    */
   @Override
   public String getAuthorization() {
      return authorization.get();
   }

   /**
    * @return The <code>Token</code> value.
    */
   public String getToken() {
      return token.get();
   }

   /**
    * Setting a non-empty token clears the delta link.
    * 
    * @param v The new <code>Token</code> value.
    */
   public void setToken(String v) {
      // Token and delta link exclude each other; clearing with an empty value ends the mutual
      // calls.
      if (len(v) > 0 && len(getDeltaLink()) > 0) {
         setDeltaLink("");
      }
      token.set(v);
   }

   /**
    * @return The <code>CreateLinkScope</code> value.
    */
   public String getCreateLinkScope() {
      return createLinkScope.get();
   }

   /**
    * @param v The new <code>CreateLinkScope</code> value, "anonymous" or "organization".
    */
   public void setCreateLinkScope(String v) {
      TextBuilder tmp = new TextBuilder();

      tmp.set(v);
      // The check ignores case and the value is stored in lower case, so "Organization" is kept as
      // "organization".
      tmp.lowerCase();

      if (tmp.equalsValue("anonymous") || tmp.equalsValue("organization")) {
         createLinkScope.set(tmp.get());
      } else {
         throw new GraphException(202, "CreateLinkScope must be set to \"anonymous\" or \"organization\".");
      }
   }

   /**
    * The domain URL to which all requests should be directed.
    * 
    * Default value is https://graph.microsoft.com.
    * 
    * @return The <code>Endpoint</code> value.
    */
   public String getEndpoint() {
      return endpoint.get();
   }

   /**
    * The domain URL to which all requests should be directed. An empty value
    * restores the default, a trailing slash is removed.
    * 
    * Default value is https://graph.microsoft.com.
    * 
    * @param v The new <code>Endpoint</code> value.
    */
   public void setEndpoint(String v) {
      endpoint.set(v);
      endpoint.trim();

      if (endpoint.length() == 0) {
         endpoint.set("https://graph.microsoft.com");
      } else if (endpoint.endsWith("/")) {
         endpoint.keepRange(0, endpoint.length() - 1);
      }
   }

   /**
    * @return The <code>ListDrivesScope</code> value.
    */
   public int getListDrivesScope() {
      return listDrivesScope;
   }

   /**
    * @param v The new <code>ListDrivesScope</code> value (0, 1 or 2).
    */
   public void setListDrivesScope(int v) {
      if (v >= 0 && v <= 2) {
         listDrivesScope = v;
      } else {
         throw new GraphException(202, "ListDrivesScope must be set to 0, 1, or 2.");
      }
   }

   /**
    * The maximum number of resources to be requested with each listing request.
    * 
    * Valid values are -1 or 1-1000 (inclusive). The default is -1.
    * 
    * @return The <code>MaxResults</code> value.
    */
   public int getMaxResults() {
      return maxResults;
   }

   /**
    * The maximum number of resources to be requested with each listing request.
    * 
    * Valid values are -1 or 1-1000 (inclusive). The default is -1.
    * 
    * @param v The new <code>MaxResults</code> value.
    */
   public void setMaxResults(int v) {
      // 0, values below -1 and values above 1000 are rejected.
      if ((v != -1 && v < 1) || v > 1000) {
         throw new GraphException(202, "Valid values for MaxResults are -1 or 1-1000 (inclusive).");
      }
      maxResults = v;
   }

   /**
    * @return The <code>DeltaLink</code> value.
    */
   public String getDeltaLink() {
      return deltaLink.get();
   }

   /**
    * Setting a non-empty delta link clears the token.
    * 
    * @param v The new <code>DeltaLink</code> value.
    */
   public void setDeltaLink(String v) {
      // Token and delta link exclude each other; clearing with an empty value ends the mutual
      // calls.
      if (len(v) > 0 && len(getToken()) > 0) {
         setToken("");
      }
      deltaLink.set(v);
   }

   /**
    * @param v The new <code>Range</code> value.
    */
   @Override
   public void setRange(String v) {
      range.set(v);
   }

   /**
    * The server-assigned resource identifier specifying the item of interest.
    * 
    * @return The <code>RemoteId</code> value.
    */
   public String getRemoteId() {
      return remoteId.get();
   }

   /**
    * The server-assigned resource identifier specifying the item of interest.
    * 
    * @param v The new <code>RemoteId</code> value.
    */
   public void setRemoteId(String v) {
      remoteId.set(v);
   }

   /**
    * The path specifying the item of interest.
    * 
    * @return The <code>RemotePath</code> value.
    */
   public String getRemotePath() {
      return remotePath.get();
   }

   /**
    * The path specifying the item of interest.
    * 
    * @param v The new <code>RemotePath</code> value.
    */
   public void setRemotePath(String v) {
      remotePath.set(v);
   }

   /**
    * Whether the server renames a new item whose name is already taken.
    * 
    * Default value is <code>false</code>.
    * 
    * @return The <code>RenameIfExists</code> value.
    */
   public boolean isRenameIfExists() {
      return renameIfExists;
   }

   /**
    * Whether the server renames a new item whose name is already taken.
    * 
    * Default value is <code>false</code>.
    * 
    * @param v The new <code>RenameIfExists</code> value.
    */
   public void setRenameIfExists(boolean v) {
      renameIfExists = v;
   }

   /**
    * @return The <code>ChildrenLink</code> value.
    */
   public String getChildrenLink() {
      return childrenLink.get();
   }

   /**
    * @param v The new <code>ChildrenLink</code> value.
    */
   public void setChildrenLink(String v) {
      childrenLink.set(v);
   }

   /**
    * The <code>DriveItem</code> elements retrieved by the listing methods.
    * 
    * @return The <code>Items</code> value.
    */
   public Vector getItems() {
      return items;
   }

   /**
    * @param v The new <code>SearchNextLink</code> value.
    */
   public void setSearchNextLink(String v) {
      searchNextLink.set(v);
   }

   /**
    * Resets the component, restoring default values.
    */
   @Override
   public void reset() {
      // The base state is reset before this client's own defaults are applied.
      super.reset();

      resetState();
   }

   /**
    * Called to retrieve property values and perform specialized configuration.
    */
   @Override
   protected String accessProperty(PropertyRequest r) throws GraphException {
      // Setters fall through to the empty return at the end of the method.
      if (r.matches("ClientCreatedTime")) {
         if (r.isGet())
         return createdTime.get();

         createdTime.set(r.getValue());
      } else
      if (r.matches("ClientModifiedTime")) {
         if (r.isGet())
         return modifiedTime.get();

         modifiedTime.set(r.getValue());
      } else
      if (r.matches("CopyStatusUrl")) {
         if (r.isGet())
         return copyStatusUrl.get();

         copyStatusUrl.set(r.getValue());
      } else
      if (r.matches("CopyToDrive") || r.matches("CopyToDocumentLibrary")) {
         if (r.isGet())
         return copyToDrive.get();

         copyToDrive.set(r.getValue());
      } else
      if (r.matches("CreateLinkScope")) {
         if (r.isGet())
         return getCreateLinkScope();

         setCreateLinkScope(r.getValue());
      } else
      if (r.matches("Endpoint") || r.matches("URL")) {
         if (r.isGet())
         return getEndpoint();

         setEndpoint(r.getValue());
      } else
      if (r.matches("GroupId")) {
         if (r.isGet())
         return groupId.get();

         groupId.set(r.getValue());
      } else
      if (r.matches("ListDrivesScope")) {
         if (r.isGet())
         return "" + getListDrivesScope();

         setListDrivesScope(r.getInt());
      } else
      if (r.matches("ListSharedResources")) {
         if (r.isGet())
         return (listSharedResources) ? "True" : "False";

         listSharedResources = r.getBoolean();
      } else
      if (r.matches("MaxResults")) {
         if (r.isGet())
         return "" + getMaxResults();

         setMaxResults(r.getInt());
      } else
      if (r.matches("RelativePath")) {
         if (r.isGet())
         return relativePath.get();

         relativePath.set(r.getValue());
      } else
      if (r.matches("RenameIfExists")) {
         if (r.isGet())
         return (isRenameIfExists()) ? "True" : "False";

         setRenameIfExists(r.getBoolean());
      } else
      if (r.matches("ResourceClientCreatedTime") && r.isGet()) {
         // Indexed read-only values; an index outside the items collection raises 605.
         int resourceIndex = r.getIndex();
         if (resourceIndex < 0 || resourceIndex >= itemCount()) {
            throw new GraphException(605, "Invalid index.");
         } else {
            return getItem(resourceIndex).getClientCreatedTime();
         }
      } else
      if (r.matches("ResourceClientModifiedTime") && r.isGet()) {
         int resourceIndex = r.getIndex();
         if (resourceIndex < 0 || resourceIndex >= itemCount()) {
            throw new GraphException(605, "Invalid index.");
         } else {
            return getItem(resourceIndex).getClientModifiedTime();
         }
      } else
      if (r.matches("SiteId")) {
         if (r.isGet())
         return siteId.get();

         siteId.set(r.getValue());
      } else
      if (r.matches("SubSites") && r.isGet()) {
         TextBuilder ret = new TextBuilder();
         appendSites(ret);
         return ret.get();
      } else
      if (r.matches("UploadExpDate")) {
         if (r.isGet())
         return uploadExpDate.get();

         uploadExpDate.set(r.getValue());
      } else
      if (r.matches("UsersGroups") && r.isGet()) {
         TextBuilder ret = new TextBuilder();
         appendGroups(ret);
         return ret.get();
      } else
      if (r.matches("Range")) {
         if (r.isGet())
         return range.get();

         range.set(r.getRawValue());
      } else
      if (r.matches("UserId")) {
         if (r.isGet())
         return userId.get();

         userId.set(r.getRawValue());
      } else
      if (r.matches("SpecialFolders")) {
         if (r.isGet())
         return specialFolder.get();

         specialFolder.set(r.getRawValue());
      } else
      if (oauthHelper != null && oauthHelper.handles(r)) {
         return oauthHelper.accessProperty(r);
      } else
      if (r.matches("LogLevel")) { // pass any property changes to the oauth helper as well
         if (r.isGet()) {
            return super.accessProperty(r);
         }

         oauthHelper.accessProperty(r);
         return super.accessProperty(r);
      } else
      return super.accessProperty(r);
      return "";
   }

   /**
    * Creates a copy of the currently selected <code>DriveItem</code>.
    *
    * @param parentId If specified, the copy is placed in the folder with this id.
    * @param newName Name of the new item.
    */
   public void copyItem(String parentId, String newName) {
      requireResource();

      // At least one of the name and the parent id must be non-empty.
      if ((newName != null && len(newName) != 0) || (parentId != null && len(parentId) != 0)) {
         copyItemRequest(parentId, newName, true);
      } else {
         throw new GraphException(604, "At least one of NewName or ParentId must be specified when calling this method.");
      }
   }

   /**
    * Creates a folder under the currently selected <code>DriveItem</code>.
    *
    * @param folderName Name of the folder to create.
    * @return Id of the created folder.
    */
   public String createFolder(String folderName) {
      requireValue(folderName, "FolderName must be specified when calling this method.");

      TextBuilder url = new TextBuilder();
      appendResourcePath("children", "", url);
      setConflictBehavior();

      resetJsonWriter();
      jsonWriter.beginObject();
      // A new folder is renamed or the request fails; overwrite is not consulted here.
      jsonWriter.writeProperty("@microsoft.graph.conflictBehavior", (renameIfExists) ? "rename" : "fail", 2);

      jsonWriter.writeProperty("name", folderName, 2);

      if (createdTime.length() > 0 || modifiedTime.length() > 0) {
         jsonWriter.writeName("fileSystemInfo");
         jsonWriter.beginObject();
         writeIfPresent("createdDateTime", createdTime.get(), 2);
         writeIfPresent("lastModifiedDateTime", modifiedTime.get(), 2);
         jsonWriter.endObject();
      }

      // The folder property marks the new item as a folder.
      jsonWriter.writeProperty("folder", "{}", 0);

      jsonWriter.endObject();

      request(url.get(), 2, jsonWriter.getText());
      selectPath("/json/id");
      return currentValue();
   }

   /**
    * Deletes the currently selected item. A <code>RemoteId</code> or
    * <code>RemotePath</code> must be set to identify the item to be deleted.
    */
   public void delete() {
      requireResource();

      TextBuilder url = new TextBuilder();
      appendResourcePath("", "", url);
      request(url.get(), 6, "");
   }

   /**
    * Downloads the content of the currently selected file.
    */
   public void download() {
      requireResource();

      DriveItem item = new DriveItem();
      // The metadata is fetched first to reject folders and to limit the download to the file
      // size.
      addItemFromResponse(getRemoteId(), getRemotePath(), relativePath.get(), item);
      if (item.getType() != 0) {
         throw new GraphException(607, "The currently selected resource is a folder and cannot be downloaded.");
      }
      downloadContent(item.getSize());
   }

   /**
    * Lists the children of the currently selected item, or the items shared with
    * the user when <code>ListSharedResources</code> is set.
    */
   public void listDefault() {
      loadItems((listSharedResources) ? 3 : 1, "");
   }

   /**
    * Sends the changed metadata of the listed item matching the selected
    * resource and, for a file, uploads its content.
    */
   public void refreshItem() {
      requireResource();

      // The item is looked up among the listed items, by id when RemoteId is set, otherwise by
      // path.
      DriveItem item = findItem(remoteId.get(), remotePath.get());
      if (item == null) {
         TextBuilder sb = new TextBuilder();
         sb.set("Could not find an item in the Resource");
         sb.append("s collection property");
         sb.appendFormat(" with the specified resource %s.", new Object[] { (remoteId.length() > 0) ? "id" : "path" });
         throw new GraphException(604, sb.get());
      }

      updateItem(item);

      // A folder gets only its metadata updated.
      if (item.getType() != 0) {
         return;
      }

      DriveItem updatedItem = new DriveItem();
      // The update response supplies the current path and ETag used to upload the content.
      mapItemFields("/json", updatedItem);

      uploadFile(updatedItem, false);
   }

   /**
    * Creates a file under the currently selected <code>DriveItem</code>.
    *
    * @param fileName Name of the file to create.
    * @return Id of the created file.
    */
   public String createFile(String fileName) {
      requireValue(fileName, "FileName must be specified when calling this method.");

      DriveItem item = new DriveItem();
      item.setName(fileName);
      uploadFile(item, true);

      selectPath("/json/id");
      return currentValue();
   }

   /**
    * Adds the item to the items collection.
    */
   protected void addItem(DriveItem item) {
      items.add(item);
   }

   /**
    * Clears the items collection.
    */
   protected void clearItems() {
      items.clear();
   }

   /**
    * Returns number of items in the items collection.
    */
   protected int itemCount() {
      return items.size();
   }

   /**
    * Gets the item from the collection specified by index.
    * 
    * @param ndx Index of the item to return.
    */
   protected DriveItem getItem(int ndx) {
      return (DriveItem)items.get(ndx);
   }

   /* Private methods */

   private void appendPathSegment(String path, TextBuilder url) {
      if (len(path) == 0) {
         return;
      }

      TextBuilder escapedPath = new TextBuilder();
      escapedPath.set(path);
      escapedPath.trim();
      // Double backslashes are replaced first so "a\\b" becomes "a/b" rather than "a//b".
      escapedPath.replace("\\\\", "/");
      escapedPath.replace("\\", "/");

      // The first path segment opens path addressing with ':', e.g. "/me/drive/root" and
      // "Docs/a.txt" give "/me/drive/root:/Docs/a.txt"; later segments add no second ':'.
      if (!url.contains(":")) {
         url.append(':');
      }

      // Exactly one slash joins the URL and the segment.
      if (url.endsWith("/") && escapedPath.startsWith("/")) {
         escapedPath.removeFirst(1);
      } else if ((!url.endsWith("/")) && (!escapedPath.startsWith("/"))) {
         url.append('/');
      }

      url.appendEncoded(escapedPath.get());
   }

   private void appendDriveBase(TextBuilder url) {
      // Precedence is drive id, then group, site and user, falling back to the signed-in user's
      // drive.
      if (driveId.length() > 0) {
         url.set("/drives/");
         url.appendEncoded(driveId.get());
      } else if (groupId.length() > 0) {
         url.set("/groups/");
         url.appendEncoded(groupId.get());
         url.append("/drive");
      } else if (siteId.length() > 0) {
         url.set("/sites/");
         url.appendEncoded(siteId.get());
         url.append("/drive");
      } else if (userId.length() > 0) {
         url.setFormat("/users/%s/drive", new Object[] { userId.get() });
      } else {
         url.set("/me/drive");
      }
   }

   private void appendResourcePath(String resourcePath, String childPath, TextBuilder url) {
      buildItemPath(resourcePath, getRemoteId(), getRemotePath(), relativePath.get(), childPath, url);
   }

   private void appendItemPath(String resourcePath, String id, String path, TextBuilder url) {
      buildItemPath(resourcePath, id, path, "", "", url);
   }

   private void buildItemPath(String resourcePath, String id, String path, String relativePath, String childPath, TextBuilder url) {
      appendDriveBase(url);

      // An id takes precedence over a path, and the relative path applies only to an id.
      if (len(id) > 0) {
         url.append("/items/");
         url.appendEncoded(id);
         appendPathSegment(relativePath, url);
      } else if (len(path) > 0) {
         url.append("/root");
         appendPathSegment(path, url);
      } else if (specialFolder.length() > 0) {
         url.appendFormat("/special/%s", new Object[] { specialFolder.get() });
         appendPathSegment(path, url);
      } else {
         url.append("/root");
      }

      appendPathSegment(childPath, url);

      if (len(resourcePath) > 0) {
         // close a path-based address with ':' before the action
         if (url.contains(":")) {
            // A trailing slash is dropped so the address ends in ':' rather than '/:'.
            if (url.endsWith("/")) {
               url.keepRange(0, url.length() - 1);
            }
            url.append(':');
         }

         // "/me/drive/root:/Docs" with "children" gives "/me/drive/root:/Docs:/children";
         // "/me/drive/items/X" gives "/me/drive/items/X/children".
         if (!url.endsWith("/")) {
            url.append('/');
         }
         url.append(resourcePath);
      }
   }

   private void copyItemRequest(String parentId, String newName, boolean isCopy) {
      TextBuilder url = new TextBuilder();
      TextBuilder newOtherHeaders = new TextBuilder();
      TextBuilder oldOtherHeaders = new TextBuilder();

      oldOtherHeaders.set(getOtherHeaders());
      if (isCopy) {
         newOtherHeaders.set(getOtherHeaders());
         // Existing headers must end in CRLF before another header is appended.
         if(newOtherHeaders.length() > 0 && !newOtherHeaders.endsWith("\r\n")) {
            newOtherHeaders.append("\r\n");
         }
         // The copy runs asynchronously on the server; its progress URL comes back in the Location
         // header, read below.
         newOtherHeaders.append("Prefer: respond-async\r\n");
      }

      // Without copying, the request goes to the item itself with method 7 instead of its copy
      // action.
      appendResourcePath((isCopy) ? "copy" : "", "", url);
      setConflictBehavior();

      resetJsonWriter();
      jsonWriter.beginObject();
      jsonWriter.writeProperty("@microsoft.graph.conflictBehavior", conflictBehavior.get(), 2);

      if (isCopy) {
         writeIfPresent("name", newName, 2);
      }

      if (len(parentId) > 0) {
         TextBuilder saveDriveId = new TextBuilder();
         // When copying to another drive, driveId is switched so "root" resolves on the target
         // drive; the finally block puts it back even if that lookup fails.
         TextBuilder newId = new TextBuilder();
         newId.set(parentId);

         jsonWriter.writeName("parentReference");
         jsonWriter.beginObject();
         if (isCopy && copyToDrive.length() > 0) {
            jsonWriter.writeProperty("driveId", copyToDrive.get(), 2);
            // resolve the parent id against the target drive
            saveDriveId.set(driveId.get());
            driveId.set(copyToDrive.get());
         }
         try {
            appendRootId(newId);
         } finally {
            if (isCopy && copyToDrive.length() > 0) {
               driveId.set(saveDriveId.get());
            }
         }
         jsonWriter.writeProperty("id", newId.get(), 2);
         jsonWriter.endObject();
      }

      jsonWriter.endObject();
      try {
         setOtherHeaders(newOtherHeaders.get());
         request(url.get(), (isCopy) ? 2 : 7, jsonWriter.getText());
      } finally {
         setOtherHeaders(oldOtherHeaders.get());
      }

      if (isCopy) {
         copyStatusUrl.set(getResponseHeader("Location"));
         if (copyStatusUrl.length() == 0) {
            throw new GraphException(600, "Server did not return copy status monitor URL.");
         }
      }

   }

   private void downloadContent(long maxSize) {
      TextBuilder url = new TextBuilder();
      TextBuilder newOtherHeaders = new TextBuilder();
      TextBuilder oldOtherHeaders = new TextBuilder();
      TextBuilder rangeVal = new TextBuilder();

      try {
         appendResourcePath("content", "", url);
         prepareDownload(true);
         oldOtherHeaders.set(getOtherHeaders());

         // A Range header is sent when resuming from an offset or when Range is set.
         if (uploadOffset > 0L || range.length() > 0) {
            newOtherHeaders.set(getOtherHeaders());
            if (newOtherHeaders.length() > 0 && !newOtherHeaders.endsWith("\r\n")) {
               newOtherHeaders.append("\r\n");
            }
            formatRange(rangeVal);
            newOtherHeaders.append("Range: ");
            newOtherHeaders.append(rangeVal.text());
            newOtherHeaders.append("\r\n");

            setOtherHeaders(newOtherHeaders.get());
         }

         beginTransfer(true, maxSize);
         requestContent(url.get(), 1, "", false);
      } finally {
         // Headers are restored and the download ended even if the request fails; the content is
         // completed only after success.
         setOtherHeaders(oldOtherHeaders.get());
         endDownload();
      }

      completeDownload(uploadBuffer, true);
   }

   private DriveItem findItem(String id, String path) {
      boolean hasId = len(id) > 0;
      int numItems = itemCount();

      for (int i = 0; i < numItems; i++) {
         DriveItem curItem = getItem(i);
         // With an id the match is by id only; otherwise by path. The first match wins.
         if (hasId && (compareText(id, curItem.getId()) == 0)) {
            return curItem;
         }
         if (!hasId && compareText(path, curItem.getPath()) == 0) {
            return curItem;
         }
      }

      return null;
   }

   protected void addItemFromResponse(String id, String path, String relativePath, DriveItem item) {
      TextBuilder url = new TextBuilder();
      buildItemPath("", id, path, relativePath, "", url);

      request(url.get(), 1, "");

      mapItemFields("/json", item);
   }

   private void appendSites(TextBuilder ids) {
      TextBuilder url = new TextBuilder();
      StringList idCol = new StringList();
      int numIds;

      url.set("/sites");
      // With a site id its subsites are listed; otherwise an empty search lists sites.
      if (siteId.length() > 0) {
         url.appendFormat("/%s/sites", new Object[] { siteId.get() });
      } else {
         addQueryParam("search", "");
      }
      addQueryParam("$select", "id");
      request(url.get(), 1, "");
      selectPath("/json/value");
      numIds = childCount();

      // Pages are followed through nextLink until a page is empty or no link is returned.
      while (numIds > 0) {
         for (int i = 1; i <= numIds; i++) {
            selectIndexed("/json/value", i, "/id");
            idCol.add(currentValue());
         }

         if (readInto("/json/@odata.nextLink", url)) {
            isNextLink = true;
            fullUrl = true;
            request(url.get(), 1, "");
            numIds = childCount();
         } else {
            numIds = 0;
         }
      }

      // The ids are returned as one semicolon-separated string.
      join(idCol, ";", ids);
   }

   private void appendGroups(TextBuilder ids) {
      TextBuilder url = new TextBuilder();
      StringList idCol = new StringList();
      int numIds;

      if (userId.length() > 0) {
         url.setFormat("/users/%s/memberOf", new Object[] { userId.get() });
      } else {
         url.set("/me/memberOf");
      }
      addQueryParam("$select", "id");
      request(url.get(), 1, "");
      selectPath("/json/value");
      numIds = childCount();

      while (numIds > 0) {
         for (int i = 1; i <= numIds; i++) {
            selectIndexed("/json/value", i, "/@odata.type");
            // memberOf also returns other object types; only groups are kept.
            if (compareText("#microsoft.graph.group", currentValue()) == 0) {
               selectIndexed("/json/value", i, "/id");
               idCol.add(currentValue());
            }
         }

         if (readInto("/json/@odata.nextLink", url)) {
            isNextLink = true;
            fullUrl = true;
            request(url.get(), 1, "");
            numIds = childCount();
         } else {
            numIds = 0;
         }
      }

      join(idCol, ";", ids);
   }

   /**
    * @param command The kind of listing: 0 delta, 1 children, 2 search, 3 shared items.
    * @param query The keywords or phrase to use as a search query.
    */
   private void loadItems(int command, String query) {
      TextBuilder url = new TextBuilder();
      // true when continuing from a link returned by the server
      boolean fromLink = true;

      switch (command) {
         case 0:
            // "latest" in any case becomes a token=latest query parameter and is cleared, so the
            // delta URL is built.
            if (token.equalsIgnoreCase("latest")) {
               addQueryParam("token", "latest");
               token.clear();
            }
            if (token.length() > 0) {
               url.set(token.get());
            } else if (deltaLink.length() > 0) {
               url.set(deltaLink.get());
            } else {
               // The delta URL is built from the drive base alone, ignoring RemoteId and
               // RemotePath.
               appendItemPath("delta", "", "", url);
               fromLink = false;
            }
            break;
         case 1:
            if (childrenLink.length() > 0) {
               url.set(childrenLink.get());
            } else {
               appendResourcePath("children", "", url);
               fromLink = false;
            }
            break;
         case 2:
            if (searchNextLink.length() > 0) {
               url.set(searchNextLink.get());
            } else {
               appendResourcePath("search", "", url);
               // The query goes into the address, e.g. ".../root/search(q='report')".
               url.append("(q='");
               url.appendEncoded(query);
               url.append("')");
               fromLink = false;
            }
            break;
         case 3:
            if (childrenLink.length() > 0) {
               url.set(childrenLink.get());
            } else {
               if (userId.length() > 0) {
                  url.setFormat("/users/%s/drive/sharedWithMe", new Object[] { userId.get() });
               } else {
                  url.set("/me/drive/sharedWithMe");
               }
               fromLink = false;
            }
            break;
         default:
            break;
      }

      // Only a freshly built URL gets $top; server links already carry their paging.
      if (!fromLink && maxResults > 0) {
         addIntQueryParam("$top", maxResults);
      }

      // A server link is used as given, with neither the endpoint prefix nor queued parameters.
      isNextLink = fromLink;
      fullUrl = fromLink;
      request(url.get(), 1, "");

      // Items are kept only when AppendResults is set, the same kind of listing ran last, and this
      // request follows a server link; any fresh listing starts an empty collection.
      if (!appendResults || lastCommand != command || !fromLink) {
         clearItems();
      }

      addItemsFromResponse();

      switch (command) {
         case 0:
            setToken((trySelect("/json/@odata.nextLink")) ? currentValue() : "");
            // A page carries either a next link or a delta link, so at most one of token and delta
            // link stays non-empty; a non-empty delta link clears the token.
            setDeltaLink((trySelect("/json/@odata.deltaLink")) ? currentValue() : "");
            break;
         case 1:
         case 3:
            setChildrenLink((trySelect("/json/@odata.nextLink")) ? currentValue() : "");
            break;
         case 2:
            setSearchNextLink((trySelect("/json/@odata.nextLink")) ? currentValue() : "");
            break;
         default:
            break;
      }
      lastCommand = command;
   }

   private void addItemsFromResponse() {
      DriveItem item;
      TextBuilder path = new TextBuilder();
      int itemCount;

      selectPath("/json/value");
      itemCount = childCount();

      for (int i = 1; i <= itemCount; i++) {
         item = new DriveItem();
         // Shared items hold their data under remoteItem; JSON array indexes start at 1.
         path.setFormat((listSharedResources) ? "/json/value/[%d]/remoteItem" : "/json/value/[%d]", new Object[] { Integer.valueOf(i) });
         mapItemFields(path.get(), item);

         addItem(item);
         // The listener is told of each item after it has been added.
         notifyItemChanged(item.getId(), item.getName(), item.getPath(), item.getDescription(), item.getType(), item.getCreatedTime(), item.getModifiedTime(), item.getSize(), item.getETag(), item.isDeleted());
      }
   }

   private void mapItemFields(String basePath, DriveItem curItem) {
      TextBuilder buffer = new TextBuilder();

      if (trySelectChild(basePath, "/folder/childCount")) {
         curItem.setChildCount(currentIntValue());
      }
      if (trySelectChild(basePath, "/fileSystemInfo/createdDateTime")) {
         curItem.setClientCreatedTime(currentValue());
      }
      if (trySelectChild(basePath, "/fileSystemInfo/lastModifiedDateTime")) {
         curItem.setClientModifiedTime(currentValue());
      }
      if (trySelectChild(basePath, "/file/hashes/crc32Hash")) {
         curItem.setCrc32Hash(currentValue());
      }
      if (trySelectChild(basePath, "/createdDateTime")) {
         curItem.setCreatedTime(currentValue());
      }
      // The deleted flag comes from the presence of the property, not its value.
      curItem.setDeleted(trySelectChild(basePath, "/deleted"));
      if (trySelectChild(basePath, "/description")) {
         curItem.setDescription(currentValue());
      }
      if (trySelectChild(basePath, "/parentReference/driveId")) {
         curItem.setDriveId(currentValue());
      }
      if (trySelectChild(basePath, "/eTag")) {
         curItem.setETag(currentValue());
      }
      if (trySelectChild(basePath, "/id")) {
         curItem.setId(currentValue());
      }
      if (trySelectChild(basePath, "/file/mimeType")) {
         curItem.setMimeType(currentValue());
      }
      if (trySelectChild(basePath, "/lastModifiedDateTime")) {
         curItem.setModifiedTime(currentValue());
      }
      if (trySelectChild(basePath, "/name")) {
         curItem.setName(currentValue());
      }
      if (trySelectChild(basePath, "/parentReference/id")) {
         curItem.setParentId(currentValue());
      }
      // An item without a parent reference keeps an empty path rather than a previous value.
      curItem.setPath("");
      if (trySelectChild(basePath, "/parentReference/path")) {
         buffer.set(currentValue());
         // the parent path follows the ':' of the drive root reference
         curItem.setParentPath(buffer.substringFrom(buffer.indexOf(':') + 1));
         if (buffer.length() > 0) {
            buffer.setFormat("%s/%s", curItem.getParentPath(), curItem.getName());
            curItem.setPath(buffer.get());
         }
      }
      if (trySelectChild(basePath, "/file/hashes/quickXorHash")) {
         curItem.setQuickXorHash(currentValue());
      }
      if (trySelectChild(basePath, "/file/hashes/sha1Hash")) {
         curItem.setSha1Hash(currentValue());
      }
      if (trySelectChild(basePath, "/size")) {
         curItem.setSize(currentLongValue());
      }

      // Type 0 marks a file, detected by the presence of the file facet; everything else counts as
      // a folder.
      curItem.setType((trySelectChild(basePath, "/file")) ? 0 : 1);

      if (trySelectChild(basePath, "/webUrl")) {
         curItem.setWebUrl(currentValue());
      }

      // pick the first hash type, from the highest, that has a value
      for (int i = 2; i >= 0; i--) {
         curItem.setHashType(i);
         if(len(curItem.getHash()) > 0) {
            break;
         }
      }
   }

   private void parseUploadResponse() {
      TextBuilder nextRange = new TextBuilder();
      int separatorLoc;

      jsonReader.select("/json/expirationDateTime");
      uploadExpDate.set(jsonReader.getText());

      jsonReader.select("/json/nextExpectedRanges/[1]");
      nextRange.set(jsonReader.getText());

      separatorLoc = nextRange.indexOf('-');
      // The separator must follow at least one digit; a range such as "26-" or "26-99" keeps "26",
      // so the next block starts at byte 26.
      if (separatorLoc > 0) {
         nextRange.keepRange(0, separatorLoc);
         uploadOffset = nextRange.toLong();
      } else {
         throw new GraphException(600, "Could not parse upload response.");
      }
   }

   private void setConflictBehavior() {
      // Precedence is rename, then replace when overwrite is set, then fail.
      conflictBehavior.set((renameIfExists) ? "rename" : (overwrite) ? "replace" : "fail");
   }

   private void createUploadSession(DriveItem item, boolean isCreate) {
      TextBuilder url = new TextBuilder();
      TextBuilder newOtherHeaders = new TextBuilder();
      TextBuilder oldOtherHeaders = new TextBuilder();

      oldOtherHeaders.set(getOtherHeaders());
      newOtherHeaders.set(getOtherHeaders());

      if (newOtherHeaders.length() > 0 && !newOtherHeaders.endsWith("\r\n")) {
         newOtherHeaders.append("\r\n");
      }
      // The ETag makes the server reject the upload if the item changed since it was listed.
      if (!isCreate && len(item.getETag()) > 0) {
         newOtherHeaders.appendFormat("If-Match: %s\r\n", new Object[] { item.getETag() });
      }

      if (isCreate) {
         appendResourcePath("createUploadSession", item.getName(), url);
      } else {
         // An existing file is addressed by its path, never by id.
         appendItemPath("createUploadSession", "", item.getPath(), url);
      }
      setConflictBehavior();

      resetJsonWriter();
      jsonWriter.beginObject();
      jsonWriter.writeName("item");
      jsonWriter.beginObject();
      // An existing file's content is always replaced; only a new file uses the configured
      // conflict behavior.
      jsonWriter.writeProperty("@microsoft.graph.conflictBehavior", (isCreate) ? conflictBehavior.get() : "replace", 2);

      if (isCreate) {
         jsonWriter.writeProperty("name", item.getName(), 2);

         if (createdTime.length() > 0 || modifiedTime.length() > 0) {
            jsonWriter.writeName("fileSystemInfo");
            jsonWriter.beginObject();
            writeIfPresent("createdDateTime", createdTime.get(), 2);
            writeIfPresent("lastModifiedDateTime", modifiedTime.get(), 2);
            jsonWriter.endObject();
         }
      }

      jsonWriter.endObject();
      jsonWriter.endObject();
      try {
         setOtherHeaders(newOtherHeaders.get());
         request(url.get(), 2, jsonWriter.getText());
      } finally {
         setOtherHeaders(oldOtherHeaders.get());
      }

      // Both the expiration date and the upload URL must be present; otherwise no session can be
      // used.
      if (!readInto("/json/expirationDateTime", uploadExpDate) || !readInto("/json/uploadUrl", uploadUrl)) {
         throw new GraphException(600, "Failed to create upload session.");
      }
   }

   /**
    * Replaces the id "root" with the actual id of the drive's root folder.
    */
   private void appendRootId(TextBuilder id) {
      // Only the id "root", in any case, is looked up; any other id is left unchanged and no
      // request is made.
      if (!id.equalsIgnoreCase("root")) {
         return;
      }
      TextBuilder url = new TextBuilder();
      appendDriveBase(url);
      url.append("/root");
      // The lookup asks only for the id field.
      addQueryParam("$select", "id");
      request(url.get(), 1, "");
      selectPath("/json/id");
      id.set(currentValue());
   }

   private void uploadFile(DriveItem item, boolean isCreate) {
      // Resuming past offset zero needs the upload URL of the earlier session.
      if (resumeUpload && uploadOffset > 0L && uploadUrl.length() == 0) {
         throw new GraphException(609, "ResumeURL must be set before attempting to resume an upload.");
      }
      prepareUpload();

      TextBuilder resumeKey = new TextBuilder();
      boolean resumeCacheOpen = false;
      long uploadLength = getUploadLength(uploadBuffer);

      // Folders carry no content, and empty content for an existing file is skipped, while a new
      // file may be empty.
      if (item.getType() != 0 || (uploadLength == 0L && !isCreate)) {
         return;
      }

      // With a resume cache the length comes from the cache rather than from the buffer or stream.
      if ((uploadLength > 0L || uploadStream != null) && useResumeCache()) {
         getResumeKey(resumeKey);
         openResumeCache(resumeKey.get(), true, uploadBuffer, uploadStream);
         resumeCacheOpen = true;

         uploadLength = getResumeLength(resumeKey.get());
      }

      TextBuilder oldContentType = new TextBuilder();
      TextBuilder oldOtherHeaders = new TextBuilder();
      // Content type, headers and transfer mode are changed below and restored in the finally
      // block.
      int oldTransferMode = getTransferMode();

      try {
         oldContentType.set(getContentType());
         oldOtherHeaders.set(getOtherHeaders());
         resetRequest();
         uploading = true;

         // Empty content is sent without an upload session, with the conflict behavior as a query
         // parameter.
         if (uploadLength == 0L) {
            // empty content is sent with a single PUT
            TextBuilder putUrl = new TextBuilder();
            appendResourcePath("content", item.getName(), putUrl);
            setConflictBehavior();
            addQueryParam("@microsoft.graph.conflictBehavior", conflictBehavior.get());
            setContentType("application/octet-stream");

            try {
               setUploadSize(0L);
               request(putUrl.get(), 5, "");
            } finally {
               endUpload();
            }
         } else {
            // A new session is created unless an upload resumes from a positive offset.
            if (!resumeUpload || uploadOffset <= 0L) {
               createUploadSession(item, isCreate);
            }
            setContentType("application/octet-stream");
            if (resumeUpload) {
               setTransferMode(0);
               uploadResumed(uploadLength, uploadBuffer, resumeKey.get());
            } else {
               uploadSegment(uploadLength, resumeKey.get());
            }
         }
      } finally {
         if (resumeCacheOpen) {
            closeResumeCache(resumeKey.get());
         }
         setContentType(oldContentType.get());
         setOtherHeaders(oldOtherHeaders.get());
         setTransferMode(oldTransferMode);
         uploading = false;
         resetFlags();
      }
   }

   private void requireResource() {
      if (remoteId.length() == 0 && remotePath.length() == 0) {
         throw new GraphException(604, "A resource must be selected using RemoteId or RemotePath before attempting this operation.");
      }
   }

   private void updateItem(DriveItem item) {
      TextBuilder url = new TextBuilder();
      TextBuilder newOtherHeaders = new TextBuilder();
      TextBuilder oldOtherHeaders = new TextBuilder();
      TextBuilder newId = new TextBuilder();

      oldOtherHeaders.set(getOtherHeaders());
      newOtherHeaders.set(getOtherHeaders());

      if (newOtherHeaders.length() > 0 && !newOtherHeaders.endsWith("\r\n")) {
         newOtherHeaders.append("\r\n");
      }
      if (len(item.getETag()) > 0) {
         newOtherHeaders.appendFormat("If-Match: %s\r\n", new Object[] { item.getETag() });
      }
      appendItemPath("", item.getId(), item.getPath(), url);
      setConflictBehavior();

      resetJsonWriter();
      jsonWriter.beginObject();
      jsonWriter.writeProperty("@microsoft.graph.conflictBehavior", conflictBehavior.get(), 2);

      jsonWriter.writeProperty("name", item.getName(), 2);
      writeIfPresent("description", item.getDescription(), 2);

      // A parent id of "root" costs an extra request to resolve the real id.
      newId.set(item.getParentId());
      appendRootId(newId);
      if (newId.length() > 0) {
         jsonWriter.writeName("parentReference");
         jsonWriter.beginObject();
         jsonWriter.writeProperty("id", newId.get(), 2);
         jsonWriter.endObject();
      } else if (len(item.getParentPath()) > 0) {
         // The parent path is made relative to the drive root, e.g. "/Docs" becomes
         // "/drive/root:/Docs".
         newId.set("/drive/root:");
         newId.append(item.getParentPath());
         jsonWriter.writeName("parentReference");
         jsonWriter.beginObject();
         jsonWriter.writeProperty("path", newId.get(), 2);
         jsonWriter.endObject();
      }

      if (createdTime.length() > 0 || modifiedTime.length() > 0) {
         jsonWriter.writeName("fileSystemInfo");
         jsonWriter.beginObject();
         writeIfPresent("createdDateTime", createdTime.get(), 2);
         writeIfPresent("lastModifiedDateTime", modifiedTime.get(), 2);
         jsonWriter.endObject();
      }

      jsonWriter.endObject();
      try {
         setOtherHeaders(newOtherHeaders.get());
         request(url.get(), 7, jsonWriter.getText());
      } finally {
         setOtherHeaders(oldOtherHeaders.get());
      }

      // The listed item takes the client times that were just sent.
      if (createdTime.length() > 0) {
         item.setClientCreatedTime(createdTime.get());
      }
      if (modifiedTime.length() > 0) {
         item.setClientModifiedTime(modifiedTime.get());
      }
   }

   private void uploadSegment(long uploadLength, String resumeKey) {
      boolean inBuffer;

      // The whole content is declared as one range; 100 bytes give "bytes 0-99/100".
      writeContentRange(0L, uploadLength - 1L, uploadLength);
      inBuffer = fillUploadBuffer(resumeKey);

      // Nothing is sent when the buffer was used but holds no data.
      if (inBuffer && uploadBuffer.length() == 0) {
         return;
      }

      try {
         setUploadSize(uploadLength);
         // The upload URL is used as given without the endpoint prefix, its query is decoded
         // before being encoded again, and no Authorization header is sent.
         encodeParams = true;
         fullUrl = true;
         sessionUpload = true;
         if (inBuffer) {
            sendRequest(uploadUrl.get(), 5, uploadBuffer.getBytes(), uploadBuffer.length(), true);
         } else {
            request(uploadUrl.get(), 5, "");
         }
      } finally {
         endUpload();
      }
   }

   @Override
   protected void uploadBlock(ByteBuffer buffer, long total) {
      encodeParams = true;
      fullUrl = true;
      sessionUpload = true;

      // A 10-byte block at offset 0 of 100 bytes sends "bytes 0-9/100".
      writeContentRange(uploadOffset, uploadOffset + buffer.length() - 1L, total);
      sendRequest(uploadUrl.get(), 5, buffer.getBytes(), buffer.length(), true);

      // The offset jumps to the end of the declared total; a 202 reply then replaces it with the
      // start of the next range the server expects.
      uploadOffset = total;

      // if receiving a 202 then parse response for next expected range
      TextBuilder response = new TextBuilder();
      response.set(getStatusLine());

      if (response.contains("202")) {
         parseUploadResponse();
      }
   }

   private void writeContentRange(long start, long finish, long total) {
      TextBuilder header = new TextBuilder();
      header.append("Content-Range: bytes ");
      header.appendLong(start);
      header.append('-');
      header.appendLong(finish);
      header.append('/');
      header.appendLong(total);
      header.append("\r\n");
      // This replaces all other headers with the Content-Range header; uploadFile restores the
      // saved headers afterwards.
      setOtherHeaders(header.get());
   }

   private void buildUrl(String action, TextBuilder url) {
      int qpos;

      if (!fullUrl) {
         url.set(endpoint.get());
         url.append("/v1.0");
      }
      url.append(action);
      url.normalize();

      // Server links already carry their query, so no queued or extra parameters are added to
      // them.
      if (isNextLink) {
         return;
      }

      for (int i = 0; i < extraQueryParams.size(); i++) {
         KeyValue extraParam = (KeyValue)extraQueryParams.get(i);
         addQueryParam(extraParam.getKey(), extraParam.getValue());
      }

      // move the query string of the URL into the query parameters
      qpos = url.indexOf('?');
      if (qpos > -1) {
         StringList params = new StringList();
         split(url.substringFrom(qpos + 1), "&", params);
         url.keepRange(0, qpos);

         TextBuilder paramName = new TextBuilder();
         TextBuilder paramValue = new TextBuilder();
         for (int i = 0; i < params.size(); i++) {
            paramName.set(params.get(i));
            int eqpos = paramName.indexOf('=');
            // An entry without '=' becomes a parameter with an empty value.
            if (eqpos < 0) {
               paramValue.clear();
            } else if (eqpos <= 0) {
               continue;
            } else {
               paramValue.set(paramName.substringFrom(eqpos + 1));
               paramName.keepRange(0, eqpos);
            }

            // Parameters taken from a full URL arrive encoded; decoding them here keeps the
            // encoding at the end from encoding them twice.
            if (encodeParams) {
               paramName.decode();
               paramValue.decode();
               if (StringUtil.hasSpecialChars(paramValue.text())) {
                  paramValue.equalsValue(paramValue.text());
               }
            }

            addQueryParam(paramName.get(), paramValue.get());
         }
      }

      for (int i = 0; i < queryParams.size(); i++) {
         KeyValue curParam = (KeyValue)queryParams.get(i);
         // The first parameter opens the query with '?', later ones join with '&', e.g.
         // "?$select=id&$top=10".
         url.append((i > 0) ? '&' : '?');
         url.appendEncoded(curParam.getKey());
         url.append('=');
         url.appendEncoded(curParam.getValue());
      }
   }

   /**
    * Send an HTTP request using a message body, if specified.
    * 
    * @param action The resource to use when building the HTTP request.
    * @param method The HTTP method code.
    * @param data The body of the request.
    * @param length The data length to send; a negative value sends all of <code>data</code>.
    * @param logAll Passed on to the request execution.
    */
   @Override
   protected void sendRequest(String action, int method, byte[] data, int length, boolean logAll) {
      // A negative length sends the whole array.
      if (length < 0) {
         length = data.length;
      }

      // check for the need to refresh access
      if (oauthHelper.isEnabled() && !sessionUpload && authorization.length() == 0) {
         if (oauthHelper.needsRefresh()) {
            oauthHelper.refresh(false);
         }
         super.setAuthorization(oauthHelper.getAuthorization());
      }

      TextBuilder url = new TextBuilder();
      TextBuilder oldAuthorization = new TextBuilder();

      try {
         // upload session URLs are sent without the stored value
         if (sessionUpload) {
            oldAuthorization.set(super.getAuthorization());
            super.setAuthorization("");
         }
         buildUrl(action, url);
         setUrl(url.get());

         setRequestBody(data, 0, length);
         execute(method, logAll);
      } finally {
         // This restores the value cleared for a session upload, and runs even when execute
         // throws.
         if (oldAuthorization.length() > 0) {
            super.setAuthorization(oldAuthorization.get());
         }

         // During an upload the request state is kept between blocks.
         if (!uploading) {
            resetRequest();
         }
         clearRequest();
         // Every request clears the URL flags, so callers must set them again before each request,
         // as uploadBlock does for each block.
         resetFlags();
      }
   }

   @Override
   protected void resetFlags() {
      isNextLink = false;
      fullUrl = false;
      sessionUpload = false;
      encodeParams = false;
      super.resetFlags();
   }

   @Override
   protected void handleError(TextBuilder message) {

      TextBuilder description = new TextBuilder();
      resetJsonReader();

      try {
         jsonReader.load(message.get());
         jsonReader.parse();

         description.set("Server Error");

         if (trySelect("/json/error/code")) {
            description.appendFormat(" [%s]: ", new Object[] { currentValue() });
         } else {
            description.append(": ");
         }

         jsonReader.select("/json/error/message");
         description.append(jsonReader.getText());
      } catch (Exception e) {
         // Any failure to load or read the error body gives this fixed message instead.
         description.set("Unable to parse the response error from the received data.");
      }

      // The check searches the whole description, error code included, so "Server Error
      // [accessDenied]: ..." raises 603.
      if (description.contains("accessDenied") || description.contains("unauthenticated") || description.contains("Unauthorized")) {
         throw new GraphException(603, description.get());
      }

      throw new GraphException(600, description.get());
   }

   /**
    * Passes progress information on to the listener, if any.
    *
    * @param current The current progress of the operation.
    * @param total The total number of progress points.
    * @param cancel Set the first element to true to cancel the current operation.
    */
   @Override
   public void notifyProgress(int current, int total, boolean[] cancel) {
      if (listener != null) {
         listener.notifyProgress(current, total, cancel);
      }
   }

   /**
    * Passes each item retrieved when listing items on to the listener, if any.
    *
    * @param id The unique identifier of the item.
    * @param name The name of the item.
    * @param path The path to the item.
    * @param description The description of the item.
    * @param type 0 for a file, 1 for a folder.
    * @param createdTime The creation time of the item.
    * @param modifiedTime The last modified time of the item.
    * @param size The size of the item.
    * @param eTag The ETag of the item.
    * @param deleted Whether the item is marked as deleted.
    */
   @Override
   public void notifyItemChanged(String id, String name, String path, String description, int type, String createdTime, String modifiedTime, long size, String eTag, boolean deleted) {
      if (listener != null) {
         listener.notifyItemChanged(id, name, path, description, type, createdTime, modifiedTime, size, eTag, deleted);
      }
   }

}
