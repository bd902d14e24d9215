/*
 * Renames CredentialOAuthProvider calls: each method forwards to one inherited method, and
 * setEndpoints passes only the authorization and token URLs, dropping its third argument.
 */
package DaldaBex;

// The OAuth 2.0 token client of DriveItemClient.
public class OAuthHelper extends CredentialOAuthProvider {
  public OAuthHelper(Object owner, Object config, Object client) {
    super(owner, config, client);
  }

  public void setEndpoints(String authUrl, String tokenUrl, String extra) {
    setUrls(authUrl, tokenUrl);
  }

  public boolean handles(PropertyRequest r) {
    return isSetting(r);
  }

  public String accessProperty(PropertyRequest r) {
    return access(r);
  }

  public boolean needsRefresh() {
    return isExpired();
  }

  public String getAuthorization() {
    return getAccessToken();
  }
}
