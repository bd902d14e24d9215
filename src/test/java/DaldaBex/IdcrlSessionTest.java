package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import standin.SharePointSignIn;

@Timeout(30)
class IdcrlSessionTest {
  @Test
  void getsTheSpoIdcrlCookieForAValidTokenOnly() throws Exception {
    try (SharePointSignIn sts = new SharePointSignIn("ann@contoso.com", "pw", 0)) {
      IdcrlSession s = new IdcrlSession(null, null);
      assertEquals("", s.config("RawRequest") + s.config("RawResponse"));
      s.setAppUrn(sts.url());
      s.setSecurityToken("<wsse:BinarySecurityToken Id=\"Compact0\">" + sts.issueToken("ann@contoso.com", "pw") + "</wsse:BinarySecurityToken>");
      assertTrue(s.config("SPOnlineCookie").matches("SPOIDCRL=[0-9a-f]{32}"));
      assertTrue(s.config("RawRequest").contains("Authorization: BPOSIDCRL t="));

      s.setSecurityToken("t=forged");
      assertEquals(603, assertThrows(CryptoException.class, () -> s.config("SPOnlineCookie")).getCode());
    }
  }
}
