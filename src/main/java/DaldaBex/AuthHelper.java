/*
 * Builds a Bearer Authorization header from the OAuth access token; when the access token is empty
 * it is first filled from the token setting.
 */
package DaldaBex;

public class AuthHelper {

  public static void initialize(AuthSettings settings) {
    if (StringUtils.isNullOrEmpty(settings.get("oauthaccesstoken"))) {
      settings.set("oauthaccesstoken", settings.get("token"));
    }
  }

  /** A bearer header from the access token. */
  public static String getAuthorizationHeader(AuthProvider provider, String method, String url) {
    String token = provider.settings.get("oauthaccesstoken");
    // An empty or missing token gives an empty header.
    return StringUtils.isNullOrEmpty(token) ? "" : "Bearer " + token;
  }
}
