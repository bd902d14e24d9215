package DaldaBex;

public class SettingRequest extends ConfigOption {
  public SettingRequest(String text) {
    super(text);
  }

  public boolean hasName(String n) {
    return matches(n);
  }

  public boolean isRead() {
    return isGet();
  }
}
