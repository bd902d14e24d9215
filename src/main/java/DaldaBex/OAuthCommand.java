package DaldaBex;

// What an OAuth task is asked to do.
public class OAuthCommand {
  private final ResetOptions resetOptions;

  public OAuthCommand(ResetOptions resetOptions) {
    this.resetOptions = resetOptions;
  }

  public ResetOptions getResetOptions() {
    return resetOptions;
  }
}
