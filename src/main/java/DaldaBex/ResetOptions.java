/*
 * Immutable holder of two reset flags and a target string, fixed at construction and returned by
 * plain getters.
 */
package DaldaBex;

public class ResetOptions {
  private final boolean resetAll;
  private final boolean resetTokens;
  private final String target;

  public ResetOptions(boolean resetAll, boolean resetTokens, String target) {
    this.resetAll = resetAll;
    this.resetTokens = resetTokens;
    this.target = target;
  }

  public boolean isResetAll() {
    return resetAll;
  }

  public boolean isResetTokens() {
    return resetTokens;
  }

  // "CREDENTIALS" also resets the credential nodes of the chain
  public String getTarget() {
    return target;
  }
}
