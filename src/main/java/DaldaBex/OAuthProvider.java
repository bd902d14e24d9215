package DaldaBex;

/**
 * resetTokens keeps the client credentials, and resetAll drops them as well.
 */
public interface OAuthProvider {
  // forgets the tokens and the client credentials
  void resetAll();

  // forgets the access and refresh tokens
  void resetTokens();
}
