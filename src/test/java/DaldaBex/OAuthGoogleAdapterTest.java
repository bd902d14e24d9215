package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class OAuthGoogleAdapterTest {
  @Test
  void answersItsSettingsAndForwardsEvents() throws Exception {
    List<String> got = new ArrayList<>();
    ConnectorListener listener = new ConnectorListener() {
      public void onEvent(String level, String code, String description, String detail) { got.add("event " + description); }
      public void onStatus(int swimlane, int code, boolean[] cancel) { got.add("status " + code); }
      public void onMessage(String code, String message) { got.add("message " + message); }
      public void onRecord(String seq, String kind, String id, long records, String f1, String f2, String f3, String f4, String f5,
          boolean deleted, boolean billing) { got.add("record " + id); }
      public void onRecordDetail(int seq, String f1, String f2, long f3, String status, String original, String fetched) { got.add("detail " + status); }
      public void onWarning(String code, String message) { got.add("warning " + message); }
    };
    OAuthGoogleAdapter a = new OAuthGoogleAdapter(listener, null);
    assertEquals("", a.config("GoogleProjectId=proj-7"));
    a.config("OAuthAuthorization=Bearer ya29");
    assertEquals("proj-7", a.config("GoogleProjectId"));
    assertEquals("Bearer ya29", a.config("oauthauthorization"));
    assertThrows(CoreException.class, () -> a.config("NoSuchSetting"));

    a.onEvent("info", "0", "started", "");
    a.onStatus(1, 5, new boolean[1]);
    a.onMessage("1", "hello");
    a.onRecord("1", "k", "id9", 1, "", "", "", "", "", false, false);
    a.onRecordDetail(1, "", "", 0, "done", "", "");
    a.onWarning("2", "careful");
    assertEquals(List.of("event started", "status 5", "message hello", "record id9", "detail done", "warning careful"), got);
    new OAuthGoogleAdapter(null, null).onEvent("info", "0", "no listener", "");
  }
}
