/*
 * Keeps the OAuth settings by index in values and the token expiry as an absolute time in
 * expiresAt. access reads or writes one setting by name. When forced or expired, refresh posts a
 * form to the token URL and stores the returned access token, refresh token and expiry, and
 * getAccessToken then gives the header value. resetAll clears everything but the two URLs;
 * resetTokens clears only the tokens and the expiry.
 */
package DaldaBex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * OAuth 2.0 token client: keeps the client credentials and tokens as settings (OAuthClientId, OAuthClientSecret,
 * OAuthAccessToken, OAuthRefreshToken, OAuthScope, OAuthTokenURL, OAuthAuthorizationURL, OAuthExpiresIn) and gets
 * a new access token from the token URL with the refresh token, or else the client credentials.
 */
public class CredentialOAuthProvider implements OAuthProvider {
  private static final String[] SETTINGS = {"OAuthClientId", "OAuthClientSecret", "OAuthAccessToken", "OAuthRefreshToken",
      "OAuthScope", "OAuthTokenURL", "OAuthAuthorizationURL", "OAuthExpiresIn"};
  /**
   * Indexed like SETTINGS: 0 client id, 1 secret, 2 access token, 3 refresh token, 4 scope, 5
   * token URL, 6 authorization URL; the expiry is kept in expiresAt rather than slot 7.
   */
  private final String[] values = new String[SETTINGS.length];
  /**
   * Epoch milliseconds; 0 means no known deadline.
   */
  private long expiresAt;

  public CredentialOAuthProvider(Object owner, Object config, Object client) {
    // The array is still all null here, so resetAll passes null URLs to setUrls, which stores them
    // as empty strings.
    resetAll();
  }

  protected void setUrls(String authUrl, String tokenUrl) {
    values[6] = authUrl == null ? "" : authUrl;
    values[5] = tokenUrl == null ? "" : tokenUrl;
  }

  protected boolean isSetting(ConfigOption option) {
    for (String s : SETTINGS) if (option.matches(s)) return true;
    return false;
  }

  protected String access(ConfigOption option) {
    for (int i = 0; i < SETTINGS.length; i++) {
      if (!option.matches(SETTINGS[i])) continue;
      // A read of OAuthExpiresIn gives whole seconds left, never negative: 90 s ahead gives "90",
      // and a past or zero deadline gives "0". A write stores a deadline, for example 3600 gives
      // now plus 3,600,000 ms.
      if (option.isGet()) return i == 7 ? "" + Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000) : values[i];
      if (i == 7) expiresAt = System.currentTimeMillis() + 1000L * option.getIntValue();
      else values[i] = option.getValue();
    }
    return "";
  }

  public boolean isEnabled() {
    return values[0].length() > 0 || values[2].length() > 0;
  }

  public boolean isExpired() {
    // A token with expiresAt 0 never counts as expired; with a deadline set, it expires 60 seconds
    // early.
    return values[2].isEmpty() || expiresAt > 0 && System.currentTimeMillis() > expiresAt - 60000;
  }

  // Gets a new access token from the token URL.
  public void refresh(boolean force) {
    if (!force && !isExpired()) return;
    String form = values[3].length() > 0 ? "grant_type=refresh_token&refresh_token=" + enc(values[3]) : "grant_type=client_credentials";
    form += "&client_id=" + enc(values[0]) + (values[1].isEmpty() ? "" : "&client_secret=" + enc(values[1]))
        + (values[4].isEmpty() ? "" : "&scope=" + enc(values[4]));
    HttpTransport t = new HttpTransport();
    byte[] body = form.getBytes(StandardCharsets.UTF_8);
    t.send(2, values[5], "Content-Type: application/x-www-form-urlencoded\r\nAccept: application/json\r\n", body, 0, body.length, null, null, 0);
    JsonReader r = new JsonReader();
    r.load(new String(t.responseBody, StandardCharsets.UTF_8));
    r.parse();
    // An HTTP error status or a JSON body without access_token raises CryptoException 603 with the
    // status line and the raw body.
    if (t.status >= 400 || !r.hasXPath("/json/access_token")) {
      throw new CryptoException(603, "OAuth token request failed: " + t.statusLine + " " + new String(t.responseBody, StandardCharsets.UTF_8));
    }
    r.select("/json/access_token");
    values[2] = r.getText();
    // A response without refresh_token keeps the previous one.
    if (r.hasXPath("/json/refresh_token")) {
      r.select("/json/refresh_token");
      values[3] = r.getText();
    }
    // Cleared first, so a response without expires_in leaves the new token with no deadline.
    expiresAt = 0;
    if (r.hasXPath("/json/expires_in")) {
      r.select("/json/expires_in");
      expiresAt = System.currentTimeMillis() + 1000L * Long.parseLong(r.getText());
    }
  }

  // the Authorization header value
  public String getAccessToken() {
    return values[2].isEmpty() ? "" : "Bearer " + values[2];
  }

  public void resetAll() {
    // The URLs are saved before the fill and restored after it.
    String authUrl = values[6], tokenUrl = values[5];
    java.util.Arrays.fill(values, "");
    setUrls(authUrl, tokenUrl);
    expiresAt = 0;
  }

  public void resetTokens() {
    values[2] = values[3] = "";
    expiresAt = 0;
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
