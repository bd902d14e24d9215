package DaldaBex;

public class TextBuilder {
  private final StringBuilder text = new StringBuilder();

  public TextBuilder append(String s) {
    text.append(s);
    return this;
  }

  public String value() {
    return text.toString();
  }
}
