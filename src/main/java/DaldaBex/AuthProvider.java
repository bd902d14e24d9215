package DaldaBex;

/** Gives the Authorization header of a request from its AuthSettings. */
public class AuthProvider {
  final AuthSettings settings;

  private AuthProvider(AuthSettings settings) {
    this.settings = settings;
  }

  public static AuthProvider create(AuthSettings settings) {
    return new AuthProvider(settings);
  }

  public void bind(RequestContext context) {
  }
}
