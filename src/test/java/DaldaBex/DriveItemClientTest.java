/*
 * Drives a drive-item client against a local Graph-style drive server that serves a temporary
 * directory. The first test pages through the listing two items at a time and creates a folder. It
 * uploads a 70000-byte file into the folder, downloads it and deletes it, then checks the errors
 * for a missing item and for missing authorization. The second test pages through shared items,
 * renames one by its id, and checks that reset drops the user and special-folder settings.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import standin.GraphDrive;

@Timeout(60)
class DriveItemClientTest {
  @TempDir
  Path dir;

  @Test
  void listsInPagesCreatesUploadsDownloadsAndDeletes() throws Exception {
    for (String n : new String[] {"a.txt", "b.txt", "c.txt"}) Files.writeString(dir.resolve(n), n);
    List<String> seen = new ArrayList<>();
    ProgressListener listener = new ProgressListener() {
      @Override
      public void notifyItemChanged(String id, String name, String path, String description, int type, String createdTime,
          String modifiedTime, long size, String eTag, boolean deleted) {
        seen.add(name);
      }
    };
    try (GraphDrive graph = new GraphDrive(dir, 0)) {
      DriveItemClient d = new DriveItemClient(listener, null);
      d.setEndpoint(graph.url());
      d.setAuthorization("Bearer test");
      // At two results per page, the first call stops with a next link and the second follows it
      // for the third item; the listener sees all three names.
      d.setMaxResults(2);
      d.listDefault();
      assertEquals(2, d.getItems().size());
      assertFalse(d.getChildrenLink().isEmpty());
      d.listDefault();
      assertEquals(List.of("a.txt", "b.txt", "c.txt"), seen);
      // The link is empty once the last page has been read.
      assertEquals("", d.getChildrenLink());

      String folder = d.createFolder("docs");
      assertTrue(Files.isDirectory(dir.resolve("docs")));

      byte[] content = new byte[70000];
      for (int i = 0; i < content.length; i++) content[i] = (byte)(i * 31);
      // The source file is written beside the served directory, not inside it.
      Path src = dir.resolveSibling(dir.getFileName() + "-src.bin");
      Files.write(src, content);
      // RemoteId names the parent folder for createFile, and later the item itself for download
      // and delete.
      d.setRemoteId(folder);
      d.setLocalFile(src.toString());
      d.setOtherHeaders("X-Trace: 1\r\n");
      String id = d.createFile("data.bin");
      assertArrayEquals(content, Files.readAllBytes(dir.resolve("docs/data.bin")));

      d.setLocalFile("");
      d.setRemoteId(id);
      d.download();
      assertArrayEquals(content, d.getData());
      // The caller's extra headers stay as given after the requests.
      assertEquals("X-Trace: 1\r\n", d.getOtherHeaders());

      d.delete();
      assertFalse(Files.exists(dir.resolve("docs/data.bin")));
      GraphException gone = assertThrows(GraphException.class, d::download);
      assertTrue(gone.getMessage().contains("itemNotFound"), gone.getMessage());

      // With authorization cleared, the server refuses and the client reports code 603.
      d.setAuthorization("");
      GraphException denied = assertThrows(GraphException.class, d::listDefault);
      assertEquals(603, denied.getCode());
    }
  }

  @Test
  void sharedItemsPageAndOneIsUpdatedByIdAndResetForgetsUserAndSpecialFolder() throws Exception {
    for (String n : new String[] {"a.txt", "b.txt", "c.txt"}) Files.writeString(dir.resolve(n), n);
    try (GraphDrive graph = new GraphDrive(dir, 0)) {
      DriveItemClient d = new DriveItemClient(null, null);
      d.setEndpoint(graph.url());
      d.setAuthorization("Bearer test");
      d.config("ListSharedResources=true");
      d.setMaxResults(2);
      d.listDefault();
      assertFalse(d.getChildrenLink().isEmpty());
      d.listDefault();
      assertEquals("c.txt", ((DriveItem)d.getItems().get(0)).getName());
      assertEquals("", d.getChildrenLink());

      // shared items come without a path; the one with the RemoteId is the one updated
      d.setMaxResults(-1);
      // With the limit lifted, index 1 is taken to be b.txt; the rename check below relies on that
      // order.
      d.listDefault();
      DriveItem b = (DriveItem)d.getItems().get(1);
      b.setName("b2.txt");
      d.setRemoteId(b.getId());
      // refreshItem sends the changed name for the item whose id is RemoteId. b.txt is renamed on
      // disk and a.txt is left as it was.
      d.refreshItem();
      assertTrue(Files.exists(dir.resolve("a.txt")) && Files.exists(dir.resolve("b2.txt")));

      d.config("UserId=bob");
      d.config("SpecialFolders=documents");
      // reset clears the endpoint and authorization too, so they are set again. A full listing of
      // all three items shows the user and special folder no longer apply.
      d.reset();
      d.setEndpoint(graph.url());
      d.setAuthorization("Bearer test");
      d.listDefault();
      assertEquals(3, d.getItems().size());
    }
  }
}
