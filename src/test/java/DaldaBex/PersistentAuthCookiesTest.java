package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import standin.SharePointSignIn;

@Timeout(30)
class PersistentAuthCookiesTest {
  @Test
  void signsInOnceThenReusesTheCookieWhileItHasOver30Minutes() throws Exception {
    try (SharePointSignIn sts = new SharePointSignIn("ann@contoso.com", "pw", 0)) {
      ConnectionSettings settings = new ConnectionSettings();
      settings.set("URL", sts.url() + "/sites/team");
      settings.set("STSURL", sts.url() + "/rst2.srf");
      settings.set("User", "ann@contoso.com");
      settings.set("Password", "pw");
      RequestContext context = new RequestContext(settings, new ConnectionProperties());
      ConnectionProperties props = new ConnectionProperties();
      // The settings hold no expiry yet, so this call has to sign in.
      PersistentAuthCookies.restorePersistedCookies(context, props, settings);
      String cookie = props.get("cookies");
      assertTrue(cookie.startsWith("SPOIDCRL="), cookie);
      assertEquals(1, sts.signIns());

      // These are fresh properties, yet the same cookie comes back and the sign-in count stays at
      // 1, so the cookie was kept outside props.
      ConnectionProperties again = new ConnectionProperties();
      PersistentAuthCookies.restorePersistedCookies(context, again, settings);
      assertEquals(cookie, again.get("cookies"));
      assertEquals(1, sts.signIns());

      // The value is the current time in whole minutes since the epoch, plus 20. For example,
      // 28,000,000 minutes now gives "28000020". Twenty minutes is less than the 30 in the test
      // name, so a new sign-in is expected.
      settings.set("_persist_expires", "" + (System.currentTimeMillis() / 60000L + 20));
      PersistentAuthCookies.restorePersistedCookies(context, again, settings);
      assertEquals(2, sts.signIns());
      assertNotEquals(cookie, again.get("cookies"));

      settings.set("Password", "wrong");
      // Clearing the expiry forces a sign-in, and with the wrong password that sign-in fails.
      settings.set("_persist_expires", "");
      ODataException e = assertThrows(ODataException.class, () -> PersistentAuthCookies.restorePersistedCookies(context, props, settings));
      assertTrue(e.getMessage().contains("Authentication Failure"), e.getMessage());
    }
  }
}
