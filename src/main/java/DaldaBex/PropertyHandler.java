/*
 * Adapts CredentialOAuthProvider: configure sets the authorization and token URLs, and handles and
 * getOrSetProperty pass a config option to the base class's isSetting and access.
 */
package DaldaBex;

// The OAuth 2.0 token client of BlobClient.
public class PropertyHandler extends CredentialOAuthProvider {
  public PropertyHandler(Object owner, Object config, Object client) {
    super(owner, config, client);
  }

  public void configure(String authUrl, String tokenUrl, String extra) {
    setUrls(authUrl, tokenUrl);
  }

  public boolean handles(ConfigOption option) {
    return isSetting(option);
  }

  public String getOrSetProperty(ConfigOption option) {
    return access(option);
  }
}
