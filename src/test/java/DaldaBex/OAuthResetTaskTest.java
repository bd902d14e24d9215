package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OAuthResetTaskTest {
  @Test
  void resetsTokensOrAllAndEveryCredentialNode() throws Exception {
    ConnectionSettings settings = new ConnectionSettings();
    PropertyHandler p = new PropertyHandler(null, null, null);
    p.getOrSetProperty(new ConfigOption("OAuthClientId=app"));
    p.getOrSetProperty(new ConfigOption("OAuthAccessToken=at-1"));
    p.getOrSetProperty(new ConfigOption("OAuthRefreshToken=rt-1"));
    settings.setOAuthProvider(p);
    settings.set("User", "ann");
    settings.set("Password", "pw");
    TaskNode first = new TaskNode();
    first.setNext(new CredentialNode(settings, "User", "Password"));

    TaskResult r = new OAuthResetTask().run(new OAuthCommand(new ResetOptions(false, true, "")), settings, new TaskSession(), first);
    assertEquals(0, r.getStatus());
    assertEquals("", p.getAccessToken());
    assertEquals("app", p.getOrSetProperty(new ConfigOption("OAuthClientId")));
    assertEquals("ann", settings.get("User"));

    p.getOrSetProperty(new ConfigOption("OAuthAccessToken=at-2"));
    new OAuthResetTask().run(new OAuthCommand(new ResetOptions(true, false, "credentials")), settings, new TaskSession(), first);
    assertEquals("", p.getOrSetProperty(new ConfigOption("OAuthClientId")));
    assertEquals("", settings.get("User") + settings.get("Password"));
  }
}
