package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HttpUtilsTest {
  static String refusal(String name, String value) {
    Settings s = new Settings();
    s.set("url", "http://127.0.0.1/");
    s.set(name, value);
    return assertThrows(ValidationException.class, () -> HttpUtils.validateSettings(s)).getMessage();
  }

  @Test
  void refusesABadSettingNamingIt() throws Exception {
    assertTrue(refusal("proxy_ssltype", "SOMETIMES").startsWith("ProxySSLType should be"));
    assertTrue(refusal("proxy_authscheme", "KERBEROS").startsWith("ProxyAuthScheme should be"));
    assertTrue(refusal("sslclientcerttype", "CARD").startsWith("SSLClientCertType should be"));
    assertTrue(refusal("version", "3.0").startsWith("Version should be"));
    assertTrue(refusal("url", "").startsWith("URL is required"));
    Settings ok = new Settings();
    ok.set("url", "http://127.0.0.1/");
    ok.set("proxy_ssltype", "tunnel");
    ok.set("followredirects", "NoThrow");
    HttpUtils.validateSettings(ok);
  }
}
